/*
 * Completion, failure and progress callbacks for a download, with source and destination.
 */
package ru.obrelix.myguide;

interface IDownloadComplete {
	public void onDownloadComplete(String fileFrom, String fileTo);
	public void onDownloadError(String fileFrom, String fileTo);
	public void onUpdatePercent(String fileFrom, String fileTo, int percent);
}
