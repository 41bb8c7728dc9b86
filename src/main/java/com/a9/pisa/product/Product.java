package com.a9.pisa.product;

import android.graphics.Bitmap;

import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.CustomerReviewsInfo;
import com.a9.pisa.product.fields.FullDetails;
import com.a9.pisa.product.fields.Media;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.product.fields.Variations;
import com.a9.pisa.util.Expirable;

import java.util.EnumSet;
import java.util.List;

/**
 * @brief encapsulates all of the attributes of an Amazon product
 */
public class Product extends Expirable implements ProductBase {
    
    /**
     * Every Product hands this to Expirable. 5 * 60 * 1000 = 300000, so changing it changes the
     * lifetime of all products at once.
     */
    private static final int EXPIRE_TIME = 5 * 60 * 1000;   // 5 minute default expiration time
    
    private String asin;
    private BasicProductInfo basicProductInfo;
    private Bitmap thumbnail;
    private List<BasicProductInfo> similarItems;
    private Media media;
    private Variations variations;
    private CustomerReviewsInfo customerReviewsInfo;
    private FullDetails fullDetails;

    /**
     * The max size for a thumbnail
     */
    private static int s_maxThumbnailSize = 100;

    /**
     * @brief used to track which of the ProductFields have been fetched for this
     *        product, so that fields that are missing can still be retrieved on
     *        the fly when requested, or fetched in the background.
     */
    private EnumSet<ProductField> productFields;

    /**
     * @brief create a product with the base-level default state with an ASIN attribute
     *        set, nothing else.  This is useful for slotting in non-null placeholders
     *        in lists/maps while other fields are retrieved in the background.
     *
     * @param a_asin the ASIN
     */
    public Product(String a_asin) {
        // The super call must come first, so the expiry is set before the ASIN or the field set
        // exist.
        super(EXPIRE_TIME);
        setAsin(a_asin);
        // Starts empty, so needs() returns a full copy of any requested set until a setter marks a
        // field. setAsin alone marks nothing.
        productFields = EnumSet.noneOf(ProductField.class);
    }

    /**
     * @brief get the $ASIN field
     * @return asin the ASIN
     */
    public String getAsin() {
        return asin;
    }

    /**
     * @brief the setter for the ASIN
     * @param a_asin
     */
    public void setAsin(String a_asin) {
        asin = a_asin;
    }

    /**
     * @brief the setter for the basic product info
     * @param a_basicProductInfo the basic product info object
     */
    public void setBasicProduct(BasicProductInfo a_basicProductInfo) {
        basicProductInfo = a_basicProductInfo;
        // The ASIN from the info is used only when none was set, and a different ASIN in the info
        // is ignored. A null info combined with a null ASIN throws NullPointerException here.
        if (asin == null) {
        		setAsin(a_basicProductInfo.getAsin());
        }
        // Marked fetched even when the info is null, so fetched state tracks setter calls, not
        // non-null values.
        setFetched(ProductField.BASIC_PRODUCT_INFO);
    }

    public BasicProductInfo getBasicProduct() {
        return basicProductInfo;
    }

    public CustomerReviewsInfo getCustomerReviewsInfo() {
        return customerReviewsInfo;
    }

    public void setCustomerReviewInfo(CustomerReviewsInfo a_customerReviewsInfo) {
        customerReviewsInfo = a_customerReviewsInfo;
        // Marks REVIEWS even for a null argument. The same holds for the other setters below.
        setFetched(ProductField.REVIEWS);
    }

    public List<BasicProductInfo> getSimilarItems() {
        return similarItems;
    }

    public void setSimilarItems(List<BasicProductInfo> a_similarItems) {
        similarItems = a_similarItems;
        setFetched(ProductField.SIMILAR);
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap a_image) {
        thumbnail = a_image;
        setFetched(ProductField.THUMBNAIL);
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media a_media) {
        media = a_media;
        setFetched(ProductField.MEDIA);
    }

    public Variations getVariations() {
        return variations;
    }

    public void setVariations(Variations a_variations) {
        variations = a_variations;
        setFetched(ProductField.VARIATIONS);
    }

