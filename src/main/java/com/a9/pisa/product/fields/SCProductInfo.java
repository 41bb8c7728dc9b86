package com.a9.pisa.product.fields;

import com.a9.pisa.product.ProductBase;

import java.io.Serializable;

/**
 * @brief A class used to store basic SC product information
 */
public class SCProductInfo implements Serializable, ProductBase {
	/**
	 * Kept at 1 across field changes. Removing or retyping a field can still make earlier
	 * serialized data unreadable.
	 */
	private static final long serialVersionUID = 1L;


	/**
     * Represents a title of a product
     */
    private String title;
    
    
    /**
     * Doubles as the id returned by getId(). Unlike its siblings the field name is uppercase, and
     * setUCSKU/getUCSKU are its only accessors.
     */
    private String UCSKU;
    private String bestGuessCategory;
    private String sourceStrength;
    private String gtinCode;
    private String extractedBrand;
    private String extractedProduct;
    private String extractedDimensions;
    private String scSource;
    /**
     * A String, like BasicProductInfo's field of the same name, not a boolean.
     */
    private String isAdultProduct;

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return title;
	}


	/**
	 * @param uCSKU the uCSKU to set
	 */
	public void setUCSKU(String uCSKU) {
		this.UCSKU = uCSKU;
	}

	/**
	 * @return the uCSKU
	 */
	public String getUCSKU() {
		return UCSKU;
	}

	/**
	 * @param bestGuessCategory the bestGuessCategory to set
	 */
	public void setBestGuessCategory(String bestGuessCategory) {
		this.bestGuessCategory = bestGuessCategory;
	}

	/**
	 * @return the bestGuessCategory
	 */
	public String getBestGuessCategory() {
		return bestGuessCategory;
	}

	/**
	 * @param sourceStrength the sourceStrength to set
	 */
	public void setSourceStrength(String sourceStrength) {
		this.sourceStrength = sourceStrength;
	}

	/**
	 * @return the sourceStrength
	 */
	public String getSourceStrength() {
		return sourceStrength;
	}

	/**
	 * @param gtinCode the gtinCode to set
	 */
	public void setGtinCode(String gtinCode) {
		this.gtinCode = gtinCode;
	}

	/**
	 * @return the gtinCode
	 */
	public String getGtinCode() {
		return gtinCode;
	}

	/**
	 * @param extractedBrand the extractedBrand to set
	 */
	public void setExtractedBrand(String extractedBrand) {
		this.extractedBrand = extractedBrand;
	}

	/**
	 * @return the extractedBrand
	 */
	public String getExtractedBrand() {
		return extractedBrand;
	}

	/**
	 * @param extractedProduct the extractedProduct to set
	 */
	public void setExtractedProduct(String extractedProduct) {
		this.extractedProduct = extractedProduct;
	}

	/**
	 * @return the extractedProduct
	 */
	public String getExtractedProduct() {
		return extractedProduct;
	}

	/**
	 * @param extractedDimensions the extractedDimensions to set
	 */
	public void setExtractedDimensions(String extractedDimensions) {
		this.extractedDimensions = extractedDimensions;
	}

	/**
	 * @return the extractedDimensions
	 */
	public String getExtractedDimensions() {
		return extractedDimensions;
	}

	/**
	 * @param scSource the scSource to set
	 */
	public void setScSource(String scSource) {
		this.scSource = scSource;
	}

	/**
	 * @return the scSource
	 */
	public String getScSource() {
		return scSource;
	}

	/**
	 * @param isAdultProduct the isAdultProduct to set
	 */
	public void setIsAdultProduct(String isAdultProduct) {
		this.isAdultProduct = isAdultProduct;
	}

	/**
	 * @return the isAdultProduct
	 */
	public String getIsAdultProduct() {
		return isAdultProduct;
	}

  @Override
  public String getId(){
      // The id is the UCSKU, not the title. It stays null until setUCSKU is called.
      return getUCSKU();
  }

  @Override
  public ProductType getProductType(){
      // Always SC, which tells callers this is not a Product and carries no ASIN.
      return ProductType.SC;
  }

}
