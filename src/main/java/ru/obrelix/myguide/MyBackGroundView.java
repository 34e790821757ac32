/*
 * Draws a solid fill in the main_background color and, over it, a copy of the main_background
 * drawable fitted to the view's size. The bitmap is rebuilt synchronously in onSizeChanged, so
 * each size change decodes and scales the resource on the UI thread. loadBitmapAsync does the same
 * work on an AsyncTask that hands the result back through a weak reference.
 */
package ru.obrelix.myguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public class MyBackGroundView extends View {

	private Bitmap m_background;
	private Paint m_paintBg;

	public MyBackGroundView(Context context) {
		super(context);
		init();
	}

	public MyBackGroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyBackGroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		m_paintBg = new Paint();
		m_paintBg.setStyle(Paint.Style.FILL);
		m_paintBg.setColor(getResources().getColor(R.color.main_background));
	}

	public void setBackground(Bitmap bitmap) {
		m_background = bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		setBackground(loadBitmap(R.drawable.main_background, w, h));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The fill covers any part the bitmap does not reach, such as the right edge when the
		// scaled width is below the view width.
		canvas.drawPaint(m_paintBg);
		if( m_background != null ) {
			canvas.drawBitmap(m_background, 0, 0, null);
		}
	}

	public Bitmap loadBitmap(int resId, int w, int h) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		
		// scale by the larger view side, stretch height to the view height,
		// crop excess width around the center
		double scaleFactor;
		// Example: a 1000x1000 image in a 600x1000 view gives h > w and a scale of 1.0, so the
		// width is 1000 and cropX = 200 keeps columns 200 to 799. In a 1000x600 view the scale is
		// 1.0 by width and the height is squashed to 600, with no crop.
		if( h > w )
			scaleFactor = (double)h / bitmap.getHeight();
		else
			scaleFactor = (double)w / bitmap.getWidth();
		
		int dstWidth = (int)(bitmap.getWidth() * scaleFactor);
		int dstHeight = h;
		
		bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
		if( dstWidth > w ) {
			int cropX = (dstWidth - w) / 2;
			int cropY = 0;
			int cropWidth = w;
			int cropHeight = h;
			bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
		}
		
		return bitmap;
	}

	public void loadBitmapAsync(int resId, MyBackGroundView view, int w, int h) {
		BitmapWorkerTask task = new BitmapWorkerTask(view);
		task.execute(resId, w, h);
	}

	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Weak, so a pending task does not keep a detached view alive.
		 */
		private final WeakReference<MyBackGroundView> viewReference; 

		public BitmapWorkerTask(MyBackGroundView view) {
			viewReference = new WeakReference<MyBackGroundView>(view);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			int resId = params[0];
			int w = params[1];
			int h = params[2];
			
			// Calls loadBitmap of the outer view, not of the referenced one, on the worker thread.
			return loadBitmap(resId, w, h);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(viewReference == null || bitmap == null)
				return;
			
			MyBackGroundView view = viewReference.get(); 
			// The view may already be collected when decoding ends; the bitmap is then dropped.
			if(view != null) {
				view.setBackground(bitmap);
				view.invalidate();
			}
		}
	}
}
