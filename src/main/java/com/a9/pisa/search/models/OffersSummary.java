/*
 * Holds offer price bounds as strings and an offer count. getHighestPrice and getLowestPrice read
 * the maxPrice and minPrice fields, and the count stays zero until set.
 */
package com.a9.pisa.search.models;

public class OffersSummary {
	private String maxPrice;
	private String minPrice;
	private int offerCount;
	
	public String getHighestPrice() {
		return maxPrice;
	}
	
	public void setHighestPrice(String highestPrice) {
		this.maxPrice = highestPrice;
	}
	
	public String getLowestPrice() {
		return minPrice;
	}
	
	public void setLowestPrice(String lowestPrice) {
		this.minPrice = lowestPrice;
	}
	
	public int getCount() {
		return offerCount;
	}
	
	public void setCount(int count) {
		this.offerCount = count;
	}
}
