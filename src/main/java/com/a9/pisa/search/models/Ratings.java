/*
 * Holds a total review count and one count per star level, each set on its own. Nothing checks
 * that the five star counts add up to the total or that any count is non-negative.
 */
package com.a9.pisa.search.models;

/**
 * Ratings for a Review
 *
 */
public class Ratings {
	/**
	 * All six counts default to zero until set, so an untouched instance reads as having no
	 * reviews.
	 */
	private int totalReviewCount;
    private int oneStarReviewCount;
    private int twoStarReviewCount;
    private int threeStarReviewCount;
    private int fourStarReviewCount;
    private int fiveStarReviewCount;
    
    public int getTotalReviewCount() {
		return totalReviewCount;
	}
	public void setTotalReviewCount(int totalReviewCount) {
		this.totalReviewCount = totalReviewCount;
	}
    public int getOneStarReviewCount() {
		return oneStarReviewCount;
	}
	public void setOneStarReviewCount(int count) {
		this.oneStarReviewCount = count;
	}
	public int getTwoStarReviewCount() {
		return twoStarReviewCount;
	}
	public void setTwoStarReviewCount(int count) {
		this.twoStarReviewCount = count;
	}
	public int getThreeStarReviewCount() {
		return threeStarReviewCount;
	}
	public void setThreeStarReviewCount(int count) {
		this.threeStarReviewCount = count;
	}
	public int getFourStarReviewCount() {
		return fourStarReviewCount;
	}
	public void setFourStarReviewCount(int count) {
		this.fourStarReviewCount = count;
	}
	public int getFiveStarReviewCount() {
		return fiveStarReviewCount;
	}
	public void setFiveStarReviewCount(int count) {
		this.fiveStarReviewCount = count;
	}
}
