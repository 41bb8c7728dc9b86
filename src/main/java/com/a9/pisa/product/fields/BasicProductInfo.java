package com.a9.pisa.product.fields;

import android.graphics.Bitmap;

import com.a9.pisa.search.models.Image;
import com.a9.pisa.search.models.OffersSummary;
import com.a9.pisa.search.models.Ratings;

import java.util.List;

/**
 * @brief A class used to store basic product information such as product title,
 *        url, content id, thumbnail, etc
 */
public class BasicProductInfo {

	/**
	 * Static and shared by every instance. setTitle and getTitle never fall back to it, so callers
	 * must apply it themselves.
	 */
	private static String s_defaultTitle = "";
    /** the product's title such as /Amazon Tap/ */
    private String title;
    /** the product's short description */
    private String shortDescription;
    private String asin;
    private String productGroupId;
    private String bindingSymbol;
    /** the product's binding such as "Audible", "Hardcover" */
    private String binding;

    private Image image;
    private String imageUrl;

    private String variationalParentAsin;
    private OffersSummary variationalPriceRange;
    private OffersSummary priceRange;
    private String byLine;
    private String category;
    private String color;
    private String size;
    
    private String merchantId;
    private String merchantName;
    private String offerId;         // the individual offer ID of this product, used for display
    private String availability;         // the basic availability for this product
    private String availabilityCondition;   // the condition component of the availability (should be same as Price())
    /**
     * Besides setPrice, getPrice() overwrites this from variationalPriceRange, so a value set here
     * can be replaced on the next read.
     */
    private String price; // best price
    private String listPrice; // best list price
    /**
     * Any value above zero counts toward isBasicOfferListingAvailable().
     */
    private int    savingsPercentage;
    private String shippingPrice; // shipping price

    private boolean isBuyable;
    private List<Warning> warnings;
    private Ratings ratings;
    
    private boolean isMinPurchaseThresholdRequired;
    
    /**
     * Independent of the average held by CustomerReviewsInfo. Nothing here copies one into the
     * other.
     */
    private float averageOverallRating = 0.0f;
    private String isAdultProduct;
    private String obfuscatedMarketplaceId;
    
    /**
     * Whether or not the product is eligible for prime shipping.
     */
    private boolean isEligibleForPrimeShipping = false;
    /**
     * Read only through isPriceViolatesMAP() and getPrice(boolean). The stored price itself is
     * left intact when this is set.
     */
    private boolean priceViolatesMAP = false;
    /**
     * The field spelling differs from its accessors isFulfilledByAmazon and setFulfilledByAmazon,
     * so search for both spellings when renaming.
     */
    private boolean isFullfilledByAmazon = false;

    /**
     * Thumbnail bitmap. This could be rendered in a view directly using {@code ImageView.setImageBitmap}.
     */
    private Bitmap thumbnail;

    /**
     * @return the default title used for pending/placeholder/unknown product
     */
    public static String getDefaultTitle() {
        return s_defaultTitle;
    }

    /**
     * @brief the setter for the default title
     * @param a_title
     */
    public static void setDefaultTitle(String a_title) {
        s_defaultTitle = a_title;
    }
	
    /**
     * @brief get the $ASIN field
     * @return $ASIN the ASIN
     */
    public String getAsin() {
        return asin;
    }
    
    public boolean isMerchantAmazon(){
    		// Exact, case-sensitive match on the merchant name. A null name gives false, and
    		// merchantId is not consulted.
    		return "Amazon.com".equals(merchantName);
    }
    
    /**
     * @brief the setter for the ASIN
     * @param a_asin
     */
    public void setAsin(String a_asin) {
        asin = a_asin;
    }
    
    /**
     * @brief find out the average overall star rating for the product
     * @return the float representing the averageOverallRating
     */
    public float getAverageOverallRating() {
    		return averageOverallRating;
    }
    
    /**
     * @brief setter to set the float corresponding to the averageOverallRating field
     * @param a_averageOverallRating the average rating
     */
    public void setAverageOverallRating(float a_averageOverallRating) {
    		averageOverallRating = a_averageOverallRating;
    }
    
    /**
     * @brief get the description of this product
     * @return the description
     */
    public String getShortDescription() {
        return shortDescription;
    }

	/**
	 * @brief set the description for this product
	 * 
	 * @param a_description
	 */
	public void setShortDescription(String a_description) {
		shortDescription = a_description;
	}

	/**
	 * @brief get the product's product group
	 * @return the product group
	 */
    public String getProductGroupId() {
        return productGroupId;
    }
    
	/**
	 * @brief set the product's product group
	 * 
	 * @param a_product_group
	 */
	public void setProductGroupId(String a_product_group) {
		productGroupId = a_product_group;
	}

