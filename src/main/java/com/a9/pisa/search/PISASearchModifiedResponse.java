package com.a9.pisa.search;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.fields.BasicProductInfo;

import java.util.List;

/**
 * The response to a modified keyword enabled search
 * 
 * 
 */
public class PISASearchModifiedResponse extends PISAResponse {
	
	/**
	 * One result set for an alternate keyword, with its own count and flag.
	 */
	public static class AlternateResult{
		private String keyword;
		private List<BasicProductInfo> result;
		private boolean isModifiedKeywordEnabled;
		private int totalCount;
		/**
		 * @return the keyword
		 */
		public String getKeyword() {
			return keyword;
		}
		/**
		 * @param a_keyword the keyword to set
		 */
		public void setKeyword(String a_keyword) {
			this.keyword = a_keyword;
		}
		/**
		 * @return the results
		 */
		public List<BasicProductInfo> getResult() {
			return result;
		}
		/**
		 * @param a_results the results to set
		 */
		public void setResult(List<BasicProductInfo> a_results) {
			this.result = a_results;
		}
		/**
		 * @return the isModifiedKeywordEnabled
		 */
		public boolean isModifiedKeywordEnabled() {
			return isModifiedKeywordEnabled;
		}
		/**
		 * @param a_isFKMREnabled the isModifiedKeywordEnabled to set
		 */
		public void setModifiedKeywordEnabled(boolean a_isFKMREnabled) {
			this.isModifiedKeywordEnabled = a_isFKMREnabled;
		}
		
		public int getTotalCount() {
			return totalCount;
		}
		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}
		
	}

	/**
	 * Unlike the lists in the barcode response, this one is null until the setter is called.
	 */
	private List<AlternateResult> modifiedKeywordSearchResult;
	

	/**
	 * @return The alternate search results that were returned
	 */
	public List<AlternateResult> getModifiedKeywordSearchResult() {
		return modifiedKeywordSearchResult;
	}

	/**
	 * @param a_modifiedKeywordSearchResult The results to set
	 */
	public void setModifiedKeywordSearchResult(List<AlternateResult> a_modifiedKeywordSearchResult) {
		this.modifiedKeywordSearchResult = a_modifiedKeywordSearchResult;
	}

}
