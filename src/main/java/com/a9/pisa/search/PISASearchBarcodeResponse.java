package com.a9.pisa.search;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.SCProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The response to a barcode search.
 * 
 */
public class PISASearchBarcodeResponse extends PISAResponse {
	/**
	 * The result lists start empty rather than null, but the setters accept whatever is passed,
	 * null included.
	 */
	private String qid;
	private String ref;
	private int totalCount;
	private List<BasicProductInfo> result = new ArrayList<BasicProductInfo>();
	private List<SCProductInfo> scSearchResult = new ArrayList<SCProductInfo>();
	private List<BasicProductInfo> freshSearchResult = new ArrayList<BasicProductInfo>();

	/**
	 * @return The search results that were returned
	 */
	public List<BasicProductInfo> getResult() {
		return result;
	}

	/**
	 * @param result
	 *            The results to set
	 */
	public void setResult(List<BasicProductInfo> result) {
		this.result = result;
	}

	public List<SCProductInfo> getScSearchResult() {
		return scSearchResult;
	}

	public void setScSearchResult(List<SCProductInfo> scResult) {
		this.scSearchResult = scResult;
	}

	public List<BasicProductInfo> getFreshSearchResult() {
		return freshSearchResult;
	}

	public void setFreshSearchResult(List<BasicProductInfo> freshSearchResult) {
		this.freshSearchResult = freshSearchResult;
	}

	/**
	 * @return The total number of results
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param totalCount
	 *            The total number of results
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * @return The ref of this search
	 */
	public String getRef() {
		return ref;
	}

	/**
	 * @param ref
	 *            The ref to set
	 */
	public void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 * @return The query id of this search
	 */
	public String getQid() {
		return qid;
	}

	/**
	 * @param qid
	 *            The qid to set
	 */
	public void setQid(String qid) {
		this.qid = qid;
	}
}
