/*
 * Describes a product's variations as nested maps. Each VariationValue maps String keys to
 * VariationValueInfo entries, and each entry holds a value, a list of ASIN strings and a swatch
 * URL. It is a PISAResponse subtype; Product.setVariations stores one and marks VARIATIONS
 * fetched. Every map and list is stored and returned by reference.
 */
package com.a9.pisa.product.fields;

import com.a9.pisa.PISAResponse;

import java.util.HashMap;
import java.util.List;

/** A class to store variations for a product.
 */
public class Variations  extends PISAResponse{

	private String parentAsin;
	/**
	 * Stored as set; it is never computed from the size of the variations map.
	 */
	private int totalSize;
	private HashMap<String, VariationValue> variations;
	/**
	 * A map of maps keyed by String; getAsins returns it directly, so a caller's changes show
	 * here.
	 */
	private HashMap<String, HashMap<String, String>> asins;
	
	public String getParentAsin() {
		return parentAsin;
	}
	public void setParentAsin(String a_parentAsin) {
		parentAsin = a_parentAsin;
	}
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int a_totalSize) {
		totalSize = a_totalSize;
	}
	public HashMap<String, VariationValue> getVariations() {
		return variations;
	}
	public void setVariations(HashMap<String, VariationValue> a_variations) {
		variations = a_variations;
	}
	public HashMap<String, HashMap<String, String>> getAsins() {
		return asins;
	}
	public void setAsins(HashMap<String, HashMap<String, String>> a_asins) {
		asins = a_asins;
	}

	public static class VariationValue {

		private String type;
		/**
		 * Like totalSize, this is set on its own and not taken from values.size().
		 */
		private int size;
		private HashMap<String, VariationValueInfo> values;
		
		public String getType() {
			return type;
		}
		public void setType(String a_type) {
			type = a_type;
		}
		public int getSize() {
			return size;
		}
		public void setSize(int a_size) {
			size = a_size;
		}
		public HashMap<String, VariationValueInfo> getValues() {
			return values;
		}
		public void setValues(HashMap<String, VariationValueInfo> a_values) {
			values = a_values;
		}
	}
	
	public static class VariationValueInfo {

		private String value;
		private List<String> asins;
		private String swatchUrl;		

		public String getSwatchUrl() {
			return swatchUrl;
		}
		public void setSwatchUrl(String a_swatchUrl) {
			swatchUrl = a_swatchUrl;
		}
		public List<String> getAsins() {
			return asins;
		}
		public void setAsins(List<String> a_asins) {
			asins = a_asins;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}
	
}
