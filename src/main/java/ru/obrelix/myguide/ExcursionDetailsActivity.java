/*
 * Shows one excursion's first image and its announcement text, both looked up from the native
 * renderer by the id passed in the EXCURSION_ID extra. It offers two handlers that open
 * MapViewActivity in normal or demo excursion mode for that same id.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ExcursionDetailsActivity extends Activity {
    public static final String EXCURSION_ID = "excursion_id";
    private int m_id = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.excursion_info);

        Button btn_demo = (Button) findViewById(R.id.buttonDemoExc);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Intro Cond Black Free.otf");
        btn_demo.setTypeface(tf);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras returns null otherwise; a
        // missing key yields id 0.
        m_id = extras.getInt(EXCURSION_ID);

        // Add image
        ImageView iv = (ImageView) findViewById(R.id.excursionInfoImage);
        TextView et = (TextView) findViewById(R.id.excursionInfoAnnounce);
        String[] fileListImg = renderJNI.getExcursionImages(m_id);
        // With no images, the image view is left as the layout set it.
        if (fileListImg.length>0) {
            String fileName = fileListImg[0];
            Bitmap bitmap = ContainerHelper.getImage(fileName);
            iv.setImageBitmap(bitmap);
        }
        String s = renderJNI.getExcursionAnnounce(m_id);
        et.setText(s);
    }

    /**
     * Starts the map in excursion mode for the id read in onCreate.
     */
    public void onStartExcursion (View view) {
        Intent myIntent = new Intent(view.getContext(), MapViewActivity.class);
        myIntent.putExtra(MapViewActivity.EXT_MODE, MapViewActivity.MODE_EXCURSION);
        myIntent.putExtra(MapViewActivity.EXT_EXCURSION_ID, m_id);
        startActivityForResult(myIntent, 0);
    }

    /**
     * Same as onStartExcursion, but selects demo mode.
     */
    public void onDemoExcursion (View view) {
        Intent myIntent = new Intent(view.getContext(), MapViewActivity.class);
        myIntent.putExtra(MapViewActivity.EXT_MODE, MapViewActivity.MODE_EXCURSION_DEMO);
        myIntent.putExtra(MapViewActivity.EXT_EXCURSION_ID, m_id);
        startActivityForResult(myIntent, 0);
    }
}
