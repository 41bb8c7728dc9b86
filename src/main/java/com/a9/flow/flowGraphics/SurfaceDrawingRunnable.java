/*
 * Runs the drawing loop for one MySurfaceView. While the view is running, it holds the view's
 * drawing lock, draws the graphic onto the holder's canvas and posts it. It then clears the dirty
 * flag and waits until the flag is set again.
 */
package com.a9.flow.flowGraphics;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

class SurfaceDrawingRunnable implements Runnable {

	final MySurfaceView view;
	final SurfaceHolder holder;

	SurfaceDrawingRunnable(MySurfaceView a_view, SurfaceHolder a_holder) {
		view = a_view;
		holder = a_holder;
	}

	@Override
	public void run() {

		while (view.m_isRunning) {

			synchronized (view.m_drawingLock) {

				if (!holder.getSurface().isValid()) {
					// Retries without drawing while the surface is invalid, still holding the
					// lock.
					continue;
				}

				Canvas canvas = holder.lockCanvas();
				if (canvas == null) {
					// lockCanvas may fail and return null
					continue;
				}
				view.m_graphic.draw(canvas, 0, 0);

				holder.unlockCanvasAndPost(canvas);

				view.m_dirty = false;

				// wait until the view is marked dirty again
				while (!view.m_dirty) {
					try {
						view.m_drawingLock.wait();
					} catch (InterruptedException e) {
						// loop
					}
				}
			}
		}

	}
}
