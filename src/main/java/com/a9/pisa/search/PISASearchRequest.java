package com.a9.pisa.search;

import android.net.Uri;

import com.a9.pisa.PISARequest;

import java.util.List;

/**
 * Keyword search, or browse when no query is given.
 * 
 */
public class PISASearchRequest extends PISARequest {
	private String m_query;
	private int m_pageNum;
	private int m_pageSize;
	private PISASearchRefinementValue m_browseNode;
	private List<PISASearchRefinementValue> m_refinementValues;
	private boolean m_primeOnly;
	private String m_brandFilter;


	/**
	 * Search with the given query, or browse if the query is null.
	 * 
	 * @param a_query
	 *            The query to search with
	 * @param a_pageNum
	 *            The page number to search
	 * @param a_pageSize
	 *            The page size to search with
	 * @param a_browseNode
	 *            If browsing, which browsenode is this search under?
	 * @param a_refinementValues
	 *            Optional refinement terms to further restrict a search result
	 * @param a_primeOnly
	 *            Should this search return only Prime products?
	 * @param a_brandFilter
	 *            Optional brand term to restrict the search result
	 */
	public PISASearchRequest(String a_query, int a_pageNum, int a_pageSize,
			PISASearchRefinementValue a_browseNode,
			List<PISASearchRefinementValue> a_refinementValues,
			boolean a_primeOnly, String a_brandFilter) {
		m_query = a_query;
		m_pageNum = a_pageNum;
		m_pageSize = a_pageSize;
		m_browseNode = a_browseNode;
		m_refinementValues = a_refinementValues;
		m_primeOnly = a_primeOnly;
		m_brandFilter = a_brandFilter;

		// This part starts with '&' so it can follow the keywords parameter directly. For example,
		// query "tv", page 2, size 20, primeOnly true gives
		// "keywords=tv&pageNumber=2&pageSize=20&returnRefinement=true&is_prime_benefit=1".
		StringBuilder builder = new StringBuilder(String.format(
				"&pageNumber=%d", a_pageNum)).append(
				String.format("&pageSize=%d", a_pageSize)).append(
				String.format("&returnRefinement=true"));

		if (a_browseNode != null) {
			builder.append(String.format("&%s=%s",
					a_browseNode.getRefinementId(), a_browseNode.getId()));
		}

		if (a_refinementValues != null && a_refinementValues.size() > 0) {
			for (PISASearchRefinementValue val : a_refinementValues) {
				// A refinement missing either its refinement id or its id is skipped without
				// error.
				if (val.getRefinementId() != null && val.getId() != null)
					builder.append(String.format("&%s=%s",
							val.getRefinementId(), val.getId()));
			}
		}

		if (a_primeOnly) {
			builder.append("&is_prime_benefit=1");
		}

		if (a_brandFilter != null) {
			// Only the brand filter and the keywords are URL-encoded; refinement ids and values go
			// in as they are.
			builder.append(String.format("&brandtextbin=%s", Uri
					.encode(a_brandFilter.trim())));
		}

		// A null query switches the path to /browse; an empty string still searches.
		if (a_query == null) {
			setUrlPath("/browse");
			setUrlQuery(builder.toString());
		} else {
			setUrlPath("/search");
			setUrlQuery(String.format("keywords=%s", Uri.encode(a_query.trim()))
					+ builder.toString());
		}
	}


	/**
	 * @return The previous query
	 */
	public String getQuery() {
		return m_query;
	}

	public int getPageNum() {
		return m_pageNum;
	}

	/**
	 * Only the stored field changes; the URL query built in the constructor keeps the original
	 * page. Because pageNum is part of hashCode, don't change it while the request is a key in a
	 * hash-based collection.
	 */
	public void setPageNum(int pageNum) {
		m_pageNum = pageNum;
	}

	/**
	 * @return The previous page size
	 */
	public int getPageSize() {
		return m_pageSize;
	}

	/**
	 * @return The previous browse node
	 */
	public PISASearchRefinementValue getBrowseNode() {
		return m_browseNode;
	}

	/**
	 * @return The previous refinement values
	 */
	public List<PISASearchRefinementValue> getRefinementValues() {
		return m_refinementValues;
	}

	/**
	 * @return If this search was specifically restricted to only Prime products
	 */
	public boolean isPrimeOnly() {
		return m_primeOnly;
	}

	/**
	 * @return The brand term to restrict the search with
	 */
	public String getBrandFilter() {
		return m_brandFilter;
	}

	/**
	 * pageSize and brandFilter are left out here and in equals, so requests differing only in
	 * those compare equal. 1231 and 1237 are the values Boolean.hashCode uses.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((m_browseNode == null) ? 0 : m_browseNode.hashCode());
		result = prime * result + m_pageNum;
		result = prime * result + (m_primeOnly ? 1231 : 1237);
		result = prime * result + ((m_query == null) ? 0 : m_query.hashCode());
		result = prime * result
				+ ((m_refinementValues != null) ? m_refinementValues.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PISASearchRequest other = (PISASearchRequest) obj;
		if (m_browseNode == null) {
			if (other.m_browseNode != null)
				return false;
		} else if (!m_browseNode.equals(other.m_browseNode))
			return false;
		if (m_pageNum != other.m_pageNum)
			return false;
		if (m_primeOnly != other.m_primeOnly)
			return false;
		if (m_query == null) {
			if (other.m_query != null)
				return false;
		} else if (!m_query.equals(other.m_query))
			return false;
		// List equality is order-sensitive and compares refinement values by id only.
		if (m_refinementValues == null) {
			if (other.m_refinementValues != null)
				return false;
		} else if (!m_refinementValues.equals(other.m_refinementValues))
			return false;
		return true;
	}
}
