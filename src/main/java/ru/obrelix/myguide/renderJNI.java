/*
 * Static bridge to the native library "render": the static block loads it the first time renderJNI
 * is used, and every method is a static native call into it. The calls cover engine start-up and
 * settings, screen size and touch input, drawing into a Bitmap, GPS position, objects, excursions,
 * downloads and audio queues. In the shown code, mainActivity calls initEngine before
 * setGPSArrowSize, setCameraSupported, setExcEncKey and loadExcursions. A timer task calls
 * processNextTrackPosition and then processExcursionLogic.
 */
package ru.obrelix.myguide;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class renderJNI {

	static {
		// Looks for librender.so for the device ABI; if it is missing, UnsatisfiedLinkError is
		// thrown on the first use of renderJNI, and later uses fail with NoClassDefFoundError.
		System.loadLibrary("render");
	}

	public static native void touchEvent(int action, int x, int y);

	public static native void resizeScreen(ByteBuffer data, int width, int height,
			int ppiW, int ppiH);

	public static native void setDataPath(ByteBuffer data);

	public static native void initEngine();

	public static native void deinitScreen();

	public static native int getActiveObjectId();

	public static native void processMessages();

	public static native int draw(Bitmap b);

	public static native void updateObjects();

	public static native int getExcursionsLanguage();

	public static native void setExcursionsLanguage(int lang);

	public static native void setGPSArrowSize(int size);

	public static native void setCameraSupported(boolean b);

	public static native void setOggQueue(OggQueue queue, OggQueue queueAudio);

	public static native void saveConfig();

	public static native void onDownloadComplete(ByteBuffer id,
			ByteBuffer dataFile);

	public static native void onDownloadError(ByteBuffer id, ByteBuffer dataFile);

	public static native void setNetworkFile(NetworkFile file);

	public static native void onZoom(int width, int height);

	public static native void onZoomStart();

	public static native void onZoomFinish();

	public static native String getObjectDesc(int id);

	public static native String[] getObjectDescSnd(int id);

	public static native String getObjectAnnounce(int id);

	public static native String[] getObjectImages(int id);

	public static native String getObjectName(int id);

	public static native void setMapViewActivity(MapViewActivity app);

	/**
	 * Called from onProcessNextTrackPosition right after processNextTrackPosition; a
	 * java.util.Timer runs such tasks on its own background thread, not on the UI thread.
	 */
	public static native void processExcursionLogic();

	public static native void setActiveExcursion(int id);

	public static native void setActiveExcursionReview();

	public static native void setReviewMode();

	public static native void setDemoMode();

	public static native void pauseExcursionLogic();

	public static native void continueExcursionLogic();

	public static native void stopExcursionLogic();

	public static native void processNextTrackPosition();

	public static native void closeTrack();

	public static native void createTrack();

	public static native int getContentVersion(ByteBuffer path);

	/**
	 * mainActivity passes the value from getBuyedRegion here before loadExcursions and before each
	 * reloadExcursions.
	 */
	public static native void setExcEncKey(int region);

	public static native String[] getUpdatesNames();
	
	public static native void setPosition(double lon, double lat, int hasSats,
			float course, int isInTunnel, int gpsSpeed, int gpsHeight,
			int gpsTime, int gpsYear, int gpsYDay);

	
	public static native String getExcursionAnnounce(int id);

	public static native String[] getExcursionImages(int id);
	
	/**
	 * mainActivity treats a null array the same as an empty one, as having no excursions.
	 */
	public static native int[] getExcursionsIdList();
	
	public static native String[] getExcursionsList();
	
	public static native void routeToObject(int id_point);
	
	public static native void loadExcursions();

	public static native void onOggPlayComplete(int id);
	
	public static native int[] getObjectsList();

	public static native int[] getFilePositionInContainer(ByteBuffer fileName);
	
	public static native void generateExcursionDemoTrack();
	
	public static native int loadDemoTrack();

	public static native void loadMGE(ByteBuffer path);
	
	public static native void reloadExcursions();
}
