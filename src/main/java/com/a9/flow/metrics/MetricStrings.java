/*
 * Defines a flat set of public string constants that name metric counters and event keys. There is
 * one field per key and no methods or instance state. Each field is a static final String set to a
 * literal, so javac treats it as a compile-time constant and copies its text into every class that
 * reads it; editing a value therefore means recompiling those readers as well. The keys are
 * grouped loosely by the feature their names mention: recognition results, search, taps, display
 * counts, popups, error reports and history.
 */
package com.a9.flow.metrics;

/**
 * The suppression only quiets an IDE inspection about unreferenced members; it changes nothing in
 * the compiled class or in which constants exist.
 */
@SuppressWarnings("UnusedDeclaration")
public class MetricStrings {
    /**
     * Values use upper camel case and differ in spelling from the constant names, so a search of
     * recorded metrics must use the value text, such as BarcodeDecodeConfirmString, not the Java
     * identifier.
     */
    public final static String BARCODE_DECODE_CONFIRM_STRING          = "BarcodeDecodeConfirmString";
    public final static String OCR_CHOOSER_WEB_SEARCH_STRING          = "OCRChooserWebSearchString";
    public final static String OCR_CHOOSER_AMAZON_SEARCH_STRING       = "OCRChooserAmazonSearchString";
    public final static String TEXT_SEARCH_STRING                     = "TextSearchString";
    /**
     * Unlike its neighbours this is a single pipe character, not a key name. String.split and
     * other regular-expression methods read an unquoted | as alternation of two empty patterns,
     * which matches between every character; Pattern.quote or indexOf keeps it literal.
     */
    public final static String EDIT_STRING_DELIMITER                  = "|";
    public final static String EDIT_URL_STRING                        = "EditURLString";
    public final static String QRCODE_DECODE_STRING                   = "QrcodeDecodeString";
    public final static String BARCODE_DECODE_CATALOG_FAIL_STRING     = "BarcodeDecodeCatalogFailString";
    public final static String EDIT_PHONE_STRING                      = "EditPhoneString";
    /**
     * The OCR count keys come in pairs that differ only in their final search-target word,
     * covering FreeText, Nouns, Modelnum and Brands; within the Modelnum pair the order of the two
     * lines is reversed, so the block is not sorted by suffix.
     */
    public final static String OCR_FREE_TEXT_COUNT_WEB_SEARCH         = "OCRFreeTextCountWebSearch";
    public final static String OCR_FREE_TEXT_COUNT_AMAZON             = "OCRFreeTextCountAmazon";
    public final static String OCR_NOUNS_COUNT_WEB_SEARCH             = "OCRNounsCountWebSearch";
    public final static String OCR_NOUNS_COUNT_AMAZON                 = "OCRNounsCountAmazon";
    public final static String OCR_MODELNUM_COUNT_AMAZON              = "OCRModelnumCountAmazon";
    public final static String OCR_MODELNUM_COUNT_WEB_SEARCH          = "OCRModelnumCountWebSearch";
    public final static String OCR_BRANDS_COUNT_WEB_SEARCH            = "OCRBrandsCountWebSearch";
    public final static String OCR_BRANDS_COUNT_AMAZON                = "OCRBrandsCountAmazon";
    /**
     * TextSearchCount and ModifiedTextSearchCount are separate keys, so the modified variant is
     * never included in the plain text-search value by string equality.
     */
    public final static String TEXT_SEARCH_COUNT                      = "TextSearchCount";
    public final static String MODIFIED_TEXT_SEARCH_COUNT             = "ModifiedTextSearchCount";
    /**
     * The value spells Catalogfail with a lower-case f while BARCODE_DECODE_CATALOG_FAIL_STRING
     * uses CatalogFail; Java string comparison is case-sensitive, so the two never match each
     * other.
     */
    public final static String BARCODE_CATALOGFAIL_COUNT              = "BarcodeCatalogfailCount";
    public final static String IMAGE_CATALOG_FAIL                     = "ImageCatalogFail";
    public final static String BRAND_SEARCH_COUNT                     = "BrandSearchCount";
    public final static String BRAND_SEARCH_EMPTY_COUNT               = "BrandSearchEmptyCount";
    public final static String CRASH_COUNT                            = "CrashCount";
    public final static String IMAGES_PROCESSED_COUNT                 = "ImagesProcessedCount";
    public final static String LAST_KNOWN_FPSTIMING                   = "LastKnownFPSTiming";
    /**
     * Most tap keys below start with ClickCount, but this one and
     * CLICK_SCREEN_TO_DISMISS_POPUPS_COUNT put Count at the end, so a prefix match on ClickCount
     * skips both.
     */
    public final static String CLICK_TO_FOCUS_COUNT                   = "ClickToFocusCount";
    /**
     * Declared public static final where most neighbours say public final static; Java treats the
     * two modifier orders identically.
     */
    public static final String CLICK_SCREEN_TO_DISMISS_POPUPS_COUNT   = "ClickScreenToDismissPopupsCount";
    public final static String CLICK_COUNT_GEOLOCATE                  = "ClickCountGeolocate";
    public final static String CLICK_COUNT_EDIT_URL                   = "ClickCountEditURL";
    public final static String CLICK_COUNT_OPEN_BROWSER_OCR_URL       = "ClickCountOpenBrowserOCRUrl";
    public final static String CLICK_COUNT_CLEAR_SCANNED_TEXT         = "ClickCountClearScannedText";
    public final static String CLICK_COUNT_OCR_COPY_TO_CLIPBOARD      = "ClickCountOCRCopyToClipboard";
    public final static String CLICK_COUNT_ALL_TEXT_COPY_TO_CLIPBOARD = "ClickCountAllTextCopyToClipboard";
    public final static String CLICK_COUNT_DIAL_OCR_PHONE             = "ClickCountDialOCRPhone";
    public final static String CLICK_COUNT_OCR_SEARCH_WEB_SEARCH      = "ClickCountOCRSearchWebSearch";
    public final static String CLICK_COUNT_OCR_SEARCH_AMAZON          = "ClickCountOCRSearchAmazon";
    public final static String CLICK_COUNT_DELETE_OCR_ROW             = "ClickCountDeleteOCRRow";
    public final static String CLICK_COUNT_EDIT_PHONE                 = "ClickCountEditPhone";
    /**
     * The OCR bar keys form two pairs, collapse versus expand and portrait versus landscape, each
     * value naming a single state.
     */
    public final static String CLICK_COUNT_OCR_BAR_COLLAPSE           = "ClickCountOCRBarCollapse";
    public final static String CLICK_COUNT_OCR_BAR_EXPAND             = "ClickCountOCRBarExpand";
    public final static String CLICK_COUNT_OCR_BAR_PORTRAIT           = "ClickCountOCRBarPortrait";
    public final static String CLICK_COUNT_OCR_BAR_LANDSCAPE          = "ClickCountOCRBarLandscape";
    public final static String CLICK_COUNT_TEXT_ENTITY_ACTION         = "ClickCountTextEntityAction";
    public final static String CLICK_COUNT_TEXT_SEARCHED_ON_AMAZON    = "ClickCountTextSearchedOnAmazon";
    /**
     * These values keep the joined, lower-cased second word, as in Relatedproducts,
     * Alternatematches, Detailpage, Qrdetailpage and Textdetailpage, so any exact match must use
     * that casing.
     */
    public final static String CLICK_COUNT_RELATEDPRODUCTS            = "ClickCountRelatedproducts";
    public final static String CLICK_COUNT_RELATEDPRODUCTS_DETAIL     = "ClickCountRelatedproductsDetail";
    public final static String CLICK_COUNT_ALTERNATEMATCHES           = "ClickCountAlternatematches";
    public final static String CLICK_COUNT_ALTERNATEMATCHES_DETAIL    = "ClickCountAlternatematchesDetail";
    public final static String CLICK_COUNT_PRODUCT_REVIEWS_LIST       = "ClickCountProductReviewsList";
    public final static String CLICK_COUNT_DETAILPAGE                 = "ClickCountDetailpage";
    /**
     * CLICK_COUNT_BUY, CLICK_COUNT_BUY_FROM_OVERLAY and CLICK_COUNT_BUY_FROM_DETAILS are three
     * distinct strings, so each one is a separate key.
     */
    public final static String CLICK_COUNT_BUY                        = "ClickCountBuy";
    public final static String CLICK_COUNT_ALL_OFFERS                 = "ClickCountAllOffers";
    public final static String CLICK_COUNT_SHARE                      = "ClickCountShare";
    /**
     * Spelled Qrdetailpage here but QRDetails in the history and overlay keys below; the differing
     * case makes them unrelated strings.
     */
    public final static String CLICK_COUNT_QRDETAILPAGE               = "ClickCountQrdetailpage";
    public final static String CLICK_COUNT_TEXTDETAILPAGE             = "ClickCountTextdetailpage";
    public final static String CLICK_COUNT_HELP_FROM_ITEM_NOT_RECOGNIZED = "ClickCountHelpFromItemNotRecognized";
    public final static String CLICK_COUNT_BUY_FROM_OVERLAY           = "ClickCountBuyFromOverlay";
    public final static String CLICK_COUNT_BUY_FROM_DETAILS           = "ClickCountBuyFromDetails";
    public final static String CLICK_COUNT_POPULAR_SEARCH             = "ClickCountPopularSearch";
    public final static String CLICK_COUNT_SEARCH_FROM_MENU           = "ClickCountSearchFromMenu";
    /**
     * History keys cover opening the list, from the menu or from the shelf, and deleting single or
     * bulk entries; CLICK_COUNT_HISTORY_BULK_DELETE is a different key from
     * COUNT_HISTORY_ITEMS_BULK_DELETED near the end.
     */
    public static final String CLICK_COUNT_HISTORY                    = "ClickCountHistory";
    public static final String CLICK_COUNT_HISTORY_FROM_MENU          = "ClickCountHistoryFromMenu";
    public static final String CLICK_COUNT_HISTORY_SINGLE_DELETE      = "ClickCountHistorySingleDelete";
    public static final String CLICK_COUNT_HISTORY_BULK_DELETE        = "ClickCountHistoryBulkDelete";
    public static final String CLICK_COUNT_SHELF_TO_HISTORY           = "ClickCountShelfToHistory";
    /**
     * Details-from-history and details-from-overlay keys come in matching pairs for seven result
     * kinds: product, brand, QR, text canvas, supplemental catalog, entities and contact info.
     * Adding a kind to one side leaves the other without a counterpart.
     */
    public static final String CLICK_COUNT_PRODUCT_DETAILS_FROM_HISTORY = "ClickCountProductDetailsFromHistory";
    public static final String CLICK_COUNT_BRAND_DETAILS_FROM_HISTORY = "ClickCountBrandDetailsFromHistory";
    public static final String CLICK_COUNT_QRDETAILS_FROM_HISTORY      = "ClickCountQRDetailsFromHistory";
    public static final String CLICK_COUNT_TEXT_CANVAS_DETAILS_FROM_HISTORY  = "ClickCountTextCanvasDetailsFromHistory";
    public static final String CLICK_COUNT_SUPPLEMENTAL_CATALOG_DETAILS_FROM_HISTORY  = "ClickCountSupplementalCatalogDetailsFromHistory";
    /**
     * The value contains Details even though the constant name does not;
     * CLICK_COUNT_ENTITIES_FROM_OVERLAY follows the same pattern.
     */
    public static final String CLICK_COUNT_ENTITIES_FROM_HISTORY  = "ClickCountEntitiesDetailsFromHistory";
    public static final String CLICK_COUNT_PRODUCT_DETAILS_FROM_OVERLAY = "ClickCountProductDetailsFromOverlay";
    public static final String CLICK_COUNT_CONTACT_INFO_DETAILS_FROM_OVERLAY = "ClickCountContactInfoDetailsFromOverlay";
    public static final String CLICK_COUNT_CONTACT_INFO_DETAILS_FROM_HISTORY = "ClickCountContactInfoDetailsFromHistory";
    public static final String CLICK_COUNT_BRAND_DETAILS_FROM_OVERLAY = "ClickCountBrandDetailsFromOverlay";
    public static final String CLICK_COUNT_QRDETAILS_FROM_OVERLAY      = "ClickCountQRDetailsFromOverlay";
    public static final String CLICK_COUNT_TEXT_CANVAS_DETAILS_FROM_OVERLAY  = "ClickCountTextCanvasDetailsFromOverlay";
    public static final String CLICK_COUNT_SUPPLEMENTAL_CATALOG_DETAILS_FROM_OVERLAY  = "ClickCountSupplementalCatalogDetailsFromOverlay";
    public static final String CLICK_COUNT_ENTITIES_FROM_OVERLAY  = "ClickCountEntitiesDetailsFromOverlay";
    /**
     * Separate from CLICK_COUNT_ADD_TO_CONTACTS further down, so add-to-contacts taps from
     * entities and from elsewhere carry different keys.
     */
    public static final String CLICK_COUNT_ENTITIES_ADD_TO_CONTACTS  = "ClickCountEntitiesAddToContacts";
    /**
     * Email, phone and URL taps are keyed by three sources: locked overlay, floating overlay and
     * details. That gives nine keys in a three-by-three grid.
     */
    public static final String CLICK_COUNT_EMAIL_FROM_LOCKED_OVERLAY = "ClickCountEmailFromLockedOverlay";
    public static final String CLICK_COUNT_PHONE_FROM_LOCKED_OVERLAY = "ClickCountPhoneFromLockedOverlay";
    public static final String CLICK_COUNT_URL_FROM_LOCKED_OVERLAY = "ClickCountURLFromLockedOverlay";
    public static final String CLICK_COUNT_EMAIL_FROM_FLOATING_OVERLAY = "ClickCountEmailFromFloatingOverlay";
    public static final String CLICK_COUNT_PHONE_FROM_FLOATING_OVERLAY = "ClickCountPhoneFromFloatingOverlay";
    public static final String CLICK_COUNT_URL_FROM_FLOATING_OVERLAY = "ClickCountURLFromFloatingOverlay";
    /**
     * The value spells EMAIL in capitals while the overlay siblings use Email, so a case-sensitive
     * lookup written as ClickCountEmailFromDetails finds nothing.
     */
    public static final String CLICK_COUNT_EMAIL_FROM_DETAILS = "ClickCountEMAILFromDetails";
    public static final String CLICK_COUNT_PHONE_FROM_DETAILS = "ClickCountPhoneFromDetails";
    public static final String CLICK_COUNT_URL_FROM_DETAILS = "ClickCountURLFromDetails";
    public static final String CLICK_COUNT_ADD_TO_CONTACTS     = "ClickCountAddToContacts";
    public final static String CLICK_COUNT_PRODUCT_IMAGES             = "ClickCountProductImages";
    public final static String CLICK_COUNT_PRODUCT_REVIEW             = "ClickCountProductReview";
    public final static String CLICK_COUNT_PRODUCT_DESCRIPTION        = "ClickCountProductDescription";
    public final static String CLICK_COUNT_VIDEO                      = "ClickCountVideo";
    public final static String CLICK_COUNT_AUDIO                      = "ClickCountAudio";
    /**
     * The overlay-shelf keys repeat the same seven result kinds as the details keys above, one per
     * kind, in a different order.
     */
    public final static String CLICK_COUNT_PRODUCT_OVERLAY_SHELF      = "ClickCountProductOverlayShelf";
    public final static String CLICK_COUNT_QROVERLAY_SHELF            = "ClickCountQROverlayShelf";
    public final static String CLICK_COUNT_TEXT_CANVAS_OVERLAY_SHELF  = "ClickCountTextCanvasOverlayShelf";
    public final static String CLICK_COUNT_SUPPLEMENTAL_CATALOG_OVERLAY_SHELF = "ClickCountSupplementalCatalogOverlayShelf";
    public final static String CLICK_COUNT_ENTITIES_OVERLAY_SHELF  = "ClickCountEntitiesOverlayShelf";
    public final static String CLICK_COUNT_BRAND_OVERLAY_SHELF        = "ClickCountBrandOverlayShelf";
    public final static String CLICK_COUNT_CONTACT_INFO_OVERLAY_SHELF = "ClickCountContactInfoOverlayShelf";
    /**
     * Unlike its neighbours it has neither a Click nor a Count prefix; the name describes a size.
     */
    public final static String HISTORY_SIZE                           = "HistorySize";
    /**
     * Text-search counts split into a plain TextSearchCount, a PrimeFilter variant, a
     * SmartRefinement variant and one combining both, which gives four disjoint keys.
     */
    public final static String TEXT_SEARCH_COUNT_PRIME_FILTER               = "TextSearchCountPrimeFilter";
    public final static String TEXT_SEARCH_COUNT_SMART_REFINEMENT           = "TextSearchCountSmartRefinement";
    public final static String TEXT_SEARCH_COUNT_SMART_REFINEMENT_WITH_PRIME_FILTER= "TextSearchCountSmartRefinementWithPrimeFilter";
    /**
     * The browse-depth names bucket depth into One, Two and ThreePlus;
     * COUNT_SEARCH_BROWSE_DEPTH_ONE through COUNT_SEARCH_BROWSE_DEPTH_THREE_PLUS repeat the same
     * three buckets without the filter.
     */
    public final static String BROWSE_DEPTH_ONE_PRIME_FILTER                = "BrowseDepthOnePrimeFilter";
    public final static String BROWSE_DEPTH_TWO_PRIME_FILTER                = "BrowseDepthTwoPrimeFilter";
    public final static String BROWSE_DEPTH_THREE_PLUS_PRIME_FILTER         = "BrowseDepthThreePlusPrimeFilter";
    /**
     * Brand search has SmartRefinement with and without PrimeFilter, but unlike text search there
     * is no PrimeFilter-only key.
     */
    public final static String BRAND_SEARCH_COUNT_SMART_REFINEMENT          = "BrandSearchCountSmartRefinement";
    public final static String BRAND_SEARCH_COUNT_SMART_REFINEMENT_WITH_PRIME_FILTER = "BrandSearchCountSmartRefinementWithPrimeFilter";
    public final static String COUNT_SEARCH_BROWSE_DEPTH_ONE                = "CountSearchBrowseDepthOne";
    public final static String COUNT_SEARCH_BROWSE_DEPTH_TWO                = "CountSearchBrowseDepthTwo";
    public final static String COUNT_SEARCH_BROWSE_DEPTH_THREE_PLUS         = "CountSearchBrowseDepthThreePlus";
    public final static String COUNT_CONTACT_INFO_SAVED               = "CountContactInfoSaved";
	/**
	 * The flash keys separate showing the prompt, turning flash on from the prompt, turning it on
	 * from the button, and a recognition made with flash.
	 */
	public final static String COUNT_FLASH_PROMPT_DISPLAYED 		  = "CountFlashPromptDisplayed";
    public final static String COUNT_FLASH_TURNED_ON_FROM_PROMPT      ="CountFlashTurnedOnFromPrompt";
    public final static String COUNT_FLASH_TURNED_ON_FROM_BUTTON      ="CountFlashTurnedOnFromButton";
    public final static String COUNT_PRODUCT_RECOGNIZED_WITH_FLASH    ="CountProductRecognizedWithFlash";

