/*
 * Converts dip to whole pixels using the context's display density, rounded; e.g. 10 dip at
 * density 1.5 gives 15.
 */
package com.a9.flow.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtil {

	public static int getPixelsFromDip(Context a_context, int a_dipValue)
	{
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, a_dipValue,
				a_context.getResources().getDisplayMetrics()));
	}

}
