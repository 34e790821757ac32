/*
 * Tracks which excursion files are offered (one always, a second only when the purchase flag is
 * set), which .mge files are already in the excursion directory, and which still need fetching.
 * processExcursions must run first, because it builds these lists and creates the synchronized
 * downloading set used by addToDownload, getDownloadingList and the callbacks. addToDownload
 * starts a Downloader that writes a .part file and reports back through IDownloadComplete. The
 * callbacks find the item by the file name at the end of the URL, update its status and notify the
 * IDownloadUpdate delegate.
 */
package ru.obrelix.myguide;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExcursionsManager implements IDownloadComplete {

	/**
	 * Describes one excursion file by display name, file name, byte size and version, plus the
	 * progress flags the callbacks set; two items are equal when file names match ignoring case
	 * and versions are the same.
	 */
	public class ExcursionListItem {
		private String	m_name = "";
		private String	m_fileName = "";
		private long	m_size = 0;
		private int		m_version = 0;
		private int		m_percents = 0;
		private boolean m_downloading = false;
		private boolean m_downloadingFinished = false;
		private boolean m_downloadingError = false;

		ExcursionListItem(String name, String fileName, long size,
						  int version) {
			m_name = name;
			m_fileName = fileName;
			m_size = size;
			m_version = version;
			m_percents = 0;
		}

		public void setName(String name) {
			m_name = name;
		}
		public void setFileName(String fileName) {
			m_fileName = fileName;
		}
		public void setSize(long size) {
			m_size = size;
		}
		public void setVersion(int version) {
			m_version = version;
		}
		public void setPercents(int percents) {
			m_percents = percents;
		}
		public void setDownloading(boolean isDownloading) {
			m_downloading = isDownloading;
		}
		public void setDownloadingFinished(boolean isDownloadingFinished) {
			m_downloadingFinished = isDownloadingFinished;
		}
		public void setDownloadingError(boolean isDownloadingError) {
			m_downloadingError = isDownloadingError;
		}
		public String getName() {
			return m_name;
		}
		public String getFileName() {
			return m_fileName;
		}
		public long getSize() {
			return m_size;
		}
		public int  getVersion() {
			return m_version;
		}
		public int  getPercents() {
			return m_percents;
		}
		public boolean  getDownloading() {
			return m_downloading;
		}
		public boolean  getDownloadingFinished() {
			return m_downloadingFinished;
		}
		public boolean getDownloadingError() {
			return m_downloadingError;
		}
		/**
		 * True when both name the same file, ignoring case, and this version is equal or higher;
		 * e.g. a present version 3 or 4 covers an offered version 3, a version 2 does not.
		 */
		public boolean isntOlderThan(ExcursionListItem item) {
			if (m_fileName.equalsIgnoreCase(item.m_fileName) &&
				m_version >= item.m_version) {
				return true;
			} else {
				return false;
			}
		}
		@Override
		public boolean equals(Object obj) {
			if (this==obj) return true;
			final ExcursionListItem item = (ExcursionListItem) obj;
			if (m_fileName.equalsIgnoreCase(item.m_fileName) &&
				m_version==item.m_version) {
				return true;
			} else {
				return false;
			}
		}
	}

	private final String EXCURSION_SERVER = "https://downloads.example/content/v002/";
	private Context m_ctx;
	private String m_excursionDir;
	/**
	 * Only when true does getAvailableExcursions add the second excursion.
	 */
	private boolean exc_byed_spb = false;
	private IDownloadUpdate m_delegate;

	private List<ExcursionListItem> m_listPresent = null;  // list of presented excursions
	private List<ExcursionListItem> m_listAvailable = null; // list of available excursions (purchased)
	private List<ExcursionListItem> m_listNew = null; // list of new excursions (available but not present)
	private Collection<ExcursionListItem> m_listDownloading = null; // list of downloading excursions

	public void setContext(Context ctx) {
		m_ctx = ctx;
	}
	public void setBuyed_spb(boolean buyed) {
		exc_byed_spb = buyed;
	}
	public void setDelegate(IDownloadUpdate delegate) {
		m_delegate = delegate;
	}
	public void setExcursionDir(String excursionDir) {
		m_excursionDir = excursionDir;
	}

	/**
	 * Null until processExcursions has run; iterating a synchronized set needs its lock, as the
	 * methods here hold.
	 */
	public Collection<ExcursionListItem> getDownloadingList() {
		return m_listDownloading;
	}

	/**
	 * The download starts only when the set reports the item was newly added; the file is saved as
	 * dir/name.part so onDownloadComplete can strip the suffix.
	 */
	public void addToDownload(ExcursionListItem item) {
		synchronized (m_listDownloading) {
			if (m_listDownloading.add(item)) {
				// start downloading
				String fromUrl = EXCURSION_SERVER+item.getFileName();
				String saveTo = m_excursionDir + "/";
				saveTo = saveTo + item.getFileName();
				saveTo = saveTo + ".part";
				Downloader dl = new Downloader();
				dl.setDelegate(this);
				dl.execute(fromUrl, saveTo, true);
			}
		}
	}

	/**
	 * Built afresh on each call with localized names; the size and version given here are what
	 * present files are compared against.
	 */
	private List<ExcursionListItem> getAvailableExcursions() {
		List<ExcursionListItem> list =
				new ArrayList<ExcursionListItem>();
		// 1. Rev_zone
		String rev_zone = m_ctx.getResources().getString(R.string.rev_zone1_mge);
		list.add(new ExcursionListItem(rev_zone, "rev_zone1.mge",
				130207453, 3));
		// 2. Saint Petersburg
		if (exc_byed_spb==true) {
			String spb = m_ctx.getResources().getString(R.string.saint_petersburg_mge);
			list.add(new ExcursionListItem(spb, "saint-petersburg.mge",
					311163792, 3));
		}
		return list;
	}

	/**
	 * Lists regular files ending in .mge in any case, each with an empty name, its length and the
	 * version from renderJNI.getContentVersion; a missing directory gives an empty list.
	 */
	private List<ExcursionListItem> getPresentedExcursions() {
		List<ExcursionListItem> list =
				new ArrayList<ExcursionListItem>();
		File path = new File(m_excursionDir);
		if (path.exists()&&path.isDirectory()) {
			String fullFileName;
			File[] dirFiles = path.listFiles();
			for(File file : dirFiles) {
				if (file.isFile()) {
					String fileName = file.getName();
					if (fileName.toLowerCase(Locale.getDefault()).endsWith(".mge")==true) {
						fullFileName = file.getPath();
						long size = file.length();
						int version = renderJNI.getContentVersion(StringHelper.getByteBuffer(fullFileName));
						list.add(new ExcursionListItem("", fileName,
								size, version));
					}
				}
			}
		}
		return list;
	}

	/**
	 * Rebuilds the offered and present lists each time but keeps the new list, first dropping
	 * items whose download finished or failed so they can be reconsidered.
	 */
	public void processExcursions() {
		m_listAvailable = getAvailableExcursions();
		m_listPresent = getPresentedExcursions();
		if (m_listNew==null) {
			m_listNew = new ArrayList<ExcursionListItem>();
		} else {
			// remove downloaded items
			Iterator<ExcursionListItem> iter = m_listNew.iterator();
			while (iter.hasNext() == true) {
				final ExcursionListItem item = iter.next();
				if (item.getDownloadingFinished() ||
					item.getDownloadingError()) {
					iter.remove();
				}
			}
		}
		// An offered item joins the new list only if no present file covers it (see isntOlderThan)
		// and no item with the same name, ignoring case, and version is already queued.
		for(ExcursionListItem itemAvailable : m_listAvailable) {
			boolean isPresent = false;
			for(ExcursionListItem itemPresent : m_listPresent) {
				if (itemPresent.isntOlderThan(itemAvailable)) {
					isPresent = true;
				}
			}
			if (isPresent==false) {
				// check if item is in m_listNew
				for(ExcursionListItem itemA : m_listNew) {
					if (itemA.getFileName().equalsIgnoreCase(itemAvailable.getFileName()) &&
						itemA.getVersion()==itemAvailable.getVersion()) {
						isPresent = true;
						break;
					}
				}
				if (isPresent==false) {
					// add in the list to download
					m_listNew.add(itemAvailable);
				}
			}
		}
		// Created once, so downloads in progress survive later refreshes.
		if (m_listDownloading==null) {
			m_listDownloading = Collections.synchronizedSet(
					new HashSet<ExcursionListItem>());
		}
	}

	public List<ExcursionListItem> getNewExcursions() {
		return m_listNew;
	}

	private boolean isAllDownloaded() {
		synchronized (m_listDownloading) {
			return m_listDownloading.isEmpty();
		}
	}

	/**
	 * IDownloadComplete interface
	 */
	@Override
	public void onDownloadComplete(String fromUrl, String saveTo) {
		// Strips the five-character .part suffix, e.g. dir/rev_zone1.mge.part becomes
		// dir/rev_zone1.mge; an older file at that path is deleted first so the rename can replace
		// it.
		String fullFileName = saveTo.substring(0,saveTo.length()-5);
		File file=new File(saveTo);
		File newPath = new File(fullFileName);
		if (newPath.exists()) newPath.delete();
		file.renameTo(newPath);
		synchronized (this) {
			renderJNI.loadMGE(StringHelper.getByteBuffer(fullFileName));
			renderJNI.updateObjects();
		}
		// change status
		ExcursionListItem item = getDownloadingItem(fromUrl);
		if (item!=null) {
			item.setDownloading(false);
			item.setDownloadingFinished(true);
		}
		removeDownloadedItem(fromUrl);
		if (isAllDownloaded()==true) m_delegate.onAllDownloadsComplete();
	}

	@Override
	public void onDownloadError(String fromUrl, String saveTo) {
		ExcursionListItem item = getDownloadingItem(fromUrl);
		if (item!=null) {
			item.setDownloading(false);
			item.setDownloadingFinished(false);
			item.setDownloadingError(true);
		}
		removeDownloadedItem(fromUrl);
		m_delegate.onDownloadError();
	}

	@Override
	public void onUpdatePercent(String fromUrl, String saveTo, int percent) {
		ExcursionListItem item = getDownloadingItem(fromUrl);
		if (item!=null) {
			item.setPercents(percent);
			m_delegate.onUpdatePercent();
		}
	}

	/**
	 * Takes the text after the later of the last '=' or '/' as the file name, e.g. a URL ending
	 * /rev_zone1.mge gives rev_zone1.mge, and returns the first downloading item with exactly that
	 * name, case included, or null.
	 */
	ExcursionListItem getDownloadingItem(String fromUrl) {
		ExcursionListItem itemRes = null;
		int index1 = fromUrl.lastIndexOf("=");
		int index2 = fromUrl.lastIndexOf("/");
		String fileName = fromUrl.substring(Math.max (index1,index2)+1);
		synchronized (m_listDownloading) {
			for(ExcursionListItem item : m_listDownloading) {
				if (item.getFileName().equals(fileName)) {
					itemRes = item;
					break;
				}
			}
		}
		return itemRes;
	}

	/**
	 * Same file-name rule as getDownloadingItem; removes only the first match, through the
	 * iterator while holding the set's lock.
	 */
	void removeDownloadedItem(String fromUrl) {
		int index1 = fromUrl.lastIndexOf("=");
		int index2 = fromUrl.lastIndexOf("/");
		String fileName = fromUrl.substring(Math.max (index1,index2)+1);
		synchronized (m_listDownloading) {
			// use iterator for .remove()
			Iterator<ExcursionListItem> iter = m_listDownloading.iterator();
			while (iter.hasNext() == true) {
				final ExcursionListItem item = iter.next();
				if (item.getFileName().equals(fileName)) {
					iter.remove();
					break;
				}
			}
		}
	}
}
