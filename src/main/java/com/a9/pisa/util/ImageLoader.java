package com.a9.pisa.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.a9.pisa.logging.PISALog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used for loading images
 * <p>
 * Checks in cache for image, otherwise downloads and returns to {@link ImageLoaderListener}.
 * Applies URL transformation for requested image size.
 * <p>
 * Support canceling all network operations at one shot.
 *
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	/**
	 * The width and height held here are the size requested, not the bitmap's measured size. A
	 * value of -1 means no size was requested.
	 */
	static private class ImageInfo {
		private Bitmap bitmap;
		private int width;
		private int height;
	}

	/**
	 * {@link ImageLoaderListener} for passing back the downloaded image
	 *
	 */
	public interface ImageLoaderListener {
		/**
		 * returns the downloaded bitmap to the client enclosing ImageView in passed index
		 * @param drawable bitmap that was downloaded
		 * @param index list view index where the ImageView resides
		 */
		public void imageLoaded(Bitmap drawable, int index);
	}

	/**
	 * Created on the first call to getInstance and shared afterwards.
	 */
	private static ImageLoader s_instance = null;

	//{@link ImageLoader} is a singleton
	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		if (s_instance == null) {
			s_instance = new ImageLoader();
		}
		return s_instance;
	}

	/**
	 * Holds tasks still running so cancelAllOperations can reach them. A task leaves the set in
	 * onPostExecute, or when all tasks are cancelled.
	 */
	private class ImageLoadingTaskQueue {
		private HashSet<ImageLoaderTask> m_queue = new HashSet<ImageLoaderTask>();

		public void execute(ImageLoaderTask dlTask, String... params) {
			m_queue.add(dlTask);
			int apiVersion = Build.VERSION.SDK_INT; 
			// From API 11 on, plain execute runs tasks one at a time. THREAD_POOL_EXECUTOR lets
			// downloads run in parallel.
			if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				dlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				dlTask.execute(params);
			}
		}

		public void cancelAllOperations() {
			PISALog.i(TAG, "Cancelling " + m_queue.size() + " ImageLoaderTask(s) in network queue");
			for (ImageLoaderTask dlTask : m_queue) {		
				try {
					// A cancelled AsyncTask never gets onPostExecute, so its listener is not
					// called and nothing is cached for it.
					dlTask.cancel(true);
				} catch (Exception e) {
					PISALog.e(TAG, "Cannot cancel image loading async task");
				}
			}
			// Cleared here because cancelled tasks never remove themselves.
			m_queue.clear();
			PISALog.i(TAG, "Network queue cleanup complete");
		}

		public void removeOnComplete(ImageLoaderTask dlTask) {
			try {
				m_queue.remove(dlTask);
			} catch (Exception e) {
				PISALog.e(TAG, "Cannot remove ImageLoaderTask from network queue");
			}
		}
	}

	private class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
		private ImageLoaderListener m_listener;
		private int m_index = 0;
		public ImageLoaderTask(ImageLoaderListener imageLoaderListener) {
			m_listener = imageLoaderListener;
		}

		@Override	    
		protected Bitmap doInBackground(String... urls) {
			URLConnection con = null;
			InputStream is = null;
			Bitmap bitmap = null;
			try {
				// urls[0] is the sized image URL and urls[1] is the list index as a decimal
				// string, as passed from loadImage.
				m_index = Integer.valueOf(urls[1]);
				URL url = new URL(urls[0]);
				con = url.openConnection();
				con.setUseCaches(true);
				is = con.getInputStream();
				// decodeStream returns null for data it cannot decode, so the listener can get
				// null without an exception.
				bitmap = BitmapFactory.decodeStream(is);

			} catch (MalformedURLException e) {
				PISALog.e(TAG, "Error :" + e);
				return null;
			} catch (IOException e) {
				PISALog.e(TAG, "Error :" + e);
				return null;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					PISALog.e(TAG, "Error :" + e);
				}
			}
			return bitmap;	        	         
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// onPostExecute runs on the main thread, so the listener and cache writes happen
			// there.
			m_networkQueue.removeOnComplete(this);
			m_listener.imageLoaded(bitmap, m_index);
		} 
	}

	/**
	 * Shared by every instance. setCacheSize takes effect on later puts only. removeEldestEntry
	 * drops at most one entry per put, so lowering the limit shrinks the cache gradually.
	 */
	private static int s_cacheSize = 30; // default cache size
	/**
	 * accessOrder true makes get count as use, so the least recently used entry is evicted. The
	 * initial capacity is 30.
	 */
	private static final LinkedHashMap<String, ImageInfo> s_cache = new LinkedHashMap<String, ImageInfo>(s_cacheSize, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ImageInfo> eldest) {
			return size() > s_cacheSize;
		}
	};

	private ImageLoadingTaskQueue m_networkQueue = new ImageLoadingTaskQueue();

	/**
	 * Sets the cache size
	 * @param size cache size
	 */
	public void setCacheSize(int size) {
		s_cacheSize = size;
	}

	/**
	 * loads the image (with no explicit specification of image size) and returns it if cached, or passes it back
	 * to the client via {@link ImageLoaderListener}
	 * @param imgUrl URL of image to download
	 * @param imageLoaderListener {@link ImageLoaderListener} that gets the image
	 * @param synchCall true to only return a cached image without notifying the {@link ImageLoaderListener}
	 * @param fetchImage not used
	 * @param index list view index where the ImageView resides
	 * @return the cached image if there is one, otherwise null
	 */
	public Bitmap loadImage(final String imgUrl, final ImageLoaderListener imageLoaderListener, boolean synchCall,
			final boolean fetchImage, final int index) {
		// -1 for both sizes means no size is requested, so any cached entry passes the size check.
		return loadImage(imgUrl, imageLoaderListener, synchCall, fetchImage, index, -1, -1);
	}

	/**
	 * loads the image with a maximum dimension in pixels and returns it if cached, or passes it back to the client
	 * via {@link ImageLoaderListener}. A cached image is used only if it was requested with at least the passed size.
	 * @param imgUrl URL of image to download
	 * @param imageLoaderListener {@link ImageLoaderListener} that gets the image
	 * @param synchCall true to only return a cached image without notifying the {@link ImageLoaderListener}
	 * @param fetchImage not used
	 * @param index list view index where the ImageView resides
	 * @param size largest dimension of a side of the image
	 * @return the cached image if there is one, otherwise null
	 */
	public Bitmap loadImage(final String imgUrl, final ImageLoaderListener imageLoaderListener, boolean synchCall,
			final boolean fetchImage, final int index, int size) {
		// The size is treated as the width with no height, which selects the single max-size URL
		// form.
		return loadImage(imgUrl, imageLoaderListener, synchCall, fetchImage, index, size, -1);
	}

	/**
	 * Similar to {@link #loadImage(String, ImageLoaderListener, boolean, boolean, int, int)}, except that this
	 * method allows for passing an explicit image width and height
	 * @param imgUrl URL of image to download
	 * @param imageLoaderListener {@link ImageLoaderListener} that gets the image
	 * @param synchCall true to only return a cached image without notifying the {@link ImageLoaderListener}
	 * @param fetchImage not used
	 * @param index list view index where the ImageView resides
	 * @param width image width, or a negative value for none
	 * @param height image height, or a negative value for none
	 * @return the cached image if there is one, otherwise null
	 */
	public Bitmap loadImage(final String imgUrl, final ImageLoaderListener imageLoaderListener, boolean synchCall,
			final boolean fetchImage, final int index, final int width, final int height) {
		Bitmap bitmap = null;

		// On the asynchronous path, a null URL still produces a callback with null, made at once
		// on the caller's thread.
		if (imgUrl == null) {
			if (synchCall) {
				return bitmap;
			} else {
				imageLoaderListener.imageLoaded(null, index);
			}
			return bitmap;
		}

		ImageInfo imgInfo = s_cache.get(imgUrl);
		// A hit needs an entry requested at least as large in both dimensions. Example: an entry
		// stored for size 200 (200, -1) serves size 100 and no-size requests, but not size 300.
		if (imgInfo != null && imgInfo.width >= width && imgInfo.height >= height) {
			bitmap = imgInfo.bitmap;
			if (synchCall) {
				return bitmap;
			} else {
				// The listener is called on the caller's thread before this method returns.
				imageLoaderListener.imageLoaded(imgInfo.bitmap, index);
			}
			return bitmap;
		}

		String finalUrl = null;
		// A height selects the width-and-height form, a width alone the max-size form, and neither
		// gives the untagged URL. Non-image-server URLs yield null.
		if (height >= 0) {
			finalUrl = ImageUtil.getImageUrl(imgUrl, width, height);
		} else if (width >= 0) {
			finalUrl = ImageUtil.getImageUrl(imgUrl, width);
		} else {
			finalUrl = ImageUtil.getImageUrl(imgUrl);
		}

		m_networkQueue.execute(new ImageLoaderTask(
				new ImageLoaderListener() {

					@Override
					public void imageLoaded(Bitmap drawable, int index) {
						// Stored under the original imgUrl, not finalUrl, with the requested size.
						// It replaces any entry for that URL, including a larger one. A failed
						// load (null) is not stored, so the next request fetches again.
						ImageInfo imgInfo = new ImageInfo();
						imgInfo.width = width;
						imgInfo.height = height;
						imgInfo.bitmap = drawable;

						if (drawable != null) {
							s_cache.put(imgUrl, imgInfo);
						}
						imageLoaderListener.imageLoaded(drawable, index);
					}
				}), finalUrl, String.valueOf(index));
		// The asynchronous path always returns null. The bitmap arrives through the listener.
		return null;
	} 

	/**
	 * Cancels all image downloading calls
	 */
	public void cancelAllCalls()
	{
		m_networkQueue.cancelAllOperations();
	}
}
