/*
 * Shows one object at a time from the EXT_IDLIST ids: its name, announce and description text, its
 * first image, and a play button that queues the object's description sounds. The next button
 * cycles through the list and appears only for more than one id. The go button, enabled by
 * EXT_GO_BTN, routes to the current object and closes the screen. Each play and each onPause stop
 * the previous queue and player first, so at most one recording plays.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class ObjectInfoActivity extends Activity {
	public static final String EXT_IDLIST = "id_list";
	public static final String EXT_GO_BTN = "go_btn";
	
	// list of object ids to display
	private int[] m_idList;

	private boolean m_goBtn = false;
	private int m_curPos = 0;
	private String[] m_fileListImg;
	private String[] m_fileListSnd;
	private OggQueue m_ogg = null;
	private MediaPlayer m_mp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.object_info);

		Button btn_play = (Button) findViewById(R.id.buttonPlay);
		Button btn_next = (Button) findViewById(R.id.buttonNext);
		Button btn_go = (Button) findViewById(R.id.buttonGo);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Intro Cond Black Free.otf");
        btn_play.setTypeface(tf);
        btn_go.setTypeface(tf);
        
		// get extras 
		Bundle extras = getIntent().getExtras();
		// Must hold at least one id, since updateContent reads index 0 at once.
		m_idList = extras.getIntArray(EXT_IDLIST);
		m_goBtn = extras.getBoolean(EXT_GO_BTN);
		
		if( m_goBtn ) {
			btn_go.setVisibility(Button.VISIBLE);
		} else {
			btn_go.setVisibility(Button.GONE);
		}
		
		m_curPos = 0;
		updateContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPlay();
	}
	
	public void onPlay(View view) {
		Log.i("MyGuide", "ObjectInfoActivity::onPlay()\n");
		
		stopPlay();
		m_mp = new MediaPlayer();
        // A new player and queue for each press, with 0 as the last argument, unlike the
        // application's 1 and 2.
        m_ogg = new OggQueue(getApplicationContext(), m_mp, 0);

        for (String filename : m_fileListSnd) {
			// Each entry names a part inside a container. Its offset and length are looked up with
			// the full name, then everything from the last ':' on is cut off, so "box:part" is
			// queued as file "box" at that offset.
			int[] filepos = renderJNI.getFilePositionInContainer(StringHelper.getByteBuffer(filename));
			int offset = filepos[0];
			int length = filepos[1];

			filename = filename.substring(0, filename.lastIndexOf(":"));
        	m_ogg.addFile(filename, offset, length);
        }
        m_ogg.play();
	}	

	public void onNext(View view) {
		Log.i("MyGuide", "ObjectInfoActivity::onNext()\n");
		// Wraps around: with 3 ids, stepping from position 2 gives 3, which resets to 0.
		if (++m_curPos == m_idList.length) {
			m_curPos = 0;
		}
		updateContent();
	}
	
	private void updateContent() {
		int id = m_idList[m_curPos];

		// get info for current object
		String textName = renderJNI.getObjectName(id);
		String textAnn = renderJNI.getObjectAnnounce(id);
		String textDesc = renderJNI.getObjectDesc(id);
		m_fileListImg = renderJNI.getObjectImages(id);
		m_fileListSnd = renderJNI.getObjectDescSnd(id);

		// set desc
		String text = textName + "\n\n" + textAnn + "\n\n" + textDesc;
		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		// Cleared first so that an object without images does not keep the previous picture.
		imageView.setImageBitmap(null);
		TextView textView = (TextView) findViewById(R.id.desc);
		textView.setText(text);
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView1);
		scroll.fullScroll(ScrollView.FOCUS_UP);

		// set image
		if (m_fileListImg.length > 0) {
			String fileName = m_fileListImg[0];
			Bitmap bitmap = ContainerHelper.getImage(fileName);
			imageView.setImageBitmap(bitmap);
		}

		// update buttons
		Button buttonNext = (Button) findViewById(R.id.buttonNext);
		if( m_idList.length > 1 ) {
			buttonNext.setVisibility(Button.VISIBLE);
		} else {
			buttonNext.setVisibility(Button.GONE);
		}
	}

	public void onGo(View view) {
		Log.i("MyGuide", "ObjectInfoActivity::onGo()\n");
		renderJNI.routeToObject(m_idList[m_curPos]);
		finish();		
	}

	private void stopPlay() {
		// Kept so that the queue's thread can be interrupted after both fields are cleared and the
		// player has stopped.
		OggQueue ogg = m_ogg;
		if (m_ogg != null) {
			m_ogg.stopPlay();
			m_ogg = null;
		}
		if (m_mp != null) {
			if (m_mp.isPlaying()) {
				m_mp.stop();
			}
			m_mp = null;
		}
		// Ends the queue's thread, which then releases its players.
		if (ogg != null) {
			ogg.interrupt();
		}
	}
}
