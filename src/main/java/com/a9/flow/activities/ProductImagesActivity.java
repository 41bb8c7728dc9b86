/*
 * Fetches a product's image list by the ASIN from the intent, then shows up to five images both in
 * a swipeable pager and in a strip of tappable thumbnails. The request goes out in startLoad, and
 * the result arrives in onCompleted or onError because the activity is its own subscriber. Each
 * image then loads on its own. Its callback fills the thumbnail and also the shared adapter, so
 * pages created later show the bitmap, and it fills any page already on screen, found by its
 * position tag.
 */
package com.a9.flow.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.MenuUtil;
import com.a9.pisa.PISAManager;
import com.a9.pisa.images.PISAImagesRequest;
import com.a9.pisa.images.PISAImagesResponse;
import com.a9.pisa.subscriber.PISAResultSubscriber;
import com.a9.pisa.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Display the product's alternative images in a sliding pager view.
 */

public class ProductImagesActivity extends FlowAsyncLoadActivity implements PISAResultSubscriber<PISAImagesResponse> {

    private final static String TAG = ProductImagesActivity.class.getSimpleName();
    /**
     * Caps how many images get thumbnails, pager pages and load requests.
     */
    private static final int MAX_PRODUCT_IMAGES = 5;

    /**
     * The longer screen side in pixels, handed to the image loader as the size limit.
     */
    private int mMaxDimension;

    @Override
    protected void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);
        setContentView(R.layout.activity_product_images);

        startLoad();
    }

    @Override
    protected void startLoad() {
        super.startLoad();

        String asin = getIntent().getStringExtra(getString(R.string.extraAsin));
        // With no ASIN extra this sends the user home, though the request below is still built.
        MenuUtil.goHomeIfExtraIsNull(this, asin);

        // The longer screen side is passed to the loader as its size limit. The screen's size is
        // known before the window is laid out, which it is not yet when onCreate calls this.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a 1080x1920 screen this gives 1920.
        mMaxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);

        // The activity passes itself as subscriber, so the response arrives in onCompleted or
        // onError below.
        PISAManager.getInstance(this).sendImagesRequest(this, new PISAImagesRequest(asin));
    }

    @Override
    public void onError(Exception a_ex) {
        FlowLog.e(TAG, a_ex.toString());
        handleError();
    }

    @Override
    public void onCompleted(PISAImagesResponse a_result) {
        if (a_result.getImages() != null) {
            // Eight images give 5 slots and three give 3, and every list, view and loop below uses
            // this count.
            final int arraySize = Math.min(a_result.getImages().size(), MAX_PRODUCT_IMAGES);

            final ViewPager pager = (ViewPager) findViewById(R.id.product_images_viewpager);

            final ViewGroup thumbnailsLayout = (ViewGroup) findViewById(R.id.product_image_thumbnails);

            // For the image thumbnails
            final List<ImageView> thumbnailViews = new ArrayList<>(arraySize);

            for (int i = 0; i < arraySize; i++) {
                // Each thumbnail is inflated with its parent for layout params but not attached by
                // the inflater, and then added by hand.
                ImageView imv = (ImageView) getLayoutInflater().inflate(R.layout.product_images_thumbnail, thumbnailsLayout, false);
                thumbnailViews.add(imv);
                thumbnailsLayout.addView(imv);

                // The loop index is copied into a final so that each click listener jumps the
                // pager to its own thumbnail's page.
                final int pos = i;
                imv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pager.setCurrentItem(pos);
                    }
                });
            }

            // The adapter starts with empty slots, so pages appear blank until their bitmaps
            // arrive.
            final ImagesPagerAdapter imagesAdapter = new ImagesPagerAdapter(arraySize);

            pager.setAdapter(imagesAdapter);

            for (int i = 0; i < arraySize; i++) {
                // The loop index goes along with each request, and the callback uses a_viewIndex
                // to choose the thumbnail and pager slot to fill.
                ImageLoader.getInstance().loadImage(a_result.getImages().get(i).getUrl(), new ImageLoader.ImageLoaderListener() {
                    @Override
                    public void imageLoaded(Bitmap a_bitmap, int a_viewIndex) {

                        // Show the loaded image as a thumbnail and in the view pager
                        thumbnailViews.get(a_viewIndex).setImageBitmap(a_bitmap);
                        thumbnailViews.get(a_viewIndex).invalidate();
                        imagesAdapter.setImage(a_viewIndex, a_bitmap);
                        // Pages the pager has already built are found by the position tag set in
                        // instantiateItem, because storing the bitmap in the adapter only affects
                        // pages built later.
                        ImageView imv = (ImageView) pager.findViewWithTag(a_viewIndex);
                        if (imv != null) {
                            imv.setImageBitmap(a_bitmap);
                            imv.invalidate();
                        }

                    }
                }, false, false, i, mMaxDimension);
            }
        } else {
            handleError();
        }

        // Progress stops after both a good response and the error path.
        stopProgress();
    }

    /**
     * A pager adapter with one ImageView page per slot, which reads bitmaps from a list that fills
     * in as loads finish.
     */
    private class ImagesPagerAdapter extends PagerAdapter {

        public ImagesPagerAdapter(int a_arraySize) {
            // The list is pre-filled with nulls so setImage can set any index and getCount equals
            // the slot count from the start.
            List<Bitmap> imageBitmaps = new ArrayList<>(a_arraySize);
            for (int i = 0; i < a_arraySize; i++) {
                imageBitmaps.add(null);
            }

            mImagesBitmaps = imageBitmaps;
        }

        @Override
        public int getCount() {
            return mImagesBitmaps.size();
        }

        @Override
        public boolean isViewFromObject(View a_view, Object a_object) {
            // Each page object is the ImageView itself, so matching views to objects is by
            // identity.
            return a_view == a_object;
        }

        @Override
        public Object instantiateItem(ViewGroup a_collection, int a_position) {
            ImageView imv = (ImageView) getLayoutInflater().inflate(R.layout.details_product_image_container, a_collection, false);
            imv.setImageBitmap(mImagesBitmaps.get(a_position));
            // The tag is the page position, which the load callback uses to find a page already on
            // screen.
            imv.setTag(a_position);
            a_collection.addView(imv);
            return imv;
        }

        @Override
        public void destroyItem(ViewGroup a_container, int a_position, Object a_object) {
            a_container.removeView((View) a_object);
        }

        private List<Bitmap> mImagesBitmaps;

        public void setImage(int taskIndex, Bitmap aBitmap) {
            mImagesBitmaps.set(taskIndex, aBitmap);
        }
    }
}
