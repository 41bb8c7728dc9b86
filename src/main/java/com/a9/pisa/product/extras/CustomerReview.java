/*
 * Holds one review, with getters only. overallRating is a primitive float, so a review whose
 * rating was never set reads 0 rather than null.
 */
package com.a9.pisa.product.extras;

import java.util.Date;

/**
 * One customer review. The text is HTML.
 */
public class CustomerReview {
    private String title;
    private String text;
    private float overallRating;
    private Date submissionDate;
    private String authorName;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public float getOverallRating() {
        return overallRating;
    }

    public Date getSubmissionDate() {
        return submissionDate;
    }

    public String getAuthorName() {
        return authorName;
    }
}
