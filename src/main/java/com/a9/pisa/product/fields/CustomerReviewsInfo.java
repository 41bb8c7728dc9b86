/*
 * Carries a product's customer reviews with a rating summary: a total count, one count per star
 * level from one to five, and an average rating. It is a PISAResponse subtype.
 * Product.setCustomerReviewInfo stores one and marks the REVIEWS field fetched.
 */
package com.a9.pisa.product.fields;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.extras.CustomerReview;

import java.util.List;

public class CustomerReviewsInfo extends PISAResponse {
    /**
     * Unlike the other fields, this list has package access, so classes in the fields package can
     * read or replace it without the setter; it stays null until set.
     */
    List<CustomerReview> reviews;
    private int totalReviewCount;
    /**
     * The total and each star count are set on their own. Nothing here makes the five counts add
     * up to totalReviewCount, and every count defaults to 0 until set.
     */
    private int oneStarReviewCount;
    private int twoStarReviewCount;
    private int threeStarReviewCount;
    private int fourStarReviewCount;
    private int fiveStarReviewCount;
    private float averageOverallRating;
    public List<CustomerReview> getReviews(){
        return reviews;
    }
    public void setReviews(List<CustomerReview> a_reviews) {
        reviews=a_reviews;
    }
    public int getTotalReviewCount() {
        return totalReviewCount;
    }
    public void setTotalReviewCount(int totalReviewCount) {
        this.totalReviewCount = totalReviewCount;
    }
    public int getOneStarReviewCount() {
        return oneStarReviewCount;
    }
    public void setOneStarReviewCount(int oneStarReviewCount) {
        this.oneStarReviewCount = oneStarReviewCount;
    }
    public int getTwoStarReviewCount() {
        return twoStarReviewCount;
    }
    public void setTwoStarReviewCount(int twoStarReviewCount) {
        this.twoStarReviewCount = twoStarReviewCount;
    }
    public int getThreeStarReviewCount() {
        return threeStarReviewCount;
    }
    public void setThreeStarReviewCount(int threeStarReviewCount) {
        this.threeStarReviewCount = threeStarReviewCount;
    }
    public int getFourStarReviewCount() {
        return fourStarReviewCount;
    }
    public void setFourStarReviewCount(int fourStarReviewCount) {
        this.fourStarReviewCount = fourStarReviewCount;
    }
    public int getFiveStarReviewCount() {
        return fiveStarReviewCount;
    }
    public void setFiveStarReviewCount(int fiveStarReviewCount) {
        this.fiveStarReviewCount = fiveStarReviewCount;
    }
    public float getAverageOverallRating() {
        return averageOverallRating;
    }
    public void setAverageOverallRating(float averageOverallRating) {
        this.averageOverallRating = averageOverallRating;
    }
}
