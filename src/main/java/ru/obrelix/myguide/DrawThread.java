/*
 * Render loop for a MapView surface. While the running flag is set, it asks the native renderer to
 * draw into the view's bitmap and, when that returns 1, locks the surface canvas and has the view
 * paint the map onto it. setRunning(false) ends the loop after the current pass; the flag is
 * volatile, so a change made from another thread is seen.
 */
package ru.obrelix.myguide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

public class DrawThread extends Thread {

    private SurfaceHolder m_surfaceHolder;
    private MapView m_mapView;

    private volatile boolean m_isRunning = false;

    public DrawThread(SurfaceHolder surfaceHolder, MapView mapView) {
        m_surfaceHolder = surfaceHolder;
        m_mapView = mapView;
    }

    public void setRunning(boolean isRunning) {
        m_isRunning = isRunning;
    }


    @Override
    public void run() {
        Log.i("MyGuide", "DrawThread::run()\n");
        Canvas canvas = null;
        while (m_isRunning) {
            Bitmap bitmap = m_mapView.getBitmap();
            // No bitmap yet, so it polls again after 100 ms instead of spinning.
            if (bitmap==null)
            {
                try {
                    sleep(100);
                }
                catch (InterruptedException e) {
                }
                continue;
            }
            // Only a result of 1 leads to a repaint; any other value backs off for 50 ms.
            int ires = renderJNI.draw(bitmap);
            if (ires==1) {
                try {
                    canvas = m_surfaceHolder.lockCanvas();
                    synchronized (m_surfaceHolder) {
                        m_mapView.onDrawMap(canvas);
                    }
                } catch (Exception e) {
                } finally {
                    // lockCanvas can return null when the surface is unavailable, so only a canvas
                    // that was actually locked is posted. Drawing errors are swallowed so the loop
                    // keeps going.
                    if (canvas != null) {
                        m_surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            else {
                try{
                    sleep(50);
                }
                catch(InterruptedException e){
                }
            }
        }
        Log.i("MyGuide", "DrawThread::run() finished\n");
    }
}
