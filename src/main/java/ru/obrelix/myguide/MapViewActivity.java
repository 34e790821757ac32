/*
 * Shows the native map in a MapView and feeds it position input, chosen by the EXT_MODE extra:
 * live location in review and excursion modes, or a timer-driven track in both demo modes.
 * onCreate sets up the native side for that mode. onResume resumes native logic, the audio queues,
 * the location or timer input and a fresh MessageThread. onPause stops them, joining the thread
 * first, then pauses native logic and saves config. The public show*, takePicture and
 * setTrackSpeed methods open other screens, start the camera or change the track playback rate.
 * m_timer is shared by the demo timer and setTrackSpeed, so either one replaces or stops the
 * other's schedule.
 */
package ru.obrelix.myguide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class MapViewActivity extends Activity {
	/**
	 * Launch modes read from EXT_MODE; 1 and 2 use real location input, 3 and 4 replay a track on
	 * a timer.
	 */
	public static final int MODE_REVIEW = 1;
	public static final int MODE_EXCURSION = 2;
	public static final int MODE_DEMO = 3;
	public static final int MODE_EXCURSION_DEMO = 4;
	
	/**
	 * Tells the camera result apart in onActivityResult from the settings and object-info screens,
	 * which all use request code 0.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	public static final String EXT_EXCURSION_ID = "exc_id";
	public static final String EXT_MODE = "mode";
	private static final String STATE_PHOTO_SAVE_TO = "photo_save_to";

	private MapView m_mapView;
	private Timer m_timer = null;
	/**
	 * Set in onPause and cleared in onResume; location callbacks check it so that no fix and no
	 * excursion step reaches native code while paused.
	 */
	private boolean m_pause = false;
	private int m_mode = 0;
	private MessageThread m_messageThread = null;
	LocationListener m_gpsListener = null; 
	LocationListener m_networkListener = null; 
	/**
	 * elapsedRealtime in ms of the last GPS fix; network fixes are ignored until it is more than
	 * 10 s old.
	 */
	long m_time_GPS_data = 0; 
    /**
     * Path the camera was asked to write to; null until takePicture runs.
     */
    private String m_photoSaveTo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState != null)
			m_photoSaveTo = savedInstanceState.getString(STATE_PHOTO_SAVE_TO);

        // Hands this activity to the native layer before any mode setup runs.
        renderJNI.setMapViewActivity(this); 
		
		m_mapView = new MapView(this); 
		setContentView(m_mapView);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// разбираем extras
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras; a missing EXT_MODE reads as 0, which matches no
		// case and leaves the native mode setup undone.
		m_mode = extras.getInt(EXT_MODE);
		switch(m_mode)
		{
		case MODE_REVIEW:
			onReviewMode();
			break;
		case MODE_EXCURSION:
			int selExc = extras.getInt(EXT_EXCURSION_ID);
			onExcursionMode(selExc);
			break;
		case MODE_DEMO:
			onDemoMode();
			break;
		case MODE_EXCURSION_DEMO:
			selExc = extras.getInt(EXT_EXCURSION_ID);
			onExcursionDemoMode(selExc);
			break;
		}

		// keep screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for onActivityResult, in case the activity is rebuilt while the camera is open.
		outState.putString(STATE_PHOTO_SAVE_TO, m_photoSaveTo);
	}

	@Override
	public void onResume() {
		super.onResume();
		m_pause = false;
		Log.i("MyGuide", "onResume()");
		
		renderJNI.continueExcursionLogic();
		renderJNI.createTrack();

        MyGuideApplication myGuide = (MyGuideApplication) getApplicationContext();
        myGuide.m_oggSystem.resumeThread();
        myGuide.m_oggText.resumeThread();
		
		// set updates of map position
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The mode is read from the intent again, so location input follows the launch mode on
		// every resume.
		m_mode = extras.getInt(EXT_MODE);
		switch (m_mode) {
		case MODE_REVIEW:
		case MODE_EXCURSION:
			turnOn_GPS();
			break;
		case MODE_DEMO:
		case MODE_EXCURSION_DEMO:
			startDemoTrackTimer();
			break;
		}

		// A new thread each time, because onPause joins and drops the old one and a finished
		// Thread cannot be started again.
		m_messageThread = new MessageThread();
		m_messageThread.start();
	}
   
	@Override
	public void onPause() {
		super.onPause();		
		m_pause = true;
		Log.i("MyGuide", "onPause()");
		
		// stop message thread
		m_messageThread.setRunning(false);
		boolean retry = false;
		while( !retry )
		{
			try {
				m_messageThread.join();
				m_messageThread = null;
				retry = true;
			} catch (InterruptedException e) {
				// 
			}
		}
		
		// stop listener from receiving location updates
		turnOff_GPS();
		stopDemoTrackTimer();
		
		// Native logic is paused and config saved only after every input source has stopped.
		renderJNI.pauseExcursionLogic();
		renderJNI.closeTrack();		
		renderJNI.saveConfig();
	}
	
	private void turnOn_GPS() {
		LocationManager locationManager = (LocationManager) this
			.getSystemService(Context.LOCATION_SERVICE);
		// смотрим включен ли gps
		boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// The prompt does not block; both listeners are registered below whether or not the user
		// turns GPS on.
		if (gpsProviderEnabled == false) {
			CustomDialog.Builder alert = new CustomDialog.Builder(this);  
			alert.setMessage(R.string.turn_on_gps);
			alert.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						MapViewActivity.this.startActivity(intent);
					}
				});
			alert.setNeutralButton(R.string.no, null);
			alert.create().show();
		}
		
		// Each GPS fix refreshes the freshness stamp before the position is sent, so network fixes
		// in the next 10 s are dropped.
		m_gpsListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				updatedGPSData();
				setCurrentLocation(location);
				// Only GPS fixes advance the excursion logic; network fixes just move the
				// position.
				if( !m_pause )
					renderJNI.processExcursionLogic();
			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}			  
		};
		m_networkListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if( !isActualGPSData() )
					setCurrentLocation(location);
			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}			  
		};

		// A minimum distance of 0 delivers every fix at the 1 s (GPS) or 0.5 s (network) interval.
		// A failed request nulls its listener, so turnOff_GPS skips it.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					1000, 0.0f, m_gpsListener);
		}
		catch(Exception e) {
			m_gpsListener = null;
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
					500, 0.0f, m_networkListener);
		}
		catch(Exception e) {
			m_networkListener = null;
		}
	}
	
	private void turnOff_GPS() {
		if(m_gpsListener != null) {
			LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(m_gpsListener);
			m_gpsListener = null;
		}
		if(m_networkListener != null) {
			LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(m_networkListener);
			m_networkListener = null;
		}
		// Sends an all-zero position; setCurrentLocation does this even while paused.
		setCurrentLocation(null);
	}
	
	private boolean isActualGPSData() {
		// True within 10 000 ms of the last GPS fix: a fix at 50 000 ms counts until 59 999 ms.
		// While the stamp is still 0, it is true only in the first 10 s after boot.
		return (SystemClock.elapsedRealtime() - m_time_GPS_data) < 10000;
	}
	
	private void updatedGPSData() {
		m_time_GPS_data = SystemClock.elapsedRealtime();
	}
	
	private void setCurrentLocation(Location location) {
		if (location == null) {
			renderJNI.setPosition(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		} else {
			double lon = location.getLongitude() ;
			double lat = location.getLatitude() ;
			// For example, 5 m/s becomes 18 km/h.
			float speed = location.getSpeed() * 3.6f ; //  m/s -> km/h
			long utc_time = location.getTime();
			// Fix quality passed to native code: 3 for the GPS provider, 1 for any other provider.
			int fix = 1;
			if( location.getProvider().equals(LocationManager.GPS_PROVIDER) )
				fix = 3;

			Date date = new Date(utc_time);
			// Calendar.getInstance uses the default time zone, so the fields below are local time;
			// MONTH is zero-based, hence the +1.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);

			// Non-null fixes are dropped while paused. The argument order is lat, lon, fix, speed,
			// then year, day, month, hour, minute, second.
			if ( !m_pause )
				renderJNI.setPosition(lat, lon, fix, speed, year, day, month, hour, minute, second);
		}
	}

	public void setTrackSpeed(int speed) {
		Log.i("MyGuide", "setTrackSpeed " + Integer.toString(speed));
		// Replaces any running schedule, including the one started by startDemoTrackTimer.
		if(m_timer != null)
		{
			m_timer.purge();
			m_timer.cancel();
			m_timer = null;
		}
		// speed is steps per second: the period is 1000 / speed ms after a 1 s delay, so speed 4
		// gives 250 ms; 0 or less leaves playback stopped.
		if(speed > 0)
		{
			m_timer = new Timer();
			m_timer.schedule(new onProcessNextTrackPosition(), 1000, 1000 / speed);
		}
	}
	
	public void onReviewMode()
	{
		Log.i("MyGuide", "onReviewMode");
		renderJNI.setActiveExcursionReview();
		renderJNI.setReviewMode();
	}
	
	public void onExcursionMode(int id)
	{
		Log.i("MyGuide", "onExcursionMode excId:" + id);
		renderJNI.setActiveExcursion(id);
	}
	public void onDemoMode()
	{
		Log.i("MyGuide", "onDemoMode");
		renderJNI.setActiveExcursionReview();
		renderJNI.loadDemoTrack();
		renderJNI.setDemoMode();
	}
	public void onExcursionDemoMode(int id)
	{
		Log.i("MyGuide", "onExcursionDemoMode excId:" + id);
		renderJNI.setActiveExcursion(id);
		renderJNI.generateExcursionDemoTrack();
		renderJNI.setDemoMode();
	}
	private void startDemoTrackTimer() {
		// Does nothing while a schedule exists, so a rate set by setTrackSpeed is kept; otherwise
		// one step per second after a 2 s delay.
		if(m_timer == null)
		{
			m_timer = new Timer();
			m_timer.schedule(new onProcessNextTrackPosition(), 2000, 1000);
		}
	}
	private void stopDemoTrackTimer() {
		if(m_timer != null)
		{
			m_timer.cancel();
			m_timer.purge();
			m_timer = null;
		}
	}
	public void showMainMenu()
	{
		finish();
	}
	public void showSettings()
	{
		Intent myIntent = new Intent(this, SettingsActivity.class);
		startActivityForResult(myIntent, 0);
	}

	public void showObjectsInfo()
	{
		int[] idList = renderJNI.getObjectsList();
		
		// With no objects, no screen is opened.
		if( idList == null || idList.length == 0 )
			return;
		
		Intent myIntent = new Intent(this, ObjectInfoActivity.class);
		myIntent.putExtra(ObjectInfoActivity.EXT_IDLIST, idList);
		// The go button is offered only in review mode.
		myIntent.putExtra(ObjectInfoActivity.EXT_GO_BTN, m_mode == MODE_REVIEW);
		startActivityForResult(myIntent, 0);
	}

	public void showActiveObjectInfo()
	{
		Log.i("MyGuide", "showActiveObjectInfo");
		int[] idList = { renderJNI.getActiveObjectId() };

		Intent myIntent = new Intent(this, ObjectInfoActivity.class);
		myIntent.putExtra(ObjectInfoActivity.EXT_IDLIST, idList);
		myIntent.putExtra(ObjectInfoActivity.EXT_GO_BTN, false);
		startActivityForResult(myIntent, 0);
	}
	
	public void takePicture()
	{
		Log.i("MyGuide", "takePicture");
	    
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
	    
        File file = getOutputPhotoFile();
        // The camera is not launched when the picture directory cannot be created.
        if (file == null)
        	return;
        // Stored before launch so that onActivityResult scans this exact file.
        m_photoSaveTo = file.toString();
        Uri filePhotoUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, filePhotoUri);
        // Start the image capture intent to take photo
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	private void galleryAddPic(String fileName) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(fileName);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the request-code-0 screens, and captures that are not RESULT_OK, are
        // ignored.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

            	// The camera saves to the requested path, which is scanned; the toast prefers the URI
            	// the camera returns.
            	String savedTo = m_photoSaveTo;
            	if (data != null && data.getData() != null) {
            		savedTo = data.getData().toString();
            	}
        	    galleryAddPic(m_photoSaveTo);
            	
                Toast.makeText(this, "Image saved to:\n" + savedTo, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	private static File getOutputPhotoFile() {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyGuide");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyGuide", "failed to create directory");
                return null;
            }
        }
        
        // Names follow IMG_yyyyMMdd_HHmmss.jpg under Pictures/MyGuide. The file is not created
        // here; the camera writes it.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");		
        
        return file;
	}
}
