package ru.obrelix.myguide;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Worker thread that plays queued entries one after another through the shared player. It starts
 * itself in the constructor; run() returns only once the thread is interrupted, and then releases
 * both players.
 */
public class OggQueue extends Thread {
	private class OggFile {
		String			m_name;
		private long	m_offset	= 0;
		private long	m_size		= 0;

		public OggFile(String fileName) {
			m_name = fileName;
			m_offset = -1;
			m_size = 0;
		}

		public OggFile(String containerName, long offset, long size) {
			m_name = containerName;
			m_offset = offset;
			m_size = size;
		}

		// A standalone file is marked by offset -1 and size 0; otherwise it is a slice of a container
		public boolean isFile(){
			return (m_offset == -1 && m_size == 0);
		}

		public String getName() {
			return m_name;
		}

		public long getOffset() {
			return m_offset;
		}

		public long getSize() {
			return m_size;
		}
	}
	/**
	 * Passed to renderJNI.onOggPlayComplete after every entry, but only when it is greater than
	 * zero, so an id of 0 or less turns the callbacks off.
	 */
	private int					m_id			= 0;
	private MediaPlayer			m_mp			= null;
	private MediaPlayer			m_mpD			= null;
	private List<OggFile>		m_fileList		= null;
	private Context				m_ctx;
	/**
	 * Index of the next entry to play. The worker advances it, and clear() resets it to 0 from
	 * another thread.
	 */
	private volatile int		m_currentPlay	= 0;
	private volatile boolean	m_play			= false;
	private volatile boolean	m_pause			= false;
	/**
	 * Synchronized view over m_fileList. Callers add entries on their own threads while the worker
	 * reads them, so all access goes through this view.
	 */
	private List<OggFile>		m_ls;

	public OggQueue(Context ctx, MediaPlayer mplayer, int oggId) {
		super();
		m_ctx = ctx;
		m_id = oggId;
		m_fileList = new ArrayList<OggFile>();
		m_ls = Collections.synchronizedList(m_fileList);
		m_mp = mplayer;
		m_mpD = new MediaPlayer();
		this.start();
	}

	public void addFile(String fileName) {
		m_ls.add(new OggFile(fileName));
	}

	public void addFile(String containerName, long offset, long size) {
		m_ls.add(new OggFile(containerName, offset, size));
	}

	public void play() {
		// A pending pause keeps playFile's wait loop running, so resuming the player here lets
		// that same entry continue.
		if (m_pause) {
			m_mp.start();
			m_pause = false;
		}
		m_play = true;
	}

	public void pause() {
		Log.i("MyGuide", "OggQueue::pause()");
		// The flag is set before the player pauses. Otherwise the wait loop could see the player
		// stopped with no pause pending and move on to the next entry.
		m_pause = true;

		m_mp.pause();

	}

	public void stopPlay() {
		// Only stops advancing to the next entry; the entry that is playing runs to its end.
		m_play = false;
	}

	public void clear() {
		Log.i("MyGuide", "OggQueue::clear()");
		m_ls.clear();
		m_play = false;
		m_pause = false;
		// Rewinds to the first entry for the next play(). Clearing m_pause also lets a paused
		// entry's wait loop end.
		m_currentPlay = 0;
	}

	/**
	 * Returns the length in milliseconds from the probe player, or 0 when the file is missing or
	 * any load step throws.
	 */
	public int getDuration(String containerName) {
		String tmpString = containerName.replace('\\', '/');

		File file = new File(tmpString);
		int duration = 0;
		if (file.exists()) {
			Uri myUri1 = Uri.parse("file://" + tmpString);
			try {
				m_mpD.reset();
				m_mpD.setDataSource(m_ctx, myUri1);
				m_mpD.prepare();
				duration = m_mpD.getDuration();
			} catch (IllegalStateException e) {
				duration = 0;
			} catch (IOException e) {
				duration = 0;
			} catch (IllegalArgumentException e) {
				duration = 0;
			} catch (SecurityException e) {
				duration = 0;
			}
		}
		return duration;
	}

