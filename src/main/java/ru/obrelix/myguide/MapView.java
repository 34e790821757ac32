/*
 * Shows the map on a SurfaceView: surface callbacks size an off-screen RGB_565 bitmap, tell the
 * renderer the screen size and run a DrawThread, while onDrawMap copies the bitmap onto a canvas.
 * surfaceCreated only creates the thread; surfaceChanged starts it, or a new one if the old has
 * ended, and surfaceDestroyed stops and joins it before deinitScreen. One pointer sends press,
 * move and release codes to renderJNI; two or more drive zoom start, change and finish.
 */
package ru.obrelix.myguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class MapView extends SurfaceView implements SurfaceHolder.Callback {
	private DrawThread drawThread;
	private int m_scrW, m_scrH;
	private int m_scrPPIW, m_scrPPIH;
	private Bitmap m_scrBitmap = null;
	boolean m_isZoom = false;
	/**
	 * Current and previous positions of up to ten pointers, updated on every touch event.
	 */
	private int[] m_x, m_y;
	private int[] m_x_prev, m_y_prev;

	public MapView(Context context) {
		super(context);
		getHolder().addCallback(this);
		m_x = new int[10];
		m_y = new int[10];
		m_x_prev = new int[10];
		m_y_prev = new int[10];
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("MyGuide","surfaceChanged "+Integer.toString(width)+"x"+Integer.toString(height));
		synchronized (holder) {
			m_scrW = width;
			m_scrH = height;
			m_scrPPIW = 96;
			m_scrPPIH = 96;
			// The old bitmap is recycled before one matching the new surface size is made; density
			// is fixed at 96 in both axes.
			if (m_scrBitmap!=null) m_scrBitmap.recycle();
			m_scrBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
			renderJNI.resizeScreen(null, m_scrW, m_scrH, m_scrPPIW, m_scrPPIH);
		}
        Log.i("MyGuide","surfaceChanged finish");
		// A Java thread cannot be started twice, so a terminated one is replaced; an alive thread
		// is only set running again.
		if (drawThread.getState()==Thread.State.TERMINATED)
            drawThread = new DrawThread(getHolder(), this);
        drawThread.setRunning(true);
        if (!drawThread.isAlive())
            drawThread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("MyGuide","surfaceCreated");
        drawThread = new DrawThread(getHolder(), this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("MyGuide","surfaceDestroyed");
        boolean retry = true;
        if(drawThread != null) {
            drawThread.setRunning(false);
            // Loops until join succeeds, so deinitScreen runs only after the draw thread has
            // ended.
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                    drawThread = null;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }
			renderJNI.deinitScreen();
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        int x, y;
        final int count = event.getPointerCount();
		for(int i=0;i<count;i++) {
			m_x_prev[i] = m_x[i];
            m_y_prev[i] = m_y[i];
			m_x[i] = (int)event.getX(i);
			m_y[i] = (int)event.getY(i);
		}
        // Codes 1, 2 and 3 mark press, move and release; moves are ignored during a zoom, and
        // release also ends it.
        if (count<=1) {
            x = m_x[0];
            y = m_y[0];
            int action = event.getAction();
            switch (action) {
			case MotionEvent.ACTION_DOWN:
				renderJNI.touchEvent(1, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_isZoom==false) renderJNI.touchEvent(2, x, y);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				Log.i("MyGuide","MotionEvent.ACTION_UP");
				renderJNI.touchEvent(3, x, y);
				m_isZoom = false;
				renderJNI.onZoomFinish();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
            }
        } else {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
            // The first multi-pointer move only starts the zoom; later moves send the change in
            // horizontal and vertical distance between pointers 0 and 1, e.g. x at 100 and 200
            // before, 90 and 230 now, gives 140 minus 100, so 40.
            case MotionEvent.ACTION_MOVE: {
            	if (m_isZoom==false) {
            		m_isZoom = true;
                	renderJNI.onZoomStart();
            	} else {
            		// change of the distance between the first two pointers
            		int dX0 = Math.abs(m_x_prev[1]-m_x_prev[0]);
					int dY0 = Math.abs(m_y_prev[1]-m_y_prev[0]);
					int dX1 = Math.abs(m_x[1]-m_x[0]);
					int dY1 = Math.abs(m_y[1]-m_y[0]);
					renderJNI.onZoom(dX1-dX0, dY1-dY0);
            	}
            	break;
            }
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				Log.i("MyGuide","MotionEvent.ACTION_UP");
				x = m_x[0];
				y = m_y[0];
				renderJNI.touchEvent(3, x, y);
				m_isZoom = false;
				renderJNI.onZoomFinish();
				break;
            }
        }
		return true;
	}
	
	public Bitmap getBitmap() {
		return m_scrBitmap;
	}
	
    public void onDrawMap(Canvas canvas) {
		if (m_scrBitmap!=null) {
			canvas.drawBitmap(m_scrBitmap, 0.0f, 0.0f, null);
        }
	}
}