    public final static String COUNT_LOCKED_DETAILS                   ="CountLockedDetails";
    /**
     * Overlay has both WithBuyButton and NoBuyButton keys, while details has only a NoBuyButton
     * key.
     */
    public final static String COUNT_PRODUCT_OVERLAY_WITH_BUY_BUTTON  ="CountProductOverlayWithBuyButton";
	public static final String COUNT_PRODUCT_OVERLAY_NO_BUY_BUTTON = "CountProductOverlayNoBuyButton";
	public static final String COUNT_PRODUCT_DETAILS_NO_BUY_BUTTON = "CountProductDetailsNoBuyButton";
	/**
	 * The popup-maximum names run One through Seven and then an open-ended EightPlus key, eight in
	 * all, separate from CountTotalPopups.
	 */
	public static final String COUNT_MAX_POPUPS_ONE = "CountMaxPopupsOne";
	public static final String COUNT_MAX_POPUPS_TWO = "CountMaxPopupsTwo";
	public static final String COUNT_MAX_POPUPS_THREE = "CountMaxPopupsThree";
	public static final String COUNT_MAX_POPUPS_FOUR = "CountMaxPopupsFour";
	public static final String COUNT_MAX_POPUPS_FIVE = "CountMaxPopupsFive";
	public static final String COUNT_MAX_POPUPS_SIX = "CountMaxPopupsSix";
	public static final String COUNT_MAX_POPUPS_SEVEN = "CountMaxPopupsSeven";
	public static final String COUNT_MAX_POPUPS_EIGHT_PLUS = "CountMaxPopupsEightPlus";
	public static final String COUNT_TOTAL_POPUPS = "CountTotalPopups";
	/**
	 * Tracking-details counts are split by three orientations: portrait, left landscape and right
	 * landscape.
	 */
	public static final String COUNT_TRACKING_DETAILS_PORTRAIT = "CountTrackingDetailsPortrait";
	public static final String COUNT_TRACKING_DETAILS_LEFT_LANDSCAPE = "CountTrackingDetailsLeftLandscape";
	public static final String COUNT_TRACKING_DETAILS_RIGHT_LANDSCAPE = "CountTrackingDetailsRightLandscape";

