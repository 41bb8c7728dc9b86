/*
 * Callbacks that report a product's images: the expected count, each bitmap with its size,
 * completion, or failure.
 */
package com.a9.flow.product;

import android.graphics.Bitmap;

public interface FlowProductImagesListener {

	public void onArraySize(final int size);
	
	public void onProductImageReceived(final Bitmap productImage, final int productImageSize);
	
	public void onProductImagesCompleted();
	
	public void onError(Exception e);
	
}
