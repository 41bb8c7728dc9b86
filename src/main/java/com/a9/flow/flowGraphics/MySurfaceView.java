/*
 * Base for transparent overlay SurfaceViews, stacked above other surfaces, that draw through a
 * replaceable MySurfaceViewGraphic. Callers swap or clear the graphic; each change sets m_dirty
 * and notifies SurfaceViewThreadManager under m_holderResId. The surface create and destroy
 * callbacks register and unregister this view with the same manager. SurfaceDrawingRunnable reads
 * m_isRunning, m_drawingLock, m_dirty and m_graphic directly, through package access.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.a9.flow.logging.FlowLog;

public abstract class MySurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	private final static String TAG = TextMapSurfaceView.class.getSimpleName();

	private Thread m_drawingThread = null;

	/**
	 * Monitor that SurfaceDrawingRunnable holds while it draws and waits on between frames.
	 */
	Object m_drawingLock = new Object();

	protected final static boolean s_useThreadManager = true;

	volatile boolean m_isRunning = false;
	/**
	 * Set by refreshView and cleared by the drawing loop after each posted frame.
	 */
	boolean m_dirty = false;
	protected MySurfaceViewGraphic m_graphic;

	// Used when releasing the surface from a surface view holder object
	protected int m_holderResId;
	/**
	 * Passed to the manager when the surface is created; subclasses must set these before the
	 * surface exists, or they stay 0.
	 */
	protected int m_holderChildrenCount;

	public MySurfaceView(Context a_context, AttributeSet a_attrs, int a_defStyle) {
		super(a_context, a_attrs, a_defStyle);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// A translucent format plus top z-order lets this surface show over other content, with
		// cleared pixels see-through.
		holder.setFormat(PixelFormat.TRANSLUCENT);
		setZOrderMediaOverlay(true);
		setZOrderOnTop(true);

		// Stays hidden until setGraphic first makes it visible.
		setVisibility(View.INVISIBLE);

		// Runs during construction, so a subclass's initGraphic sees the subclass's own fields
		// before their initializers have run.
		m_graphic = initGraphic();

	}

	public MySurfaceView(Context a_context) {
		this(a_context, null);
	}

	public MySurfaceView(Context a_context, AttributeSet a_attrs) {
		this(a_context, a_attrs, 0);
	}

	public void clearGraphics() {
		
		// Posting queues the visibility change on the UI thread, so this method may be called from
		// other threads.
		post(new Runnable() {
			
			@Override
			public void run() {
				setVisibility(View.INVISIBLE);				
			}
		});
		
		FlowLog.i(TAG, "Clear graphics");

		m_graphic.clearGraphics();

		refreshView();
	}

	public void setGraphic(MySurfaceViewGraphic a_graphic) {
		if (getVisibility() != View.VISIBLE) {
			post(new Runnable() {

				@Override
				public void run() {
					setVisibility(View.VISIBLE);
				}
			});
		}
		m_graphic = a_graphic;
		refreshView();
	}

	public Bitmap getBitmap() {
		return m_graphic.getBitmap();
	}

	public MySurfaceViewGraphic getGraphic() {
		return m_graphic;
	}

	public static abstract class MySurfaceViewGraphic {
		private static Paint s_clearPaint;


		/**
		 * Static and volatile: one rotation shared by every graphic, written through setRotation
		 * from any thread and read in draw on the drawing thread.
		 */
		protected static volatile int s_screenRotation = 0;


		public MySurfaceViewGraphic() {
			if (s_clearPaint == null) {
				s_clearPaint = new Paint();
				s_clearPaint.setColor(Color.TRANSPARENT);
				s_clearPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
			}
		}

		public static void setRotation(int a_degreesCounterClockwise) {
			s_screenRotation = a_degreesCounterClockwise;
		}

		protected void clearCanvas(Canvas a_canvas) {
			// The CLEAR transfer mode wipes every pixel to transparent rather than painting a
			// colour over it.
			a_canvas.drawPaint(s_clearPaint);

		}

		protected abstract void draw(Canvas a_canvas, float a_left, float a_top);

		public abstract void clearGraphics();

		public abstract Bitmap getBitmap();

	}

	protected abstract MySurfaceViewGraphic initGraphic();

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SurfaceViewThreadManager.getInstance().registerSurfaceCreated(
				m_holderResId, m_holderChildrenCount, this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		SurfaceViewThreadManager.getInstance()
				.unregisterSurface(m_holderResId);
	}

	protected void refreshView() {
		// The dirty flag is set before the manager is notified, so the drawing loop sees it when
		// it wakes.
		m_dirty = true;
		SurfaceViewThreadManager.getInstance().notifyDirty(m_holderResId);
	}

    public boolean isSurfaceDirty(){
        return m_dirty;
    }
}