	public static final String BARCODE_USED_SUPPLEMENTAL_CATALOG = "BarcodeUsedSupplementalCatalog";
	/**
	 * Send outcomes are keyed as successful or fail, and the click keys that follow trace the
	 * report dialog: overlay, cancel, default, details, more details, add comments and sent.
	 */
	public final static String COUNT_ERROR_REPORT_SEND_SUCCESSFUL    ="CountErrorReportSendSuccessful";
	public final static String COUNT_ERROR_REPORT_SEND_FAIL        ="CountErrorReportSendFail";
	public static final String CLICK_COUNT_ERROR_REPORT_OVERLAY = "ClickCountErrorReportOverlay";
	public static final String CLICK_COUNT_ERROR_REPORT_CANCEL = "ClickCountErrorReportCancel";
	public static final String CLICK_COUNT_ERROR_REPORT_DEFAULT = "ClickCountErrorReportDefault";
	public static final String CLICK_COUNT_ERROR_REPORT_DETAILS = "ClickCountErrorReportDetails";
	public static final String CLICK_COUNT_ERROR_REPORT_MORE_DETAILS = "ClickCountErrorReportMoreDetails";
	public static final String CLICK_COUNT_ERROR_REPORT_MORE_DETAILS_ADD_COMMENTS = "ClickCountErrorReportMoreDetailsAddComments";
	public static final String CLICK_COUNT_ERROR_REPORT_MORE_DETAILS_SENT = "ClickCountErrorReportMoreDetailsSent";
	public final static String CLICK_COUNT_MORE_HELP ="ClickCountMoreHelp";

	/**
	 * There are four history-sort keys, one per sort option: date, AZ, category and search type.
	 */
	public static final String COUNT_HISTORY_SORT_DATE = "CountHistorySortDate";
	public static final String COUNT_HISTORY_SORT_AZ = "CountHistorySortAZ";
	public static final String COUNT_HISTORY_SORT_CATEGORY = "CountHistorySortCategory";
	public static final String COUNT_HISTORY_SORT_SEARCH_TYPE = "CountHistorySortSearchType";
	/**
	 * Edited and saved text canvases are counted under separate keys.
	 */
	public static final String COUNT_TEXT_CANVASES_EDITED = "CountTextCanvasesEdited";
	public static final String COUNT_TEXT_CANVASES_SAVED = "CountTextCanvasesSaved";
	public static final String COUNT_HISTORY_ITEMS_BULK_DELETED = "CountHistoryItemsBulkDeleted";
}