	/**
	 * @brief get the product title
	 *
	 * @return the product title
	 */
    public String getTitle() {
        return title;
    }
	/**
	 * @brief set the product title
	 * 
	 * @param a_product_title
	 */
	public void setTitle(String a_product_title) {
		title = a_product_title;
	}

	/**
     * @brief get the product binding
     * @return the product binding
     */
    public String getBinding() {
        return binding;
    }
	/**
	 * @brief set the product binding such as "Audible", "Hardcover" etc
	 * 
	 * @param a_binding
	 */
	public void setBinding(String a_binding) {
		binding = a_binding;
	}

	/**
	 * @brief get the boolean to denote if this product is eligible for prime shipping or not
	 * 
	 * @return boolean representing prime eligibility
	 */
    public boolean isPrimeEligible() {
    		// Reads the same field as isEligibleForPrimeShipping(). Both setPrimeEligible and
    		// setEligibleForPrimeShipping write it.
    		return isEligibleForPrimeShipping;
    }

    public void setPrimeEligible(boolean a_isPrimeEligible) {
        isEligibleForPrimeShipping = a_isPrimeEligible;
    }
    
	/**
	 * @brief get the boolean to denote if this product's price violates MAP (Minimum Advertised Price) or not
	 * 
	 * @return boolean representing MAP violation
	 */
    public boolean isPriceViolatesMAP() {
    		return priceViolatesMAP;
    }

    public void setPriceViolatesMAP(boolean a_isMap) {
		priceViolatesMAP = a_isMap;
    }

    /**
     * @brief get the binding symbol for the book
     * @return the book binding symbol
     */
    public String getBindingSymbol() {
        return bindingSymbol;
    }

	public void setBindingSymbol(String bindingSymbol) {
		this.bindingSymbol = bindingSymbol;
	}

	public String getVariationalParentAsin() {
		return variationalParentAsin;
	}

	public void setVariationalParentAsin(String variationalParentAsin) {
		this.variationalParentAsin = variationalParentAsin;
	}

	public OffersSummary getVariationalPriceRange() {
		return variationalPriceRange;
	}

	public void setVariationalPriceRange(OffersSummary variationalPriceRange) {
		this.variationalPriceRange = variationalPriceRange;
	}
	
	public String getByLine() {
		return byLine;
	}

	public void setByLine(String a_byLine) {
		byLine = a_byLine;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String a_category) {
		category = a_category;
	}
	
	public String getColor() {
		return color;
	}
	public void setColor(String a_color) {
		color = a_color;
	}
	
	public String getSize() {
		return size;
	}
	public void setSize(String a_size) {
		size = a_size;
	}
	
	
	public boolean isBuyable() {
		return isBuyable;
	}

	public void setBuyable(boolean isBuyable) {
		this.isBuyable = isBuyable;
	}

