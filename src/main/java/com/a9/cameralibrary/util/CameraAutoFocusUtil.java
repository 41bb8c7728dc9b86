/*
 * Reports whether the package manager declares both a camera and camera autofocus, and only checks
 * on ECLAIR_MR1 or later.
 */
package com.a9.cameralibrary.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class CameraAutoFocusUtil {

	public static boolean isAutoFocusSupported(Context context) {
		try {
			PackageManager packagemanager = context.getPackageManager();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1
					&& packagemanager
							.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				if (packagemanager
						.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for an older platform, a missing feature, or a thrown exception.
		return false;
	}
}
