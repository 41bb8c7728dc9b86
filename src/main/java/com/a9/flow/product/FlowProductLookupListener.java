package com.a9.flow.product;

import com.a9.pisa.product.Product;

public interface FlowProductLookupListener {
	
	/**
	 * Tells which kind of identifier the unfulfilled lookup used.
	 */
	public enum RequestType {BARCODE, ASIN}
	
	/**
	 * Plain holder. All fields start null and are filled only through the setters.
	 */
	public static class FlowProductNotFoundInfo {
		private RequestType m_requestType;
		private String m_barcode;
		private String m_asin;
		
		public RequestType getRequestType() {
			return m_requestType;
		}
		public void setRequestType(RequestType requestType) {
			this.m_requestType = requestType;
		}
		public String getBarcode() {
			return m_barcode;
		}
		public void setBarcode(String barcode) {
			this.m_barcode = barcode;
		}
		public String getAsin() {
			return m_asin;
		}
		public void setAsin(String asin) {
			this.m_asin = asin;
		}
	}
	
	/**
	 * Called when the FlowProductLookup result is returned.
	 * @param product the Product info model
	 */
	public void onProductReady( final Product product );
	
	/**
	 * Called when the FlowProductLookup could not locate the product.
	 * @param info details of the request that found no product
	 */
	void onProductNotFound( final FlowProductNotFoundInfo info );
	
	/**
	 * Called when an error is encountered trying to return from the call
	 * @param ex the Exception
	 */
	public void onError( final Exception ex );
}
