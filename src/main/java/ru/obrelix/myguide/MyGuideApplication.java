/*
 * Holds the process-wide audio queues, download helper and excursion manager. It creates them once
 * in onCreate and hands the queues, the downloader and the external-storage data path to the
 * native layer. Shared preferences keep two values: the asset version last copied out, checked by
 * isNeedUpdateAssets, and a purchase flag read by getBuyedRegion and written by
 * updateSharedPreferencesSpbBuyed. updateAssets copies the bundled folders and records the version
 * only afterwards.
 */
package ru.obrelix.myguide;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;

public class MyGuideApplication extends Application {

	private static final String PREFS_KEY_EXC_SPB = "ru_spb_full";
	private static final int PREFS_VALUE_EXC_SPB = 100078;
	
	private static final String PREFS_NAME = "ru.obrelix.myguide.prefs";

    private static final String PREFS_KEY = "resourceversion";
    private static final String PREFS_VALUE = "20141209_01";
	public OggQueue m_oggSystem = null;
	public OggQueue m_oggText = null;
	private MediaPlayer m_mediaPlayerSystem = null;
	private MediaPlayer m_mediaPlayerText = null;
	public NetworkFile m_networkFile = null;
	private ExcursionsManager m_excManager = null;

	public ExcursionsManager getExcursionManager() {
		return m_excManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_mediaPlayerSystem = new MediaPlayer();
        m_mediaPlayerText = new MediaPlayer();
		// Two queues, each owning its own player; the last argument is 1 for the system queue and
		// 2 for the text queue.
		m_oggSystem = new OggQueue(this, m_mediaPlayerSystem, 1);
        m_oggText = new OggQueue(this, m_mediaPlayerText, 2);
        m_networkFile = new NetworkFile();
        m_excManager = new ExcursionsManager();
        
        renderJNI.setOggQueue(m_oggSystem, m_oggText);
        renderJNI.setNetworkFile(m_networkFile);
        
        
		// package folder on sdcard
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		String dataPath = sdcard + "/myguide"; 
		String excursionPath = dataPath + "/excursions";
        // Native code receives the data root as a byte buffer, <external storage>/myguide;
        // excursions live in its excursions subfolder.
        renderJNI.setDataPath(StringHelper.getByteBuffer(dataPath));

        int key_spb = getBuyedRegion();
        // Any stored value above 0 counts as bought; a missing key reads as 0.
        m_excManager.setBuyed_spb(key_spb > 0);
        m_excManager.setExcursionDir(excursionPath);
	}

	public boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public boolean isNeedUpdateAssets() {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		String storedVersion = prefs.getString(PREFS_KEY, null);
		
		// A missing stored version and a different one both call for a copy.
		if (storedVersion == null || storedVersion.equals(PREFS_VALUE) == false) {
			return true;
		}
		return false;
	}
	
	public int getBuyedRegion() {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		int buyed = prefs.getInt(PREFS_KEY_EXC_SPB, 0);
		return buyed;
	}
	public void updateSharedPreferencesSpbBuyed(boolean isBuyed) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		sharedPrefsEditor.putInt(PREFS_KEY_EXC_SPB, isBuyed ? PREFS_VALUE_EXC_SPB : 0);
		// commit writes synchronously before returning.
		sharedPrefsEditor.commit();
	}
	
	public void updateAssets() {
		CopyAssets ca = new CopyAssets(getApplicationContext());
		// Without external storage nothing is copied and the version stays unrecorded, so
		// isNeedUpdateAssets keeps returning true.
		if (ca.isExternalStorageAvailable()) {
			ca.copyDirectory("excursions");
			ca.copyDirectory("graphics");
			ca.copyDirectory("maps");
			ca.copyDirectory("sounds");
			ca.copyDirectory("tracks");
			ca.create_nomedia_file();
			
			updateSharedPreferences();
		}		
	}

	
	private void updateSharedPreferences() {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);

		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		sharedPrefsEditor.putString(PREFS_KEY, PREFS_VALUE);
		sharedPrefsEditor.commit();
	}		
}
