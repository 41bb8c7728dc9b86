/*
 * Uses start, startController, waitFor and m_server from StubServerActivityTest to open each
 * product screen and check the text, ratings, lists and images it shows. Most checks poll with
 * waitFor, because the data arrives after start returns and fills the views later. Intent helpers
 * key their extras by string resources, so the key a screen reads must be the same resource. The
 * network-error test points PISAManager at a closed port and empties the static ProductCache
 * first. It then points back at the stub server and replays the lifecycle to show the load running
 * again.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.product.FlowProductLookupListener;
import com.a9.flow.product.Stars;
import com.a9.flow.util.ScanType;
import com.a9.pisa.PISAManager;
import com.a9.pisa.cache.ProductCache;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.util.ImageLoader;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The product screens (alternates, description, reviews, one review, images), each started with
 * the intent its extras describe and filled from the stub catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductScreensTest extends StubServerActivityTest {

    /**
     * Builds an intent for a_activity with one string extra, keyed by the string resource a_key
     * and holding a_asin.
     */
    private static Intent intent(Class<?> a_activity, int a_key, String a_asin) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, a_activity).putExtra(context.getString(a_key), a_asin);
    }

    /** As a product popup's alternates box sends it. */
    private static Intent alternatesIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, AlternatesActivity.class);
        // Two ASINs are listed, so the alternates list below is expected to show exactly two rows.
        intent.putExtra(context.getString(R.string.extraQueryId), "stub-1");
        intent.putStringArrayListExtra(context.getString(R.string.extraAsinsList),
                new ArrayList<String>(Arrays.asList("B0STUB0002", "B0STUB0005")));
        return intent;
    }

    /**
     * Throws ClassCastException if a_id is not a TextView, and NullPointerException if it is not
     * in a_parent's tree.
     */
    private static String text(View a_parent, int a_id) {
        return ((TextView) a_parent.findViewById(a_id)).getText().toString();
    }

    @Test
    public void brandDetailsOpenedFirstInAFreshAppShowsItsLoadingDialog() {
        // As the brand popup sends it, with no spinner shown before it in this app.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandDetailsActivity.class);
        // The brand screen's extras are keyed by BrandDetailsActivity's own constants, not by
        // string resources like the other screens.
        intent.putExtra(BrandDetailsActivity.INTENT_EXTRA_BRAND_STRING, "Nordwind");
        intent.putExtra(BrandDetailsActivity.INTENT_EXTRA_BRAND_FILTER, "Nordwind");
        BrandDetailsActivity activity = start(BrandDetailsActivity.class, intent);

        // The cast needs the newest alert dialog to be the ProgressDialog. Any dialog shown after
        // it and before this line would make the cast throw.
        ProgressDialog loading = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.loading), shadowOf(loading).getMessage().toString());
        // android.R.id.progress is the spinner view in the ProgressDialog's layout, so a non-null
        // result means the spinner was built.
        assertNotNull(loading.findViewById(android.R.id.progress));
    }

    @Test
    public void alternatesListTheProductsAndOpenTheTappedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The scan that led to the alternates set the ref marker the product page link carries.
        RefMarker.logRefMarkerByScanType(ScanType.IMAGE_SEARCH);
        AlternatesActivity activity = start(AlternatesActivity.class, alternatesIntent());

        waitFor(() -> activity.findViewById(R.id.alternate_list) != null
                && ((ListView) activity.findViewById(R.id.alternate_list)).getChildCount() == 2);
        ListView list = (ListView) activity.findViewById(R.id.alternate_list);
        View second = list.getChildAt(1);
        assertEquals("Calla Pour-Over Coffee Maker", text(second, R.id.alternate_title));
        assertEquals("Kitchen", text(second, R.id.alternate_short));
        assertEquals("$28.00", text(second, R.id.alternate_price));
        // The rating is a float, so it is compared with a tolerance of 0.01.
        assertEquals(3f, ((Stars) second.findViewById(R.id.alternate_rating)).getRating(), 0.01f);
        // The image arrives later than the text, so it gets a wait of its own.
        waitFor(() -> ((ImageView) second.findViewById(R.id.alternate_image)).getDrawable() != null);

        // Position 1 and id 1 refer to the second row, the one read above.
        list.performItemClick(second, 1, 1);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The tapped row's product page URL carries B0STUB0005, the second of the two ASINs in the
        // intent.
        assertTrue(web.getStringExtra(context.getString(R.string.extraUrl)).contains("B0STUB0005"));
    }

    @Test
    public void networkErrorCheckConnectivityOpensSettingsAndRetriesOnReturn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int closedPort;
        // Binding port 0 gets a free port from the system. The socket is closed when the try ends,
        // so the port then has no listener and connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Every request made while this URL is set goes to the port with no listener and fails.
        PISAManager.setFrontendURL("http://127.0.0.1:" + closedPort);
        // The product cache is static: emptied, so the first load goes to the server.
        ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ProductCache.class, "s_cache"), "m_cache")).clear();
        // startController keeps the ActivityController so that the lifecycle can be driven again
        // further down.
        ActivityController<AlternatesActivity> controller = startController(AlternatesActivity.class, alternatesIntent());
        AlternatesActivity activity = controller.get();

        // The error dialog, not the loading one shown before it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_title) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.networkError),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // item1 is the error dialog's choice that starts the system settings screen, as the next
        // assert shows.
        dialog.findViewById(R.id.item1).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The error path has to leave the activity running so that the lifecycle replay below can
        // load it again.
        assertFalse(activity.isFinishing());

        // Back from Settings with the server reachable: the load runs again.
        PISAManager.setFrontendURL(m_server.baseUrl());
        // This is the sequence of callbacks an activity gets when the user leaves it for Settings
        // and then returns.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> activity.findViewById(R.id.alternate_list) != null
                && ((ListView) activity.findViewById(R.id.alternate_list)).getChildCount() == 2);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void descriptionShowsParagraphsAndDetailRows() throws Exception {
        DescriptionActivity activity = start(DescriptionActivity.class, intent(DescriptionActivity.class, R.string.extraAsin, "B0STUB0004"));

        // Waits until description_title is in the view tree before its text and the two lists are
        // read.
        waitFor(() -> activity.findViewById(R.id.description_title) != null);
        assertEquals("Simple Suppers: A Calla Cookbook", text(activity.getWindow().getDecorView(), R.id.description_title));
        assertEquals("Mia Calla (Hardcover)", text(activity.getWindow().getDecorView(), R.id.description_byline));
        ViewGroup paragraphs = (ViewGroup) activity.findViewById(R.id.description_list);
        assertEquals("Product Description", text(paragraphs.getChildAt(0), R.id.description_item_title));
        assertEquals("Fifty suppers from the pantry.", text(paragraphs.getChildAt(0), R.id.description_item_text));
        ViewGroup details = (ViewGroup) activity.findViewById(R.id.description_details_list);
        assertEquals("Release Date: 2014-10-01", text(details.getChildAt(0), R.id.description_detail_text));
        // Detail rows 0 and 2 are checked, and the row between them is not asserted.
        assertEquals("Publisher: Stub House", text(details.getChildAt(2), R.id.description_detail_text));
    }

    @Test
    public void reviewsShowTheSummaryAndOpenTheTappedReview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReviewsActivity activity = start(ReviewsActivity.class, intent(ReviewsActivity.class, R.string.extraAsin, "B0STUB0001"));

        waitFor(() -> activity.findViewById(R.id.reviews_list) != null
                && ((ListView) activity.findViewById(R.id.reviews_list)).getAdapter().getCount() == 3);
        ListView list = (ListView) activity.findViewById(R.id.reviews_list);
        View header = list.getChildAt(0);
        assertEquals(4f, ((Stars) header.findViewById(R.id.reviews_rating)).getRating(), 0.01f);
        // The star counts add up to the review count: one five-star plus one three-star makes 2,
        // and (5 + 3) / 2 gives the 4-star rating above.
        assertEquals("(2)", text(header, R.id.reviews_count));
        assertEquals("(1)", text(header, R.id.five_star_count));
        assertEquals("(1)", text(header, R.id.three_star_count));
        assertEquals("(0)", text(header, R.id.one_star_count));
        // Newest first.
        assertEquals("Tight fit", text(list.getAdapter().getView(1, null, list), R.id.reviews_row_title));
        assertEquals("Clear sound", text(list.getAdapter().getView(2, null, list), R.id.reviews_row_title));

        // Tapping list position 2 sends extraIndex 1, because the header takes position 0 and the
        // review index is the position minus one.
        list.performItemClick(null, 2, 0);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("B0STUB0001", review.getStringExtra(context.getString(R.string.extraAsin)));
        assertEquals(1, review.getIntExtra(context.getString(R.string.extraIndex), -1));
    }

    @Test
    public void histogramBarsShareTheWidthByStarCount() throws Exception {
        // full is the histogram's full width in pixels.
        int full = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.reviews_histogram_width);
        // B0STUB0003: one review each of 5, 4 and 1 stars.
        ReviewsActivity activity = start(ReviewsActivity.class, intent(ReviewsActivity.class, R.string.extraAsin, "B0STUB0003"));
        waitFor(() -> activity.findViewById(R.id.five_star_hist_fg) != null);
        // Each bar's width is its share of the reviews times full. With 3 reviews and one each at
        // 5, 4 and 1 stars, those bars are full / 3 wide and the others 0.
        assertEquals(full / 3, activity.findViewById(R.id.five_star_hist_fg).getLayoutParams().width);
        assertEquals(full / 3, activity.findViewById(R.id.four_star_hist_fg).getLayoutParams().width);
        assertEquals(0, activity.findViewById(R.id.three_star_hist_fg).getLayoutParams().width);
        assertEquals(0, activity.findViewById(R.id.two_star_hist_fg).getLayoutParams().width);
        assertEquals(full / 3, activity.findViewById(R.id.one_star_hist_fg).getLayoutParams().width);

        // B0STUB0006 has no reviews: every bar stays empty.
        ReviewsActivity none = start(ReviewsActivity.class, intent(ReviewsActivity.class, R.string.extraAsin, "B0STUB0006"));
        waitFor(() -> none.findViewById(R.id.five_star_hist_fg) != null);
        // With no reviews, the count text stays empty rather than showing "(0)", and the bars stay
        // 0 wide.
        assertEquals("", ((TextView) none.findViewById(R.id.reviews_count)).getText().toString());
        assertEquals(0, none.findViewById(R.id.five_star_hist_fg).getLayoutParams().width);
    }

    @Test
    public void reviewShowsTheReviewAtTheIndex() throws Exception {
        // It opens from the reviews of a product looked up before (a popup), held in the cache.
        boolean[] cached = new boolean[1];
        new FlowProductLookup(RuntimeEnvironment.getApplication(), "B0STUB0001", new FlowProductLookupListener() {
            public void onProductReady(Product a_product) { cached[0] = true; }
            public void onError(Exception a_error) { }
            public void onProductNotFound(FlowProductLookupListener.FlowProductNotFoundInfo a_info) { }
        }, EnumSet.of(ProductField.BASIC_PRODUCT_INFO));
        waitFor(() -> cached[0]);
        ReviewsActivity reviews = start(ReviewsActivity.class, intent(ReviewsActivity.class, R.string.extraAsin, "B0STUB0001"));
        waitFor(() -> reviews.findViewById(R.id.reviews_list) != null);
        Intent intent = intent(ReviewActivity.class, R.string.extraAsin, "B0STUB0001");
        // Index 1 is the second review in newest-first order, the "Clear sound" row in the reviews
        // test above.
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.extraIndex), 1);
        ReviewActivity activity = start(ReviewActivity.class, intent);

        waitFor(() -> activity.findViewById(R.id.review_text) != null);
        View page = activity.getWindow().getDecorView();
        assertEquals("Nordwind Studio Headphones, Black", text(page, R.id.review_product_title));
        assertEquals("Nordwind (Electronics)", text(page, R.id.review_byline));
        assertEquals("Clear sound", text(page, R.id.review_review_title));
        // trim removes any whitespace around the review body before the comparison.
        assertEquals("Clear sound and a long cable.", text(page, R.id.review_text).trim());
        // The reviewer line holds more than the name, so only containment is checked.
        assertTrue(text(page, R.id.review_reviewer).contains("Ann"));
        assertEquals(5f, ((Stars) activity.findViewById(R.id.review_stars)).getRating(), 0.01f);
    }

    @Test
    public void productImagesFillThePagerAndThumbnails() throws Exception {
        ProductImagesActivity activity = start(ProductImagesActivity.class, intent(ProductImagesActivity.class, R.string.extraAsin, "B0STUB0003"));

        ViewGroup thumbnails = (ViewGroup) activity.findViewById(R.id.product_image_thumbnails);
        // B0STUB0003 has three images, so there are three thumbnails, and the pager's adapter must
        // count the same.
        waitFor(() -> thumbnails.getChildCount() == 3);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.product_images_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = (ImageView) thumbnails.getChildAt(i);
            // Each thumbnail loads its image separately, so each one is waited for.
            waitFor(() -> thumbnail.getDrawable() != null);
        }
        thumbnails.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        // findViewWithTag(0) finds the page view tagged with the Integer 0, which is the first
        // image.
        assertNotNull(((ImageView) pager.findViewWithTag(0)).getDrawable());
        // Each image was asked for at the screen's longer side: the cache serves that size.
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertNotNull(ImageLoader.getInstance().loadImage(m_server.imageUrl("B0STUB0003-1.jpg"), null, true, false, 0,
                Math.max(screen.widthPixels, screen.heightPixels)));
    }
}
