package com.a9.flow.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.product.Stars;
import com.a9.flow.widgets.InfiniteAdapter;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.util.ImageLoader;

import java.util.List;

public abstract class ProductSearchAdapter extends InfiniteAdapter<BasicProductInfo> {

	private int mImageDimension;

	public ProductSearchAdapter(Context a_context, List<BasicProductInfo> a_items) {
		super(a_context, R.layout.product_list_row, a_items);

		// Scale the thumbnail when decoding, min dimension determined by dimensions specified in the product list row layout
		Resources r = a_context.getResources();
		// Larger of the two row dimensions, so one decode size covers both sides; an 80x60 px
		// image slot gives 80.
		mImageDimension = Math.max(r.getDimensionPixelSize(R.dimen.product_list_image_width), r
				.getDimensionPixelSize(R.dimen.product_list_image_height));
	}

	public int getImageDimension() {
		return mImageDimension;
	}

	/**
	 * Reusable getView method
	 */
	public static View getView(View a_convertView, ViewGroup a_parent, BasicProductInfo a_productInfo,
			int a_imageDimen) {
		View viewToUse = a_convertView;
		ViewHolder holder = null;
		// A null convertView means a fresh row is inflated and its child views are cached in a
		// ViewHolder tag. Recycled rows must come from this same layout, or the tag cast fails.
		if (viewToUse == null) {
			viewToUse = LayoutInflater.from(a_parent.getContext()).inflate(R.layout.product_list_row, a_parent, false);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) viewToUse.findViewById(R.id.alternate_image);
			holder.binding = (TextView) viewToUse.findViewById(R.id.alternate_short);
			holder.title = (TextView) viewToUse.findViewById(R.id.alternate_title);
			holder.stars = (Stars) viewToUse.findViewById(R.id.alternate_rating);
			holder.price = (TextView) viewToUse.findViewById(R.id.alternate_price);
			viewToUse.setTag(holder);
		} else {
			holder = (ViewHolder) viewToUse.getTag();
		}

		// Scrolling is too fast to show the image loading and spinning in response
		// This prevents the flicker from an error bitmap set previously lingering on the screen
		holder.thumbnail.setImageBitmap(null);

		final ImageView imageView = holder.thumbnail;

		holder.stars.setRating(a_productInfo.getAverageOverallRating());
		holder.title.setText(a_productInfo.getTitle());
		holder.price.setText(a_productInfo.getPrice(true));
		holder.binding.setText(a_productInfo.getBinding());

		// View recycling caused the imageLoader call to return the set of item data that was original assigned
		// to a view, even after the view has been recycled AKA it returned old images into recycled views resulting
		// in a mismatch. To fix this, the image data is paired with an asin. When the wrong asin ID assigned to that
		// view comes back, the image does not get set and a new image request is sent. However this means the image
		// will take slightly longer to set when scrolling quickly as it will need to fetch after setTag() is called
		// on view
		final String asin = a_productInfo.getAsin();
		// The tag must be set before the load starts, because the callback compares against it to
		// detect a row that was reused meanwhile.
		imageView.setTag(asin);

		Bitmap bitmap = a_productInfo.getThumbnail();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.loadImage(a_productInfo.getImageUrl(), new ImageLoader.ImageLoaderListener() {
				@Override
				public void imageLoaded(Bitmap a_bitmap, int a_flags) {
					// If the row now shows another asin, the bitmap is dropped and not cached on
					// the product, so a later bind fetches it again.
					if (asin.equals(imageView.getTag())) {
						// Set the thumbanil for this item so we can just do an easy setImageBitmap if we needed it again
						a_productInfo.setThumbnail(a_bitmap);
						imageView.setImageBitmap(a_bitmap);
					}
				}
			}, false, true, 0, a_imageDimen);
		}

		return viewToUse;
	}

	@Override
	public final View getView(int a_position, View a_convertView, ViewGroup a_parent) {
		// Final so every subclass binds rows through the static overload, which other lists can
		// also call with their own image size.
		return getView(a_convertView, a_parent, getItem(a_position), mImageDimension);
	}

	private static class ViewHolder {
		ImageView thumbnail;
		TextView binding;
		TextView title;
		Stars stars;
		TextView price;
	}
}
