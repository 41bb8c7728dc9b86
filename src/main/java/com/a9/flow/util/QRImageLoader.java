/*
 * Turns a string into a QR code bitmap on a background `AsyncTask` and hands the result to a
 * listener. `loadImage` stores the listener and size in fields, and each new task copies them when
 * it is built. A later call therefore does not redirect an earlier task's result. A null string
 * reports null to the listener at once, and an encoding failure reports null after the task ends.
 */
package com.a9.flow.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.a9.flow.logging.FlowLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/** Loads a QR Code image from a string asynchronously */
public class QRImageLoader
{
   private static final String TAG = "QRImageLoader";

   public interface QRImageLoaderListener
   {
      public void imageLoaded(Bitmap newImage);
   }

   private QRImageLoaderListener listener;
   private int                   m_qrDimension;

   /**
    * Each task keeps the listener and size of the call that started it.
    */
   public void loadImage(String qrcode, int qrDimension, QRImageLoaderListener listener)
   {
      this.listener = listener;
      m_qrDimension = qrDimension;

      if (qrcode == null)
         listener.imageLoaded(null);
      else
         new QRImageLoaderTask().execute(qrcode);
   }

   private class QRImageLoaderTask extends AsyncTask<String, Void, Bitmap>
   {
      /**
       * These initializers run when the task is constructed inside `loadImage`, just after the
       * fields above are set.
       */
      private final QRImageLoaderListener m_taskListener = listener;
      private final int                   m_taskDimension = m_qrDimension;

      @Override
      protected Bitmap doInBackground(String... params)
      {
         Bitmap retVal;
         try
         {
            retVal = ItemUtil.encodeAsBitmap(params[0], BarcodeFormat.QR_CODE, m_taskDimension, m_taskDimension);
         }
         catch (WriterException e)
         {
            FlowLog.e(TAG, "Error writing QR Code bitmap", e);
            retVal = null;
         }
         return retVal;
      }

      @Override
      protected void onPostExecute(Bitmap bitmap)
      {
         // `onPostExecute` runs on the main thread, so listeners may touch views directly.
         m_taskListener.imageLoaded(bitmap);
      }
   }

}