	public List<Warning> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<Warning> warnings) {
		this.warnings = warnings;
	}

	public Ratings getRatings() {
		return ratings;
	}

	public void setRatings(Ratings ratings) {
		this.ratings = ratings;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * @return the isEligibleForPrimeShipping
	 */
	public boolean isEligibleForPrimeShipping() {
		return isEligibleForPrimeShipping;
	}

	/**
	 * @param isEligibleForPrimeShipping the isEligibleForPrimeShipping to set
	 */
	public void setEligibleForPrimeShipping(boolean isEligibleForPrimeShipping) {
		this.isEligibleForPrimeShipping = isEligibleForPrimeShipping;
	}

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String a_offerId) {
        offerId = a_offerId;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String a_availability) {
        availability = a_availability;
    }

    public String getAvailabilityCondition() {
        return availabilityCondition;
    }

    public void setAvailabilityCondition(String a_availabilityCondition) {
        availabilityCondition = a_availabilityCondition;
    }


    public boolean isFulfilledByAmazon() {
        return isFullfilledByAmazon;
    }

    public void setFulfilledByAmazon(boolean isFulfilledByAmazon) {
        this.isFullfilledByAmazon = isFulfilledByAmazon;
    }

    public String getListPrice() {
        return listPrice;
    }

    public void setListPrice(String listPrice) {
        this.listPrice = listPrice;
    }

    public int getSavingsPercentage() {
        return savingsPercentage;
    }

    public void setSavingsPercentage(int a_savingsPercentage) {
        savingsPercentage = a_savingsPercentage;
    }

    public String getShippingPrice() {
        return shippingPrice;
    }

    public void setShippingPrice(String shippingPrice) {
        this.shippingPrice = shippingPrice;
    }
    
    public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

    public boolean isBasicOfferListingAvailable() {
        // True if any one offer field is present. availability counts only when it is not
        // "Currently unavailable", compared ignoring case, and savingsPercentage counts only above
        // zero. price and isBuyable are not considered. For example, availability "currently
        // unavailable" with every other field null or 0 gives false.
        return (offerId != null)
                || (availability != null && !availability.equalsIgnoreCase("Currently unavailable"))
                || (availabilityCondition != null)
                || (listPrice != null)
                || (savingsPercentage > 0)
                || (shippingPrice != null)
                || (merchantName != null)
                || (merchantId != null);
    }
    
    /** returns the price to the pisa client as a string.
     * If there's a price range it returns the price range concatenated in the string.
     * 
     * @return price
     * 
     */
    public String getPrice(boolean betterErrorMessageForMAPViolation) {
    	
    	// With the flag set and MAP violated, the empty string is returned in place of the price.
    	// Otherwise the result equals getPrice().
    	if ( betterErrorMessageForMAPViolation && isPriceViolatesMAP() ) {
    		return "";
    	} else {
    		return getPrice();
    	}
    }

    /** returns the price to the client as an OfferSummary
     * 
     * @return the price range 
     */
    public OffersSummary getUsedAndNewSummary() {
		// This summary is separate from variationalPriceRange, which alone feeds getPrice().
		return priceRange;
	}

    /** called to set the OffersSummary for the Product
     *  
     * @param a_priceRange the OffersSummary to set here
     */
    public void setUsedAndNewSummary(OffersSummary a_priceRange) {
		priceRange = a_priceRange;
	}
    
    private String getPrice() {
        if (variationalPriceRange != null) {
            // With both ends present the price becomes "lowest - highest", e.g. "$10" and "$20"
            // give "$10 - $20". With only the lowest, it is just that value. With only the
            // highest, the stored price is kept.
            if (variationalPriceRange.getLowestPrice() != null && variationalPriceRange.getHighestPrice() != null) {
                price = variationalPriceRange.getLowestPrice() + " - " + variationalPriceRange.getHighestPrice();
            } else if (variationalPriceRange.getLowestPrice() != null) {
                price = variationalPriceRange.getLowestPrice();
            }
        }
		// The derived value is written back to the field, so it persists even if
		// variationalPriceRange is later set to null.
		return price;
	}

    /** called to set the BestPrice
     * 
     * @param a_price the String representing the best price.  If there is a range
     *                of prices this can be a price range concatenated together as well
     */
    public void setPrice(String a_price) {
		price = a_price;
	}
    
    /** called to retrieve the imageUrl if there is one for this product.
     * 
     * @return the ImageUrl or null if there isn't one loaded yet
     */
    public String getImageUrl() {
    	String imgUrl = null;
    	// An explicit imageUrl wins over image.getUrl(). The result is null only when neither is
    	// available.
    	if (imageUrl != null)
    		imgUrl = imageUrl;
    	else if (image != null && image.getUrl() != null )
			imgUrl = image.getUrl();
    	return imgUrl;
    }
    
    /** called to set the ImageURL for the product, which could be
     *  loaded via any number of means
     * 
     * @param a_imageUrl url the URL to set here for the imageUrl
     */
    public void setImageUrl(String a_imageUrl) {
    		imageUrl = a_imageUrl;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Separate from Product's thumbnail. Setting one does not set the other.
     */
    public void setThumbnail(final Bitmap a_bitmap) {
        thumbnail = a_bitmap;
    }

	public boolean isMinPurchaseThresholdRequired() {
		return isMinPurchaseThresholdRequired;
	}

	public void setMinPurchaseThresholdRequired(boolean a_isMinPurchaseThresholdRequired) {
		this.isMinPurchaseThresholdRequired = a_isMinPurchaseThresholdRequired;
	}

  /**
   * Kept as a String exactly as supplied, not as a boolean.
   */
  public String getIsAdultProduct(){
    return isAdultProduct;
  }
  public void setIsAdultProduct(String a_isAdultProduct) {
    this.isAdultProduct = a_isAdultProduct;
  }

  /**
   * Gets the Canonical Obfuscated Marketplace ID from which this product came from.
   */
  public String getObfuscatedMarketplaceId(){
    return obfuscatedMarketplaceId;
  }

  /**
   * Sets the Canonical Obfuscated Marketplace ID.
   * @param a_obfuscatedMarketplaceId Obfuscated Marketplace ID
   */
  public void setObfuscatedMarketplaceId(final String a_obfuscatedMarketplaceId){
    obfuscatedMarketplaceId = a_obfuscatedMarketplaceId;
  }


}
