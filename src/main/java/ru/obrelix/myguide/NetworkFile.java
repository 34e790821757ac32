/*
 * Starts one Downloader per requested file and forwards its completion or error to the native
 * layer, with the url and filename turned into byte buffers; progress updates are discarded.
 */
package ru.obrelix.myguide;

import java.nio.ByteBuffer;

public class NetworkFile {

	public void downloadFile(String url, String filename) {
		Downloader downloader = new Downloader();
		downloader.setDelegate(new IDownloadComplete() {
			@Override
			public void onDownloadError(String url, String filename) {
				ByteBuffer b_url = StringHelper.getByteBuffer(url);
				ByteBuffer b_filename = StringHelper.getByteBuffer(filename);
				
				renderJNI.onDownloadError(b_url, b_filename);
			}
			@Override
			public void onDownloadComplete(String url, String filename) {
				ByteBuffer b_url = StringHelper.getByteBuffer(url);
				ByteBuffer b_filename = StringHelper.getByteBuffer(filename);
				
				renderJNI.onDownloadComplete(b_url, b_filename);
			}
			@Override
			public void onUpdatePercent(String url, String filename, int percent) {
			}
		});
		// The result reaches native code only through the delegate set above.
		downloader.execute(url, filename, false);
	}
}
