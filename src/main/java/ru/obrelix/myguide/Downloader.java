/*
 * Fetches one URL over HTTP into a local file on its own thread, reporting progress and the
 * outcome to an optional IDownloadComplete delegate. execute stores the URL, target path and
 * resume flag, derives a side file path by appending ".info", and starts the thread, whose run
 * calls downloadFile. When resuming is requested, the side file keeps the server's Last-Modified
 * value, so a later attempt can send a Range request guarded by If-Range. The side file is deleted
 * once such a download succeeds. Delegate callbacks run on the download thread, not on the
 * caller's thread.
 */
package ru.obrelix.myguide;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader extends Thread {
    private String m_url;
    private String m_saveTo;
    private String m_saveToInfo;
    private boolean m_tryToResume = false;
    /**
     * Optional; every callback in downloadFile is skipped while it is null, so it should be set
     * before execute starts the thread.
     */
    private IDownloadComplete m_delegate = null;
    public void setDelegate(IDownloadComplete delegate)
    {
        m_delegate = delegate;
    }

    /**
     * Call at most once per instance, because start() throws IllegalThreadStateException on a
     * thread that has already started. saveTo must contain a '/', since downloadFile cuts the
     * parent directory at the last slash; otherwise the download ends in onDownloadError.
     */
    public void execute(String url, String saveTo, boolean tryToResume) {
        m_url = url;
        m_saveTo = saveTo;
        m_saveToInfo = m_saveTo.concat(".info");
        m_tryToResume = tryToResume;

        start();
    }

    /**
     * Runs the whole transfer and, when a delegate is set, reports exactly one of
     * onDownloadComplete or onDownloadError. res becomes true only after the read loop reaches end
     * of stream, so any exception along the way leaves it false.
     */
    private void downloadFile(){
        boolean res = false;
        HttpURLConnection urlConnection = null;
        FileOutputStream outFileStream = null;
        InputStream inStream = null;
        try {
            URL url = new URL(m_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Disable encoding
            urlConnection.addRequestProperty("Accept-Encoding", "");
            // Waits up to 30 s to connect and up to 120 s between reads; a timeout throws and
            // takes the error path.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(120000);
            urlConnection.setDoInput(true);


            // Try to resume download
            boolean resume = false;
            long fileSize = 0;
            long resumePosition = 0;
            if (m_tryToResume) {
                File file = new File(m_saveTo);
                File fileInfo = new File(m_saveToInfo);
                // Resuming needs both the partial file and its side file. The partial file's
                // length is the first missing byte: 4096 bytes on disk asks for bytes=4096-.
                if (file.exists() && fileInfo.exists())
                {
                    resumePosition = file.length();
                    urlConnection.addRequestProperty("Range","bytes="+resumePosition+"-");
                    Log.i("MyGuide", "Range bytes="+resumePosition+"-");
                    resume = true;
                    String lastModifiedSaved = readLastModified();
                    // With If-Range, the server sends the whole file instead of a range when the
                    // resource has changed since the saved Last-Modified; the response code check
                    // below handles that case.
                    urlConnection.setRequestProperty("If-Range",lastModifiedSaved);
                }
            }

            urlConnection.setRequestMethod("GET");

            /** Attempt to connect to the server */
            urlConnection.connect();

            // download the file
            InputStream input = urlConnection.getInputStream();
            inStream = new BufferedInputStream(input);

            // Parent directory of the target, e.g. /sdcard/a/b.zip gives /sdcard/a. If it cannot
            // be created, nothing is written and the error callback fires.
            String saveToDir = m_saveTo.substring(0, m_saveTo.lastIndexOf("/"));
            if (!Utils.existsCreate(new File(saveToDir))) {
                Log.e("MyGuide", "Unable to create " + saveToDir);
            }
            else {
                if (resume) {
                    // Only 206 Partial Content confirms the range was honoured. Any other code
                    // means the body is the full file, so the file is rewritten from the start.
                    int responseCode = urlConnection.getResponseCode();
                    Log.i("MyGuide", "HTTP responseCode: "+Integer.toString(responseCode));

                    // Resume work
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        String range = urlConnection.getHeaderField("Content-Range");
                        // The total size follows the slash in Content-Range, e.g. bytes
                        // 4096-9999/10000 gives 10000, so the percentage counts bytes already on
                        // disk.
                        fileSize = Long.parseLong(range.substring(range.lastIndexOf("/")+1));
                    }
                    else
                        resume = false;
                }

                if (!resume)
                    fileSize = urlConnection.getContentLength();

                // Saves the current Last-Modified before writing any data, so an interrupted
                // download can later resume with If-Range. Nothing is saved when the header is
                // absent.
                if (m_tryToResume) {
                    String lastMod = urlConnection.getHeaderField("Last-Modified");
                    saveLastModified(lastMod);
                }

                // Appends when resuming and truncates otherwise.
                outFileStream = new FileOutputStream(m_saveTo, resume);

                byte data[] = new byte[1024];
                long total = 0;
                // Counting starts at the resume offset so the percentage covers the whole file,
                // not only this session's bytes.
                if (resume)
                    total = resumePosition;
                int count;
                int percent = 0;
                int percent_temp = 0;
                while ((count = inStream.read(data)) != -1) {
                    outFileStream.write(data, 0, count);

                    total = total + count;
                    // 512 of 2048 bytes gives 25. The delegate is called only when the integer
                    // percent changes, so at most about 100 times per download.
                    // An unknown length (-1) reports no progress.
                    percent_temp = fileSize > 0 ? (int)((total*100)/fileSize) : 0;
                    if (percent!=percent_temp && m_delegate!=null) {
                        percent = percent_temp;
                        m_delegate.onUpdatePercent(m_url, m_saveTo, percent);
                    }
                }

                res = true;
            }
        } catch (Exception e) {
            // Any failure is only logged here, including HTTP error statuses thrown by
            // getInputStream and a Content-Range that cannot be parsed; the delegate learns of it
            // through onDownloadError below.
            String errStr = Log.getStackTraceString(e);
            Log.e("MyGuide", "onDownloadError Exception "+errStr);
        } finally {
            // Streams and the connection are closed on every path, and close failures are ignored.
            if (outFileStream!=null) {
                try {
                    outFileStream.close();
                } catch (IOException e) {
                }
            }
            if (inStream!=null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection!=null)
                urlConnection.disconnect();
        }

        // Special case to delete info for resume
        if (m_tryToResume && res) {
            // A finished download needs no resume data. After a failure the side file stays, so
            // the next attempt can resume.
            deleteLastModified();
        }

        if (m_delegate!=null) {
            if (res)
                m_delegate.onDownloadComplete(m_url, m_saveTo);
            else {
                Log.e("MyGuide", "onDownloadError(" + m_url + ", " + m_saveTo);
                m_delegate.onDownloadError(m_url, m_saveTo);
            }
        }
    }

    public void run() {
        downloadFile();
    }

    /**
     * Overwrites the side file with the header value. A null value leaves any existing side file
     * untouched, and write errors are ignored.
     */
    private void saveLastModified(String lastMod) {
        if (lastMod!=null) {
            try {
                FileWriter fileWriter =  new FileWriter(m_saveToInfo);
                fileWriter.write(lastMod);
                fileWriter.close();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Returns the first line of the side file, or the initial empty value when reading fails.
     */
    private String readLastModified() {
        String lastMod = "";
        try {
                File fileInfo = new File(m_saveToInfo);
                FileReader fileReader = new FileReader(fileInfo);
                BufferedReader bufReader = new BufferedReader(fileReader);
                lastMod  = bufReader.readLine();
                bufReader.close();
                fileReader.close();

        } catch (IOException e) {
        }
        return lastMod;
    }

    private void deleteLastModified() {
        File fileInfo = new File(m_saveToInfo);
        // The result of delete is ignored; a missing side file is not an error.
        fileInfo.delete();
    }
}
