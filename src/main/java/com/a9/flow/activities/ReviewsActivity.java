/*
 * Lists a product's customer reviews under a header showing the average rating, the total count
 * and a per-star histogram; tapping a review opens ReviewActivity for it. startLoad requests only
 * the reviews field for the ASIN extra. onProductReady builds the header and hands the review list
 * to an ArrayAdapter that fills each row through a view holder cached on the row. Because the
 * header takes list position 0, review positions are shifted by one, and onItemClick removes that
 * shift before passing the index on.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.product.FlowProductLookupListener;
import com.a9.flow.product.Stars;
import com.a9.flow.util.MenuUtil;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.extras.CustomerReview;
import com.a9.pisa.product.fields.CustomerReviewsInfo;
import com.a9.pisa.product.fields.ProductField;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class ReviewsActivity extends FlowAsyncLoadActivity implements FlowProductLookupListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ReviewsActivity";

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

        // The lookup object is not kept; results come back through onProductReady, onError or
        // onProductNotFound.
        new FlowProductLookup(this, asin, this,
                EnumSet.of(ProductField.REVIEWS));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) {

        // Log click in metrics
        MManager.incrementCount("ClickCountProductReview");

        Intent seeReview = new Intent(this, ReviewActivity.class);

        Bundle extras = getIntent().getExtras();
        seeReview.putExtra(getString(R.string.extraAsin), extras.getString(getString(R.string.extraAsin)));
        // ReviewActivity uses this value as an index into the same review list, so header count
        // and list order must match here and there.
        seeReview.putExtra(getString(R.string.extraIndex), position-1); // because position 0 is the header

        startActivity(seeReview);
    }

    @Override
    public void onProductReady(Product productInfo) {
        stopProgress();

        // The layout is set before the null check, so the reviews layout is already in place when
        // an error is reported.
        setContentView(R.layout.activity_reviews);

        if (productInfo == null || productInfo.getCustomerReviewsInfo() == null) {
            onError(new Exception("Null product or customer reviews"));
            return;
        }

        ListView reviewsList = (ListView)findViewById(R.id.reviews_list);
        CustomerReviewsInfo reviewsInfo = productInfo.getCustomerReviewsInfo();

        ViewGroup headerInfo = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.reviews_header, reviewsList, false);
        ((Stars) headerInfo.findViewById(R.id.reviews_rating)).setRating(reviewsInfo.getAverageOverallRating());

        // Example: 0 reviews shows an empty string, 12 shows "(12)".
        int reviewsCount = reviewsInfo.getTotalReviewCount();
        ((TextView) headerInfo.findViewById(R.id.reviews_count)).setText(
                reviewsCount > 0 ? ("(" + reviewsCount + ")") : "");

        int fiveStarCount = reviewsInfo.getFiveStarReviewCount();
        int fourStarCount = reviewsInfo.getFourStarReviewCount();
        int threeStarCount = reviewsInfo.getThreeStarReviewCount();
        int twoStarCount = reviewsInfo.getTwoStarReviewCount();
        int oneStarCount = reviewsInfo.getOneStarReviewCount();

        // The histogram total is the sum of the five star counts, not getTotalReviewCount, so the
        // bars are shares of the histogram's own total.
        int totalStarsCount = fiveStarCount + fourStarCount + threeStarCount + twoStarCount + oneStarCount;
        if (totalStarsCount == 0)
            totalStarsCount = 1;    // To deal with a divide by 0 below

        ((TextView) headerInfo.findViewById(R.id.five_star_count)).setText("(" + fiveStarCount + ")");
        ((TextView) headerInfo.findViewById(R.id.four_star_count)).setText("(" + fourStarCount + ")");
        ((TextView) headerInfo.findViewById(R.id.three_star_count)).setText("(" + threeStarCount + ")");
        ((TextView) headerInfo.findViewById(R.id.two_star_count)).setText("(" + twoStarCount + ")");
        ((TextView) headerInfo.findViewById(R.id.one_star_count)).setText("(" + oneStarCount + ")");

        int maxHistogramWidth = getResources().getDimensionPixelSize(R.dimen.reviews_histogram_width);

        View histFgView = headerInfo.findViewById(R.id.five_star_hist_fg);
        ViewGroup.LayoutParams layoutParams = histFgView.getLayoutParams();
        // Multiplying before dividing keeps integer precision. Example: a 200 px width with 3 of 4
        // reviews at five stars gives 200*3/4 = 150 px. When every count is 0, the total becomes 1
        // and every bar is 0 px.
        layoutParams.width = maxHistogramWidth * fiveStarCount / totalStarsCount;
        histFgView.setLayoutParams(layoutParams);

        histFgView = headerInfo.findViewById(R.id.four_star_hist_fg);
        layoutParams = histFgView.getLayoutParams();
        layoutParams.width = maxHistogramWidth * fourStarCount / totalStarsCount;
        histFgView.setLayoutParams(layoutParams);

        histFgView = headerInfo.findViewById(R.id.three_star_hist_fg);
        layoutParams = histFgView.getLayoutParams();
        layoutParams.width = maxHistogramWidth * threeStarCount / totalStarsCount;
        histFgView.setLayoutParams(layoutParams);

        histFgView = headerInfo.findViewById(R.id.two_star_hist_fg);
        layoutParams = histFgView.getLayoutParams();
        layoutParams.width = maxHistogramWidth * twoStarCount / totalStarsCount;
        histFgView.setLayoutParams(layoutParams);

        histFgView = headerInfo.findViewById(R.id.one_star_hist_fg);
        layoutParams = histFgView.getLayoutParams();
        layoutParams.width = maxHistogramWidth * oneStarCount / totalStarsCount;
        histFgView.setLayoutParams(layoutParams);

        // A non-selectable header means clicks come only from review rows, at positions 1 and up,
        // so position-1 never goes below 0.
        reviewsList.addHeaderView(headerInfo, null, false);

        reviewsList.setOnItemClickListener(this);

        // The adapter keeps a reference to this list rather than a copy, and renders rows from it
        // in order.
        ReviewsAdapter reviewsAdapter = new ReviewsAdapter(productInfo.getCustomerReviewsInfo().getReviews());
        reviewsList.setAdapter(reviewsAdapter);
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

    /**
     * Holds the list both in ArrayAdapter and in its own field; getView reads the field, so both
     * must stay the same list.
     */
    private class ReviewsAdapter extends ArrayAdapter<CustomerReview> {
        private List<CustomerReview> reviews;

        ReviewsAdapter(List<CustomerReview> items) {
            super(ReviewsActivity.this, R.layout.reviews_row, items);

            reviews = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the holder cached in the tag means each row's child
            // views are looked up only once.
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.reviews_row, parent, false);
            }

            ReviewsHolder holder = (ReviewsHolder)row.getTag();
            if (holder == null) {
                holder = new ReviewsHolder(row);
                row.setTag(holder);
            }

            // Positions here start at 0 for the first review; ListView handles the header offset
            // before calling the adapter.
            CustomerReview review = reviews.get(position);

            holder.m_stars.setRating(review.getOverallRating());
            holder.m_title.setText(review.getTitle());

            // Unlike the single-review screen, row text is parsed as HTML but no links are added.
            holder.m_text.setText(Html.fromHtml(review.getText()));

            Date submissionDate = review.getSubmissionDate();
            if (submissionDate != null) {
                holder.m_reviewer.setText(
                        getResources().getString(R.string.reviewerFormat, review.getAuthorName(),
                                DateFormat.getDateInstance(DateFormat.SHORT).format(submissionDate)));
            } else {
                // With no date, the reviewer line keeps its layout default, empty, not a recycled
                // row's.
                holder.m_reviewer.setText("");
            }

            return row;
        }
    }

    /**
     * Caches one row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ReviewsHolder {
        Stars m_stars;
        TextView m_title;
        TextView m_text;
        TextView m_reviewer;

        ReviewsHolder(View v) {
            m_stars = (Stars)v.findViewById(R.id.reviews_row_stars);
            m_title = (TextView)v.findViewById(R.id.reviews_row_title);
            m_text = (TextView)v.findViewById(R.id.reviews_row_text);
            m_reviewer = (TextView)v.findViewById(R.id.reviews_row_reviewer);
        }
    }
}
