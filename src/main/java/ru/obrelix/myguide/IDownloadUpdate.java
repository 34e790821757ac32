/*
 * Download notifications the excursion manager passes on to its delegate.
 */
package ru.obrelix.myguide;

interface IDownloadUpdate {
	public void onAllDownloadsComplete();
	public void onDownloadError();
	public void onUpdatePercent();
}
