/*
 * Copies a raw resource into a file inside an app-private directory. The overload that takes a
 * name gets the directory from Context.getDir, creates it if it is absent, and then passes the
 * File to the second overload. That overload does the copy and returns the written file. Streams
 * are closed quietly in finally, so close failures are swallowed while read and write failures
 * surface as IOException.
 */
package com.a9.cameralibrary.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	
	public static File writeRawResourceToPrivateStorage(
			Context ctx,
			int    rawResID, 
			String writeToFileName, 
			String directoryName) throws IOException {
		
		File privateStorageDir = ctx.getDir(directoryName, Context.MODE_PRIVATE);
		
		// If the directory does not exist and mkdirs fails, the copy is abandoned with an
		// IOException that names the directory.
		if (privateStorageDir.exists()==false) {
			if (privateStorageDir.mkdirs()) {
				return writeRawResourceToPrivateStorage(
								ctx, 
								rawResID,
								writeToFileName,
								privateStorageDir);
			} else {
				throw new IOException(String.format("Cannot create directory '%s'", directoryName));
			}
		} else {
			return writeRawResourceToPrivateStorage(
						ctx, 
						rawResID,
						writeToFileName,
						privateStorageDir);
		}
	}
	
	public static File writeRawResourceToPrivateStorage(
			Context ctx,
			int    rawResID,
			String writeToFileName,
			File   directoryFile) throws IOException {
		
		BufferedInputStream  bis = null;
		BufferedOutputStream bos = null;
		
		try {
			
			bis = new BufferedInputStream(ctx.getResources().openRawResource(rawResID));
			
			File writeToFile = new File(directoryFile, writeToFileName);
			
			bos = new BufferedOutputStream(new FileOutputStream(writeToFile));
			
			// Copies one byte at a time through the buffered streams until read returns -1 at the
			// end of the resource; an empty resource gives an empty file.
			int c = bis.read();
			while (c!=-1) {
				bos.write(c);
				c = bis.read();
			}
			// Flushed here, as the quiet close below would hide a failed last write.
			bos.flush();
			return writeToFile;
		} finally {
			safeCloseStream(bis);
			safeCloseStream(bos);
		}
	}
	
	private static void safeCloseStream(InputStream is) {
		if (is!=null) {
			try {
				is.close();
			} catch (IOException ioe) {
				;;
			}
		}
	}
	
	private static void safeCloseStream(OutputStream os) {
		if (os!=null) {
			try {
				os.close();
			} catch (IOException ioe) {
				;;
			}
		}
	}
}
