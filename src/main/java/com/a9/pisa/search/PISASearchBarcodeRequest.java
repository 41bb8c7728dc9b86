package com.a9.pisa.search;

import android.net.Uri;

import com.a9.pisa.PISARequest;

import java.util.EnumSet;

/**
 * Search barcodes.
 */
public class PISASearchBarcodeRequest extends PISARequest {
	/**
	 * The query string is derived from these three fields, so every change to them must be
	 * followed by another setUrlQuery(getBaseUrl()).
	 */
	private String mBarcode;
	private EnumSet<ProductCatalog> mCatalogs;
	private String mBarcodeType;

	/**
	 * Search barcodes in the Amazon catalog.
	 * 
	 * @param a_barcode
	 *            A barcode to search
	 */
	public PISASearchBarcodeRequest(String a_barcode) {
		// Without an explicit set, only the Amazon catalog is searched.
		this(a_barcode, EnumSet.of(ProductCatalog.AMAZON));
	}

	/**
	 * Search barcodes in the given catalogs.
	 * 
	 * @param a_barcode
	 *            A barcode to search
	 * @param catalogs
	 *            A set of catalogs to restrict the search
	 */
	public PISASearchBarcodeRequest(String a_barcode,
			EnumSet<ProductCatalog> catalogs) {
		mBarcode = a_barcode;
		mCatalogs = catalogs;
		setUrlPath("/search/barcode");
		setUrlQuery(getBaseUrl());
	}

	/**
	 * Rebuilds the whole query, so the last call wins; passing null drops the barcodeType
	 * parameter again.
	 */
	public void setBarcodeType(String type) {
		mBarcodeType = type;
		setUrlQuery(getBaseUrl());
	}

	/**
	 * Builds barcode, then catalogs, then barcodeType. The barcode is trimmed and encoded, and
	 * a null barcode throws on trim. With an empty catalog set and type "UPC", "012345" gives
	 * "barcode=012345&barcodeType=UPC".
	 */
	private String getBaseUrl() {
		String type = "";
		if (mBarcodeType != null) {
			type = String.format("&barcodeType=%s", Uri.encode(mBarcodeType
					.trim()));
		}
		String catalogs = "";
		// A null or empty set leaves out the catalogs parameter entirely.
		if (mCatalogs != null && !mCatalogs.isEmpty()) {
			StringBuilder catalogStr = new StringBuilder();
			// EnumSet iterates in declaration order, and the query strings are joined with no
			// separator added here.
			for (ProductCatalog c : mCatalogs) {
				catalogStr.append(c.queryString);
			}

			catalogs = String.format("&catalogs=%s", catalogStr.toString());
		}
		return String.format("barcode=%s", Uri.encode(mBarcode.trim())) + catalogs + type;
	}
}