	public int getDuration(String containerName, long offset, long size) {
		// Size 0 yields 0 at once, before the container is opened.
		if (size == 0)
			return 0;
		String tmpString = containerName.replace('\\', '/');
		File file = new File(tmpString);

		FileDescriptor fd;
		ParcelFileDescriptor pfd;
		try {
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			fd = pfd.getFileDescriptor();
		} catch (FileNotFoundException e) {
			return 0;
		}
		int duration = 0;
		try {
			if (m_mpD != null) {
				m_mpD.reset();
				m_mpD.setDataSource(fd, offset, size);
				m_mpD.prepare();
				duration = m_mpD.getDuration();
			}
		} catch (IllegalStateException el) {
			duration = 0;
		} catch (IOException e) {
			duration = 0;
		} catch (IllegalArgumentException e) {
			duration = 0;
		} catch (SecurityException e) {
			duration = 0;
		}
		// The player keeps its own copy of the descriptor, so ours is closed here.
		try {
			pfd.close();
		} catch (IOException e) {
		}
		return duration;
	}

	private void playFile(String fileName) {
		Log.i("MyGuide", "playFile(" + fileName + ") oggType:" + m_id + "\n");
		String tmpString = fileName.replace('\\', '/');
		File file = new File(tmpString);
		if (file.exists()) {
			Uri myUri1 = Uri.parse("file://" + tmpString);
			try {
				m_mp.reset();
				m_mp.setDataSource(m_ctx, myUri1);
				m_mp.prepare();
				m_mp.start();
			} catch (IllegalStateException e) {

			} catch (IOException e) {
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			}

			// Polls every 10 ms. An interrupt during sleep re-sets the thread's interrupt flag,
			// which sleep cleared, so run() sees it and exits.
			while (m_mp.isPlaying() || m_pause) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					interrupt();
					break;
				}
			}
			// A file that failed to load leaves the player idle, where stop() would throw.
			if (m_mp.isPlaying())
				m_mp.stop();
		}

	}

	private void playFile(String containerName, long offset, long size) {
		Log.i("MyGuide", "playFile(" + containerName + ") oggType:" + m_id + "\n");
		// An empty slice is skipped without playing, yet run() still counts it as finished and
		// sends the callback.
		if (size == 0)
			return;

		String tmpString = containerName.replace('\\', '/');
		File file = new File(tmpString);

		FileDescriptor fd;
		ParcelFileDescriptor pfd;
		try {
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			fd = pfd.getFileDescriptor();
		} catch (FileNotFoundException e) {
			return;
		}

		try {
			m_mp.reset();
			m_mp.setDataSource(fd, offset, size);
			m_mp.prepare();
			m_mp.start();
		} catch (IllegalStateException el) {

		} catch (IOException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		}
		try {
			// The descriptor is closed as soon as setup ends, before the wait.
			pfd.close();
		} catch (IOException e) {
		}

		while (m_mp.isPlaying() || m_pause) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				interrupt();
				break;
			}
		}
		if (m_mp.isPlaying())
			m_mp.stop();

	}

	/**
	 * Clearing also drops any pause, so stopping the player lets the blocked wait loop end. The
	 * thread itself keeps running until it is interrupted.
	 */
	public void stopThread() {
		clear();
		if (m_mp.isPlaying()) {
			m_mp.stop();
		}
	}

	public void resumeThread() {
		play();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			if (m_play) {
				// The flag and size are checked again for every entry. Entries added during
				// playback are played, and stopPlay() takes effect after the current one.
				while (m_play && m_currentPlay < m_ls.size()) {
					OggFile f = m_ls.get(m_currentPlay++);
					if (f.isFile()) {
						playFile(f.getName());
					} else {
						playFile(f.getName(), f.getOffset(), f.getSize());
					}
					if (m_id > 0) {
						// Sent even when the entry could not be loaded.
						renderJNI.onOggPlayComplete(m_id);
					}
				}
				// The index stays at the list size, so later entries wait for another play() and
				// continue from there.
				m_play = false;
			} else {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, which sleep cleared, so the loop condition ends
					// the thread.
					interrupt();
				}
			}

		}
		m_mp.release();
		m_mpD.release();
	}
}
