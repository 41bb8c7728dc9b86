/*
 * Shows a single customer review of a product, chosen by an index extra from that product's review
 * list. startLoad reads the ASIN extra and starts a FlowProductLookup for basic info and reviews,
 * with this activity as the listener that receives onProductReady or onError. The layout is set
 * only once the product arrives. The title and by-line are filled before the review itself is
 * checked, so they stay visible even when the index finds no review.
 */
package com.a9.flow.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.product.FlowProductLookupListener;
import com.a9.flow.product.Stars;
import com.a9.flow.util.MenuUtil;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.extras.CustomerReview;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.ProductField;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class ReviewActivity extends FlowAsyncLoadActivity implements FlowProductLookupListener {

    private static final String TAG = "ReviewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startLoad();
    }

    @Override
    protected void startLoad() {
        super.startLoad();

        Bundle extras = getIntent().getExtras();
        String asin = extras.getString(getString(R.string.extraAsin));
        MenuUtil.goHomeIfExtraIsNull(this, asin);

        // The lookup object is not kept; its result arrives only through the listener callbacks.
        new FlowProductLookup(this, asin, this,
                EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.REVIEWS));
    }

    @Override
    public void onProductReady(Product productInfo) {
        stopProgress();

        setContentView(R.layout.activity_review);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt gives 0 when the extra is missing. An index at or past the list size
        // leaves theReview null.
        int index = extras.getInt(getString(R.string.extraIndex));

        BasicProductInfo basicProductInfo = productInfo.getBasicProduct();
        CustomerReview theReview = null;
        if (productInfo.getCustomerReviewsInfo() != null) {
            List<CustomerReview> reviews = productInfo.getCustomerReviewsInfo().getReviews();
            if (reviews != null && reviews.size() > index) {
                theReview = reviews.get(index);
            }
        }

        ((TextView) findViewById(R.id.review_product_title)).setText(basicProductInfo.getTitle());

        // Example: a null by-line with binding "Paperback" becomes " (Paperback)", including the
        // leading space.
        String byLine = productInfo.getBasicProduct().getByLine();
        if (byLine == null) {
            byLine = "";
        }
        String binding = basicProductInfo.getBinding();
        if (binding != null && binding.length() > 0) {
            byLine += " (" + binding + ")";
        }
        ((TextView) findViewById(R.id.review_byline)).setText(byLine);

        // By this point the title and by-line are already on screen when the missing review is
        // reported.
        if (theReview == null) {
            onError(new Exception("Review not found"));
            return;
        }

        ((Stars) findViewById(R.id.review_stars)).setRating(theReview.getOverallRating());

        ((TextView) findViewById(R.id.review_review_title)).setText(theReview.getTitle());

        TextView reviewTextView = (TextView)findViewById(R.id.review_text);
        // Review text is parsed as HTML, then Linkify turns plain web addresses in it into links.
        reviewTextView.setText(Html.fromHtml(theReview.getText()));
        Linkify.addLinks(reviewTextView, Linkify.WEB_URLS);

        Date submissionDate = theReview.getSubmissionDate();
        // Without a date, the reviewer line keeps its layout text and the author name is not shown
        // at all.
        if (submissionDate != null) {
            ((TextView) findViewById(R.id.review_reviewer)).setText(
                    getResources().getString(R.string.reviewerFormat,
                            theReview.getAuthorName(),
                            DateFormat.getDateInstance(DateFormat.SHORT).format(submissionDate)));
        }
    }

    @Override
    public void onError(Exception e) {
        FlowLog.e(TAG, "onError " + e);

        handleError();
    }

    @Override
    public void onProductNotFound(FlowProductNotFoundInfo notFoundInfo) {
        FlowLog.e(TAG, "unexpected not found");
    }
}
