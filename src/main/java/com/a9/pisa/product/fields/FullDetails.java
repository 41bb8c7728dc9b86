/*
 * Holds a product's full details: two lists of key/value pairs, bullet points, and an HTML
 * description that is returned as plain text. Product.setFullDetails stores one and marks
 * FULL_DETAILS fetched.
 */
package com.a9.pisa.product.fields;

import android.text.Html;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FullDetails {

	private List<Pair<String, String>> desc;
	private List<String> bulletPointList;
    private String description;

    /**
     * Only this list starts as an empty ArrayList, so its getter returns non-null until
     * setDetailsList passes another list or null; desc and bulletPointList start null.
     */
    private List<Pair<String, String>> detailsList = new ArrayList<Pair<String, String>>();

	public List<Pair<String, String>> getDesc() {
		return desc;
	}
	public void setDesc(final List<Pair<String, String>> desc) {
		this.desc = desc;
	}
	public List<String> getBulletPointList() {
		return bulletPointList;
	}
	public void setBulletPointList(final List<String> bulletPointList) {
		this.bulletPointList = bulletPointList;
	}
	public String getDescription() {
        // The raw HTML is kept and re-parsed on every call, and plain text is returned; null
        // while no description is set.
        return description == null ? null : Html.fromHtml(description).toString();
	}
	public void setDescription(final String description) {
		this.description = description;
	}
    public List<Pair<String, String>> getDetailsList() {
        return detailsList;
    }
    public void setDetailsList(final List<Pair<String, String>> detailsList) {
        this.detailsList = detailsList;
    }


}