    /**
     * @brief query if the given field has been fetched for this product
     * @param a_productField the field to check
     * @return true if the field is fetched, false otherwise
     */
    public boolean isFetched(ProductField a_productField) {
        // True only after the matching setter has run. Nothing in this class ever removes a field,
        // so expiry does not reset it.
        return productFields.contains(a_productField);
    }

    /**
     * @brief query if ALL of the fields have been retrieved for this product
     * @param a_productFields the set of fields to check.  If there are any fields in this
     *                        enum set that have NOT been fetched for this product than
     *                        the return value will be false, true only when all of the fields
     *                        here are fetched.
     * @return true if all fields are fetched, false otherwise
     */
    public boolean isFetched(EnumSet<ProductField> a_productFields) {
        // An empty set gives true.
        return productFields.containsAll(a_productFields);
    }

    /**
     * @brief mark the given field as (now) fetched, complete.
     * @param a_productField
     */
    private void setFetched(ProductField a_productField) {
        productFields.add(a_productField);
    }

    /**
     * @brief identify which of the fields in the given fields list are missing
     *        from this product object.
     *
     * @param a_fields the EnumSet containing all of the fields that SHOULD be
     *                 filled in for the caller to get an accurate representation
     *                 of where this product currently stacks up.
     *
     * @return EnumSet<ProductField> containing the set of fields that are missing, i.e. they were
     *                               in the given a_fields list, but these fields are NOT fetched.
     */
    public EnumSet<ProductField> needs(EnumSet<ProductField> a_fields) {

        // any fields that are left here are those that haven't yet been fetched
        EnumSet<ProductField> result = a_fields.clone();
        // Working on a clone leaves the caller's set unchanged. For example, asking for
        // {BASIC_PRODUCT_INFO, THUMBNAIL} after only setThumbnail returns {BASIC_PRODUCT_INFO}.
        result.removeAll(productFields);  // any of these we HAVE, leaving behind those that we DON'T HAVE!
        return result;  // the set of fields that are missing from this Object

    }

    /**
     * @brief the getter for the static configuration setting for the maximum thumbnail size
     * @return the int granting the maximum ThumbnailSize value
     */
    public static int getMaxThumbnailSize() {
        return s_maxThumbnailSize;
    }

    /**
     * @brief called to (globally) set the max thumbnail size to be used to scale them down
     * @param a_maxThumbnailSize the integer granting the maximum size for the side of a thumbnail
     *                          which is preserved.
     */
    public static void setMaxThumbnailSize(int a_maxThumbnailSize) {
        // Static and unchecked: the value applies to every product, and zero or negative sizes are
        // stored as given.
        s_maxThumbnailSize = a_maxThumbnailSize;
    }

    /**
     * @brief used in tandem w/ needs() to simply determine if a given product is recommended for
     *        display based on the state of that product fields that may be there or not there.
     *        This encapsulates the "basic" fields for ensuring the product can be fully presented
     *        on the UI.
     * @return EnumSet<ProductField> containing the "basic" set of fields
     */
    public static EnumSet<ProductField> getBasicSet() {
        // This is the needs() set[] that encapsulates the minimum products necessary for
        // display.  In here any fields that may cause blank areas in the view, or widgets
        // that cannot be clicked on, examined further, should try to be added to this set.
        // However they should be balanced against keeping the list small and the synchronous
        // time spent as short as possible.
        return EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL);
    }

  public FullDetails getFullDetails() {
    return fullDetails;
  }

  public void setFullDetails(final FullDetails fullDetails) {
    this.fullDetails = fullDetails;
    setFetched(ProductField.FULL_DETAILS);
  }

    @Override
    public String getId() {
        // The id is the ASIN, which stays null for a product built with a null ASIN until
        // setBasicProduct supplies one.
        return getAsin();
    }

    @Override
    public String getTitle() {

        // Null until setBasicProduct has stored a non-null info.
        return (basicProductInfo==null?null:basicProductInfo.getTitle());
    }

    @Override
    public ProductType getProductType(){
        return ProductType.AMAZON;
    }
}
