/*
 * Runs each download test against a real HTTPS content server started as an external process,
 * which serves copies of two content files under content/v002. The JVM's https proxy properties
 * point at a local tunnelling proxy, so any host name in a URL reaches the local port. The
 * server's certificate from run/cert.pem becomes the only trusted root for default
 * HttpsURLConnection sockets. The tests go from the main screen's update dialog to the download
 * list, then check the saved file, the removal of the .part files, errors shown as toasts, the
 * resumption of a partial file and the network file's engine callbacks.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Downloads from the excursion server stand-in over TLS, reached through the phone's proxy setting
 * (a proxy that only tunnels) with its certificate trusted, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends Screens {
	private static final String SERVER = "https://downloads.example/content/v002/";
	private Process server;
	private ServerSocket proxy;
	private File served, run;

	@Before
	public void startServer() throws Exception {
		File root = Files.createTempDirectory("server").toFile();
		served = new File(root, "content/v002");
		served.mkdirs();
		for (String name : new String[] { "rev_zone1.mge", "saint-petersburg.mge" })
			Files.copy(new File(CONTENT, name).toPath(), new File(served, name).toPath());
		// Binding port 0 lets the OS choose a free port; the socket is closed again so the server
		// process can bind that port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		run = new File(root, "run");
		// The script receives the port, the document root and the run directory, where it writes
		// cert.pem and access.log.
		server = new ProcessBuilder("stubs/content-server/start", "" + port, root.getPath(), run.getPath())
				.inheritIO().start();
		// Polls the port every 50 ms until a connection succeeds, and fails after 100 attempts,
		// about five seconds.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue("no content server", i < 100);
				Thread.sleep(50);
			}
		}
		proxy = tunnelTo(port);
		// These properties route every HTTPS connection the JVM opens through the proxy, so the
		// host in a URL needs no DNS entry.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + proxy.getLocalPort());

		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initialises an empty key store, so the server's certificate ends up as
		// its only entry.
		trusted.load(null, null);
		try (InputStream cert = new FileInputStream(new File(run, "cert.pem"))) {
			trusted.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(cert));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// This changes the default for HttpsURLConnection objects created from now on in this JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** A proxy that answers each CONNECT by tunnelling to the stand-in's port, whatever the host. */
	private static ServerSocket tunnelTo(int port) throws IOException {
		// The proxy's accept loop runs until close makes accept throw, and that exception ends the
		// daemon thread quietly.
		ServerSocket proxy = new ServerSocket(0);
		start(() -> {
			while (true) {
				Socket app = proxy.accept();
				InputStream request = app.getInputStream();
				// Skips the request headers up to the blank line: n counts the matched characters
				// of CR LF CR LF, and a stray CR restarts the match at 1, so "\r\n\r\n" takes n
				// through 1, 2, 3, 4; the CONNECT target is never read.
				for (int c, n = 0; n < 4 && (c = request.read()) != -1; )
					n = c == "\r\n\r\n".charAt(n) ? n + 1 : c == '\r' ? 1 : 0;
				Socket server = new Socket("127.0.0.1", port);
				app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// Each client gets its own server connection and two threads, one for each
				// direction.
				start(() -> pipe(request, server.getOutputStream(), app, server));
				start(() -> pipe(server.getInputStream(), app.getOutputStream(), app, server));
			}
		});
		return proxy;
	}

	/**
	 * Copies until end of stream and then closes both sockets, which also ends the copy running
	 * the other way.
	 */
	private static void pipe(InputStream from, OutputStream to, Socket... ends) throws IOException {
		try {
			from.transferTo(to);
		} finally {
			for (Socket end : ends)
				end.close();
		}
	}

	private interface Work {
		void run() throws IOException;
	}

	/**
	 * Runs on a daemon thread so that a blocked accept or read never keeps the JVM alive; an
	 * IOException from a closed socket ends the thread.
	 */
	private static void start(Work work) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (IOException e) {
				// the connection or the proxy closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void stopServer() throws Exception {
		// Closing the proxy ends its accept loop; destroy and then waitFor make sure the server
		// process has exited before the next test starts another.
		proxy.close();
		server.destroy();
		server.waitFor();
	}

	private ExcursionsDownloadSelActivity screen;
	private ListView list;

	/** Answers Yes to the main screen's "update your excursions" and lists the new ones. */
	private View downloadRow() {
		mainActivity main = mainScreen();
		clickDialog(R.id.buttonYes);
		screen = next(main, ExcursionsDownloadSelActivity.class);
		list = screen.getListView();
		return list.getAdapter().getView(0, null, list);
	}

	/**
	 * getView with the row as convertView rebinds it, so the checks see the state after the click:
	 * progress bar shown, button hidden.
	 */
	private void download(View row) throws InterruptedException {
		row.findViewById(R.id.buttonDownloadExcursion).performClick();
		list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.buttonDownloadExcursion).getVisibility());
	}

	/**
	 * Waits for the completion dialog, then requires the saved file to match the source byte for
	 * byte and both .part files to be gone.
	 */
	private void waitForCompletion() throws Exception {
		waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.textViewMessage) != null
				&& "All excursions are downloaded.".equals(dialogText(R.id.textViewMessage)));
		File mge = new File(excursions(), "rev_zone1.mge");
		assertArrayEquals(Files.readAllBytes(new File(CONTENT, "rev_zone1.mge").toPath()), Files.readAllBytes(mge.toPath()));
		assertFalse(new File(mge.getPath() + ".part").exists());
		assertFalse(new File(mge.getPath() + ".part.info").exists());
	}

	@Test
	public void downloadSavesAndLoadsTheExcursionThenCloses() throws Exception {
		View row = downloadRow();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Revolution zone", text(row, R.id.excName));
		assertEquals("Size: 130 MB", text(row, R.id.excSize));
		download(row);
		waitForCompletion();
		clickDialog(R.id.buttonYes);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		mainActivity main = mainScreen();
		main.findViewById(R.id.layoutButton2).performClick();
		ListView excursions = next(main, ExcursionSelectActivity.class).getListView();
		assertEquals("Revolution zone", text(excursions.getAdapter().getView(0, null, excursions), R.id.excursionname));
	}

	@Test
	public void serverErrorShowsAToastAndTheRowCanBeTriedAgain() throws Exception {
		File file = new File(served, "rev_zone1.mge");
		File aside = new File(served, "aside");
		// With the file moved aside the server fails that request; moving it back lets the same
		// row succeed.
		Files.move(file.toPath(), aside.toPath());
		View row = downloadRow();
		download(row);
		waitFor(() -> "The excursion could not be downloaded. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// Rebinding after the toast shows the download button again.
		list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttonDownloadExcursion).getVisibility());

		Files.move(aside.toPath(), file.toPath());
		download(row);
		waitForCompletion();
	}

	@Test
	public void partialDownloadResumesWithARangeRequest() throws Exception {
		File file = new File(served, "rev_zone1.mge");
		assertTrue(file.setLastModified(1796083200000L)); // Tue, 01 Dec 2026 00:00:00 GMT
		File part = new File(excursions(), "rev_zone1.mge.part");
		// The first 5000 bytes act as an earlier partial download, and the .info file holds the
		// same time the server reports as Last-Modified, so the app asks for the rest with a
		// range.
		Files.write(part.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(file.toPath()), 5000));
		Files.write(new File(part.getPath() + ".info").toPath(), "Tue, 01 Dec 2026 00:00:00 GMT".getBytes());
		download(downloadRow());
		waitForCompletion();
		String log = new String(Files.readAllBytes(new File(run, "access.log").toPath()));
		// The access log must show a 206 partial response for the file.
		assertTrue(log, log.contains("rev_zone1.mge HTTP/1.1\" 206 15480"));
	}

	@Test
	public void engineFileDownloadTellsTheEngine() throws Exception {
		MyGuideApplication app = (MyGuideApplication) RuntimeEnvironment.getApplication();
		File saved = new File(sdcard(), "myguide/maps/spb.mge");
		long mark = mark();
		// downloadFile reports through engine lines with the URL and target path:
		// onDownloadComplete on success, onDownloadError for a missing file.
		app.m_networkFile.downloadFile(SERVER + "saint-petersburg.mge", saved.getPath());
		waitFor(() -> said(mark).contains("render: onDownloadComplete " + SERVER + "saint-petersburg.mge " + saved));
		assertArrayEquals(Files.readAllBytes(new File(served, "saint-petersburg.mge").toPath()), Files.readAllBytes(saved.toPath()));

		app.m_networkFile.downloadFile(SERVER + "missing.mge", saved.getPath() + "2");
		waitFor(() -> said(mark).contains("render: onDownloadError " + SERVER + "missing.mge " + saved + "2"));
	}
}
