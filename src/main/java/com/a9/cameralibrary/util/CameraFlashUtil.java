/*
 * Reports whether the device declares a camera flash; the package manager is asked only on the
 * first call, and the answer is cached in a static field for the rest of the process.
 */
package com.a9.cameralibrary.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraFlashUtil {
	private static Boolean sIsFlashSupported = null;

	public static boolean supportsFlash(Context context) {
		if (sIsFlashSupported == null) {
			if (context
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				sIsFlashSupported = true;
			} else {
				sIsFlashSupported = false;
			}
		}
		return sIsFlashSupported;
	}

}
