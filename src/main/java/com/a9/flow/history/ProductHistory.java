/*
 * Saves each scan (product, SC product, text, text canvas or brand) as a row of the
 * products_history table through ORMLite, and reads that history back for display. The static add
 * and fill helpers build a ProductHistoryItem, copy the scan's fields into it and save it, logging
 * database failures instead of rethrowing them; each row is keyed by the id column, whose source
 * differs by scan kind. Reads go through getItemsWithScanType, which runs one query per history
 * subclass using the search_type ids that subclass claims, then merges the results and, when a
 * limit is given, keeps only the newest by timestamp. The remove, count and lookup helpers log
 * errors and return 0, false or null. Each instance maps its raw category code to a display label
 * through a shared static table, works out its ScanType lazily and keeps a decoded thumbnail
 * bitmap that is not stored in the database.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.SCProductInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The {@code ProductHistory} is used to store information about the user's scan history
 * locally on-device.
 * <p>
 * It uses the ORMLite library to store records in a local database on-device for consumption
 * later.
 */
@DatabaseTable(tableName = "products_history")
public abstract class ProductHistory<T> extends DatabaseBaseModel<T, String> {
    /**
     * Log tag passed to every FlowLog call in this class.
     */
    private static final String TAG = "ProductHistory";

    //when searchType is list this is used to decode strings
    protected static final String LIST_DELIMITER = "|";

    /**
     * Maps the raw value stored in the category column to the label returned by getCategory. It is
     * filled once in the static block below and only read after that, so every instance shares the
     * same table.
     */
    private static Map<String, String> sCategoryCodeToFlowCategory = new HashMap<String, String>();

    /**
     * Label that getCategory returns for any category code missing from the table, including a
     * null category.
     */
    private static final String OTHER_PRODUCTS = "Other Products";

    static {
        // Keys in this first group are product group codes, which fillProduct copies into the
        // category column from the product's basic info.
        sCategoryCodeToFlowCategory.put("book_display_on_website", "Books");
        sCategoryCodeToFlowCategory.put("music_display_on_website", "Music");
        sCategoryCodeToFlowCategory.put("classical_display_on_website", "Classical");
        sCategoryCodeToFlowCategory.put("us_display_on_website", "US");
        sCategoryCodeToFlowCategory.put("video_display_on_website", "Videos");
        sCategoryCodeToFlowCategory.put("gift_display_on_website", "Gifts");
        sCategoryCodeToFlowCategory.put("toy_display_on_website", "Toys");
        sCategoryCodeToFlowCategory.put("ecards_display_on_website", "eCards");
        sCategoryCodeToFlowCategory.put("universal_catalog_display_on_website", "Universal Catalog");
        sCategoryCodeToFlowCategory.put("home_improvement_display_on_website", "Home Improvement");
        sCategoryCodeToFlowCategory.put("video_games_display_on_website", "Video Games");
        sCategoryCodeToFlowCategory.put("software_display_on_website", "Software");
        sCategoryCodeToFlowCategory.put("pro_tools_display_on_website", "Pro Tools");
        sCategoryCodeToFlowCategory.put("kitchen_display_on_website", "Kitchen");
        sCategoryCodeToFlowCategory.put("lawn_and_garden_display_on_website", "Lawn & Garden");
        sCategoryCodeToFlowCategory.put("dvd_display_on_website", "DVD");
        sCategoryCodeToFlowCategory.put("delivers_advantage_display_on_website", "Delivers Advantage");
        sCategoryCodeToFlowCategory.put("theatrical_release_display_on_website", "Theatrical Release");
        sCategoryCodeToFlowCategory.put("wireless_display_on_website", "Wireless");
        sCategoryCodeToFlowCategory.put("photo_display_on_website", "Photo");
        sCategoryCodeToFlowCategory.put("health_and_beauty_display_on_website", "Health & Beauty");
        sCategoryCodeToFlowCategory.put("digital_display_on_website", "Digital");
        sCategoryCodeToFlowCategory.put("downloadable_music_display_on_website", "Downloadable Music");
        sCategoryCodeToFlowCategory.put("downloadable_text_display_on_website", "Downloadable Texts");
        sCategoryCodeToFlowCategory.put("downloadable_software_display_on_website", "Downloadable Software");
        sCategoryCodeToFlowCategory.put("wir_phone_display_on_website", "Wireless Phones");
        sCategoryCodeToFlowCategory.put("wir_plan_display_on_website", "Wireless Plans");
        sCategoryCodeToFlowCategory.put("wir_plan_option_display_on_website", "Wireless Plan Options");
        sCategoryCodeToFlowCategory.put("wir_phone_accessory_display_on_website", "Wireless Phone Accessory");
        sCategoryCodeToFlowCategory.put("baby_product_display_on_website", "Baby Products");
        sCategoryCodeToFlowCategory.put("wir_bundle_display_on_website", "Wireless Bundle");
        sCategoryCodeToFlowCategory.put("pc_display_on_website", "PC");
        sCategoryCodeToFlowCategory.put("imaginarium_display_on_website", "Imaginarium");
        sCategoryCodeToFlowCategory.put("magazine_display_on_website", "Magazine");
        sCategoryCodeToFlowCategory.put("english_book_display_on_website", "English Books");
        sCategoryCodeToFlowCategory.put("restaurant_menu_display_on_website", "Restaurant Menus");
        sCategoryCodeToFlowCategory.put("paper_sporting_goods_display_on_website", "");
        sCategoryCodeToFlowCategory.put("apparel_display_on_website", "Apparel");
        sCategoryCodeToFlowCategory.put("beauty_display_on_website", "Beauty");
        sCategoryCodeToFlowCategory.put("food_and_beverage_display_on_website", "Food and Beverage");
        sCategoryCodeToFlowCategory.put("furniture_display_on_website", "Furniture");
        sCategoryCodeToFlowCategory.put("jewelry_display_on_website", "Jewelry");
        sCategoryCodeToFlowCategory.put("luggage_display_on_website", "Luggage");
        sCategoryCodeToFlowCategory.put("pet_products_display_on_website", "Pet Products");
        sCategoryCodeToFlowCategory.put("sports_display_on_website", "Sports");
        sCategoryCodeToFlowCategory.put("home_display_on_website", "Home");
        sCategoryCodeToFlowCategory.put("cadillac_display_on_website", "Cadillac");
        sCategoryCodeToFlowCategory.put("media_display_on_website", "Media");
        sCategoryCodeToFlowCategory.put("gift_card_display_on_website", "Gift Cards");
        sCategoryCodeToFlowCategory.put("office_product_display_on_website", "Office Products");
        sCategoryCodeToFlowCategory.put("travel_store_display_on_website", "Travel Store");
        sCategoryCodeToFlowCategory.put("watch_display_on_website", "Watches");
        sCategoryCodeToFlowCategory.put("loose_stones_display_on_website", "Loose Stones");
        sCategoryCodeToFlowCategory.put("gourmet_display_on_website", "Gourmet");
        sCategoryCodeToFlowCategory.put("local_directories_display_on_website", "Local Directories");
        sCategoryCodeToFlowCategory.put("musical_instruments_display_on_website", "Musical Instruments");
        sCategoryCodeToFlowCategory.put("hobby_display_on_website", "Hobby");
        sCategoryCodeToFlowCategory.put("gift_certificates_display_on_website", "Gift Certificates");
        sCategoryCodeToFlowCategory.put("loose_diamonds_display_on_website", "Loose Diamonds");
        sCategoryCodeToFlowCategory.put("automotive_display_on_website", "Automotive");
        sCategoryCodeToFlowCategory.put("digital_documents_display_on_website", "Digital Documents");
        sCategoryCodeToFlowCategory.put("ring_setting_display_on_website", "Ring Settings");
        sCategoryCodeToFlowCategory.put("jewelry_service_display_on_website", "Jewelry Services");
        sCategoryCodeToFlowCategory.put("philanthropy_display_on_website", "Philanthropy");
        sCategoryCodeToFlowCategory.put("prime_display_on_website", "Prime");
        sCategoryCodeToFlowCategory.put("authority_display_on_website", "Authority");
        sCategoryCodeToFlowCategory.put("shoes_display_on_website", "Shoes");
        sCategoryCodeToFlowCategory.put("free_gift_card_display_on_website", "Free Gift Cards");
        sCategoryCodeToFlowCategory.put("webservices_display_on_website", "Web Services");
        sCategoryCodeToFlowCategory.put("library_services_display_on_website", "Library Services");
        sCategoryCodeToFlowCategory.put("video_download_display_on_website", "Video Downloads");
        sCategoryCodeToFlowCategory.put("major_appliances_display_on_website", "Major Appliances");
        // These four codes share one label, as do the three digital music codes further down, so
        // once getCategory has mapped a row its original code can no longer be told apart.
        sCategoryCodeToFlowCategory.put("download_tv_series_display_on_website", "Amazon Instant Video");
        sCategoryCodeToFlowCategory.put("download_tv_episode_display_on_website", "Amazon Instant Video");
        sCategoryCodeToFlowCategory.put("download_tv_season_display_on_website", "Amazon Instant Video");
        sCategoryCodeToFlowCategory.put("download_movie_display_on_website", "Amazon Instant Video");
        sCategoryCodeToFlowCategory.put("grocery_display_on_website", "Grocery");
        sCategoryCodeToFlowCategory.put("biss_display_on_website", "Industrial & Scientific");
        sCategoryCodeToFlowCategory.put("digital_book_service_display_on_website", "Digital Book Service");
        sCategoryCodeToFlowCategory.put("ebooks_display_on_website", "eBooks");
        sCategoryCodeToFlowCategory.put("download_sport_event_display_on_website", "Download Sport Events");
        sCategoryCodeToFlowCategory.put("digitaltextfeeds_display_on_website", "Digital Text Feeds");
        sCategoryCodeToFlowCategory.put("construction_tools_display_on_website", "Construction Tools");
        sCategoryCodeToFlowCategory.put("woodworking_tools_display_on_website", "Woodworking Tools");
        sCategoryCodeToFlowCategory.put("power_tools_display_on_website", "Power Tools");
        sCategoryCodeToFlowCategory.put("hand_tools_display_on_website", "Hand Tools");
        sCategoryCodeToFlowCategory.put("power_tool_access_display_on_website", "Power Tool Accessories");
        sCategoryCodeToFlowCategory.put("air_tools_display_on_website", "Air Tools");
        sCategoryCodeToFlowCategory.put("free_digitaltext_display_on_website", "Free Digital Texts");
        sCategoryCodeToFlowCategory.put("digital_music_track_display_on_website", "Digital Music");
        sCategoryCodeToFlowCategory.put("digital_music_album_display_on_website", "Digital Music");
        sCategoryCodeToFlowCategory.put("digital_music_artist_display_on_website", "Digital Music");
        sCategoryCodeToFlowCategory.put("advertising_display_on_website", "Advertising");
        sCategoryCodeToFlowCategory.put("download_sports_display_on_website", "Download Sports");
        sCategoryCodeToFlowCategory.put("amazon_devices_display_on_website", "Amazon Devices");
        sCategoryCodeToFlowCategory.put("digital_video_games_display_on_website", "Digital Video Games");
        sCategoryCodeToFlowCategory.put("digital_software_display_on_website", "Digital Software");
        sCategoryCodeToFlowCategory.put("wine_display_on_website", "Wine");
        sCategoryCodeToFlowCategory.put("portable_audio_video_display_on_website", "Portable Audio");
        sCategoryCodeToFlowCategory.put("educational_products_display_on_website", "Educational Products");
        sCategoryCodeToFlowCategory.put("audio_video_display_on_website", "Audio Video");
        sCategoryCodeToFlowCategory.put("tv_series_display_on_website", "TV Series");
        sCategoryCodeToFlowCategory.put("tv_season_display_on_website", "TV Seasons");
        sCategoryCodeToFlowCategory.put("tv_episode_display_on_website", "TV Episodes");
        sCategoryCodeToFlowCategory.put("bags_display_on_website", "Bags");
        sCategoryCodeToFlowCategory.put("alcoholic_beverage_display_on_website", "Alcoholic Beverages");
        sCategoryCodeToFlowCategory.put("audible_display_on_website", "Audible");
        sCategoryCodeToFlowCategory.put("used_video_games_display_on_website", "Used Video Games");
        sCategoryCodeToFlowCategory.put("service_provider_display_on_website", "Service Providers");
        sCategoryCodeToFlowCategory.put("online_content_display_on_website", "Online Content");
        sCategoryCodeToFlowCategory.put("network_media_player_display_on_website", "Network Media Players");
        sCategoryCodeToFlowCategory.put("receiver_amplifier_display_on_website", "Receiver Amplifier");
        sCategoryCodeToFlowCategory.put("speakers_display_on_website", "Speakers");
        sCategoryCodeToFlowCategory.put("home_theater_display_on_website", "Home Theater");
        sCategoryCodeToFlowCategory.put("television_display_on_website", "Television");
        sCategoryCodeToFlowCategory.put("car_audio_or_theater_display_on_website", "Car Audio Or Theater");
        sCategoryCodeToFlowCategory.put("gps_or_nav_system_display_on_website", "GPS or Navigation System");
        sCategoryCodeToFlowCategory.put("lighting_display_on_website", "Lighting");
        sCategoryCodeToFlowCategory.put("membership_display_on_website", "Membership");
        sCategoryCodeToFlowCategory.put("prescription_drugs_display_on_website", "Prescription Drugs");
        sCategoryCodeToFlowCategory.put("prescription_eyewear_display_on_website", "Prescription Eyewear");
        sCategoryCodeToFlowCategory.put("video_membership_display_on_website", "Video Membership");
        sCategoryCodeToFlowCategory.put("mobile_application_display_on_website", "Mobile Applications");
        sCategoryCodeToFlowCategory.put("cloud_software_display_on_website", "Cloud Software");
        sCategoryCodeToFlowCategory.put("art_and_craft_supply_display_on_website", "Arts & Crafts");
        sCategoryCodeToFlowCategory.put("electronic_gift_card_display_on_website", "Electornic Gift Cards");
        sCategoryCodeToFlowCategory.put("pc_accessory_display_on_website", "PC Accessories");
        sCategoryCodeToFlowCategory.put("financial_product_display_on_website", "Financial Products");
        sCategoryCodeToFlowCategory.put("handbag_display_on_website", "Handbags");
        sCategoryCodeToFlowCategory.put("eyewear_display_on_website", "Eyewear");
        sCategoryCodeToFlowCategory.put("motorcycle_display_on_website", "Motorcycle");
        sCategoryCodeToFlowCategory.put("collectibles_display_on_website", "Collectibles");
        sCategoryCodeToFlowCategory.put("handheld_or_pda_display_on_website", "Handheld or PDA");
        sCategoryCodeToFlowCategory.put("office_electronics_display_on_website", "Office Electronics");
        sCategoryCodeToFlowCategory.put("kindle_fire_display_on_website", "Kindle Fire");
        sCategoryCodeToFlowCategory.put("influencer_club_display_on_website", "Influencer");

        // Keys in this group are text type strings, which fillText and addTextCanvas store as the
        // category, so text rows also get a readable label.
        sCategoryCodeToFlowCategory.put("Website", "Website");
        sCategoryCodeToFlowCategory.put("Text", "Text");
        sCategoryCodeToFlowCategory.put("SMS", "SMS");
        sCategoryCodeToFlowCategory.put("Email", "Email");
        sCategoryCodeToFlowCategory.put("Phone", "Phone");
        sCategoryCodeToFlowCategory.put("Wifi", "Wifi");
        sCategoryCodeToFlowCategory.put("Location", "Location");
        sCategoryCodeToFlowCategory.put("Event", "Event");
        sCategoryCodeToFlowCategory.put("Contact", "Contact");
        // Text canvas rows are shown under the same "Text" label as plain text rows.
        sCategoryCodeToFlowCategory.put("Text Canvas", "Text");
        sCategoryCodeToFlowCategory.put("BRAND", "Brand");
    }

    /**
     * Primary key of the table, so two rows can never share an id. Each add helper picks its own
     * source for it: product ASIN, SC product UCSKU, raw QR text, readable text, brand string or a
     * caller-supplied canvas id.
     */
    @DatabaseField(columnName = "id", id = true)
    protected String id;
    /**
     * Numeric ScanType id. getScanType turns it back into a ScanType, and getItemsWithScanType
     * filters on this column.
     */
    @DatabaseField(columnName = "search_type")
    protected int searchType;
    /**
     * Raw category code or text type string as it was saved. Read it through getCategory only to
     * get the display label.
     */
    @DatabaseField(columnName = "category")
    protected String category;
    /**
     * The timestamp is the primary way of sorting data in the list.
     */
    @DatabaseField(canBeNull = false, throwIfNull = true, columnName = "timestamp")
    protected double timestamp;
    /**
     * Stored as an int flag; every add helper here that sets it uses 0.
     */
    @DatabaseField(columnName = "has_location")
    protected int hasLocation;
    @DatabaseField(columnName = "location_latitude")
    protected double latitude;
    @DatabaseField(columnName = "location_longitude")
    protected double longitude;
    @DatabaseField(columnName = "asin")
    protected String asin;
    /**
     * Pipe-joined list built by serializeList; it stays null when a product was saved with no
     * alternate ASINs.
     */
    @DatabaseField(columnName = "alternate_asins")
    protected String alternateAsins;
    @DatabaseField(columnName = "product_name")
    protected String productName;
    @DatabaseField(columnName = "qrcode")
    protected String qrcode;
    /**
     * useGetSet makes ORMLite read and write this column through getTextString and setTextString
     * rather than the field directly.
     */
    @DatabaseField(columnName = "text_string", useGetSet = true)
    protected String textString;
    /**
     * useGetSet makes ORMLite fill this column through setThumbnail, so loading a row from the
     * database also decodes its bitmap into mImageBitmap.
     */
    @DatabaseField(columnName = "thumbnail", dataType = DataType.BYTE_ARRAY, useGetSet = true)
    protected byte[] thumbnail;

    /**
     * Cached result of getScanType. It is not stored in the database; UNKNOWN means "not yet
     * worked out from searchType".
     */
    private ScanType mScanType = ScanType.UNKNOWN;
    /**
     * Filled only by setThumbnail. The add helpers assign thumbnail directly, so objects they
     * build never decode a bitmap.
     */
    private Bitmap mImageBitmap = null; // cache of image bitmap
    /**
     * Position of this entry in a displayed list, kept only in memory and set by callers through
     * setListPosition.
     */
    private int mListPosition = 0;

    /**
     * Hands the concrete subclass type to DatabaseBaseModel. The constructor can throw
     * SQLException, which is why each static helper builds its ProductHistoryItem inside a try
     * block.
     */
    public ProductHistory(Class<T> clazz) throws SQLException {
        super(clazz);
    }

    public String getId() {
        return id;
    }

    public void setId(String mId) {
        this.id = mId;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int mTypeDefault) {
        this.searchType = mTypeDefault;
    }

    public String getCategory() {
        // Turns the stored code into its display label. For example "book_display_on_website"
        // gives "Books" and "Text Canvas" gives "Text". An unknown or null code gives "Other
        // Products", because the table has no null key.
        return (sCategoryCodeToFlowCategory.containsKey(category)) ? sCategoryCodeToFlowCategory.get(category) : OTHER_PRODUCTS;
    }

    public void setCategory(String mCategory) {
        this.category = mCategory;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double mTimestamp) {
        this.timestamp = mTimestamp;
    }

    public int getHasLocation() {
        return hasLocation;
    }

    public void setHasLocation(int mHasLocation) {
        this.hasLocation = mHasLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double mLatitude) {
        this.latitude = mLatitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double mLongitude) {
        this.longitude = mLongitude;
    }

    public String getAsin() {
        return asin;
    }

    public void setAsin(String mAsin) {
        this.asin = mAsin;
    }

    public String getAlternateAsins() {
        return alternateAsins;
    }

    public void setAlternateAsins(String mAlternateAsins) {
        this.alternateAsins = mAlternateAsins;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String mProductName) {
        this.productName = mProductName;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String mQRCode) {
        this.qrcode = mQRCode;
    }

    public String getTextString() {
        return textString;
    }

    public void setTextString(String mTextString) {
        this.textString = mTextString;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    /**
     * Besides storing the bytes, this decodes them into the in-memory bitmap that getProductBitmap
     * returns. A null array keeps whatever bitmap was decoded before. Bytes that do not decode
     * leave mImageBitmap null, since BitmapFactory returns null for them.
     */
    public void setThumbnail(byte[] mThumbnail) {
        this.thumbnail = mThumbnail;
        if (mThumbnail != null) {
            mImageBitmap = BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
        }
    }

    public ScanType getScanType() {
        // Works out the type from searchType on first use and caches it. If the lookup itself
        // yields UNKNOWN, the lookup is repeated on each later call, and setting UNKNOWN through
        // setScanType has the same effect.
        if (mScanType == ScanType.UNKNOWN) {
            mScanType = ScanType.getScanTypeFromId(getSearchType());
        }
        return mScanType;
    }

    public void setScanType(ScanType mScanType) {
        this.mScanType = mScanType;
    }

    public String getMonthDayYear() {
        // The timestamp holds milliseconds from System.currentTimeMillis, so casting it to long
        // gives the Date instant. The US locale fixes the English month abbreviation, followed by
        // the unpadded day and the year, whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, y", Locale.US);
        return formatter.format(new Date((long) getTimestamp()));
    }

    /**
     * Turns the list into the pipe-joined string stored in the alternate_asins column; for example
     * ["A1","B2"] becomes "A1|B2".
     */
    private static String getAlternateAsinsString(List<String> alternateAsins) {
        return serializeList(alternateAsins);
    }

    /**
     * Saves a product that has an SC product record. The category is never set here, so
     * getCategory reports these rows as "Other Products". Any exception, including a null
     * argument, is caught and logged, so callers cannot tell whether the row was saved.
     */
    public static void addScProduct(SCProductInfo productInfo, List<String> alternateAsins, String barcode, ScanType scanType, byte[] image) {
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();
            // The UCSKU is the primary key, so a product saved here and one saved by fillProduct
            // with its ASIN end up as separate rows.
            productHistory.id = productInfo.getUCSKU();
            productHistory.productName = productInfo.getTitle();
            productHistory.searchType = scanType.getId();
            productHistory.hasLocation = 0;
            // Wall-clock milliseconds stored as a double; getItemsWithScanType sorts on this
            // value, so the newest scan comes first.
            productHistory.timestamp = System.currentTimeMillis();
            productHistory.thumbnail = image;
            productHistory.textString = productInfo.getExtractedBrand();
            productHistory.qrcode = barcode;

            // An empty or null list leaves the column null rather than storing an empty string.
            if (alternateAsins != null && alternateAsins.size() > 0) {
                productHistory.alternateAsins = getAlternateAsinsString(alternateAsins);
            }

            productHistory.save();

        } catch (Exception e) {
            FlowLog.e(TAG, "Cannot save SC product information to database", e);
        }
    }

    /**
     * Shared by the three addProduct variants. It copies the product fields and compresses the
     * thumbnail before saving. Any failure, such as a null thumbnail bitmap, is caught and logged,
     * and then no row is written at all.
     */
    public static void fillProduct(Product productInfo, List<String> alternateAsins, ScanType scanType, String a_queryStr, String a_queryId) {
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();

            // The ASIN is both the key and the asin column, so saving the same product again
            // targets the same primary key.
            productHistory.id = productInfo.getAsin();
            productHistory.asin = productInfo.getAsin();
            if (alternateAsins != null && alternateAsins.size() > 0) {
                productHistory.alternateAsins = getAlternateAsinsString(alternateAsins);
            }
            productHistory.productName = productInfo.getBasicProduct().getTitle();
            productHistory.searchType = scanType.getId();
            productHistory.hasLocation = 0;
            productHistory.timestamp = System.currentTimeMillis();
            // The product group id goes into category, which is the key getCategory looks up in
            // the static table.
            productHistory.category = productInfo.getBasicProduct().getProductGroupId();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Stores the bitmap as JPEG at quality 65 on the 0 to 100 scale, trading image detail
            // for a smaller stored blob.
            productInfo.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 65, stream);
            productHistory.thumbnail = stream.toByteArray();

            // Only one of these two is non-empty when the addProduct variants call this method;
            // plain addProduct passes empty strings for both.
            productHistory.textString = a_queryStr;
            productHistory.qrcode = a_queryId;

            productHistory.save();
        } catch (Exception e) {
            FlowLog.e(TAG, "Cannot fill product information", e);
        }
    }

    /**
     * Text rows are given the display word of their type (TextScanUtil.getTypeString).
     * TextType.findType matches "Phone", "Brand" and "Noun" to their types, but not "Website" (URL).
     */
    public static TextType findTextType(String a_textType) {
        // URL is checked first because TextType.findType does not match URL's display word. Any
        // other string, known or not, is passed on to findType unchanged.
        return TextScanUtil.getTypeString(TextType.URL).equals(a_textType) ? TextType.URL : TextType.findType(a_textType);
    }

    /**
     * Records a text scan. When the scan type is the generic text type, the text type decides a
     * more specific one: a phone type gives TEXT_PHONE and a URL type gives TEXT_URL. Any other
     * scan type is stored as passed in.
     */
    public static void addText(String a_text, String a_readableText, String a_textType, ScanType a_scanType) {
        TextType textType = findTextType(a_textType);

        // for the old API services, we would like to infer the type of the scantype based on original scan type
        ScanType scanType = a_scanType;
        // A text type is never both phone and URL, so at most one of these two branches changes
        // scanType.
        if (a_scanType == ScanType.TEXT_GENERIC) {
            if (textType == TextType.PHONE) {
                scanType = ScanType.TEXT_PHONE;
            }
            if (textType == TextType.URL) {
                scanType = ScanType.TEXT_URL;
            }
        }
        // The original type string, not the resolved TextType, is what ends up in the category
        // column.
        fillText(a_text, a_readableText, a_textType, scanType);
    }

    /**
     * Writes a text row. qrcode holds the raw text and textString the readable text, so both forms
     * are kept whichever of them becomes the id.
     */
    private static void fillText(String a_text, String a_readableText, String a_textType, ScanType a_scanType) {
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();
            // The id decides which scans collapse into one row: QR codes with identical raw text
            // share a key, while other text scans share a key when their readable text matches.
            if (a_scanType == ScanType.QR_CODE) {
                productHistory.id = a_text; // a QR code is identified by its raw text
            } else {
                productHistory.id = a_readableText;
            }
            productHistory.textString = a_readableText;
            productHistory.qrcode = a_text;
            productHistory.hasLocation = 0;
            productHistory.timestamp = System.currentTimeMillis();
            // The type string is stored as the category, so getCategory maps values such as
            // "Phone" or "Website" to their labels and any other value to "Other Products".
            productHistory.category = a_textType;
            productHistory.searchType = a_scanType.getId();

            productHistory.save();

        } catch (Exception e) {
            FlowLog.e(TAG, "Cannot fill text information", e);
        }
    }

    /**
     * Saves a product with neither a query string nor a query id, so textString and qrcode are
     * stored as empty strings.
     */
    public static void addProduct(Product productInfo, List<String> alternateAsins, ScanType scanType) {
        fillProduct(productInfo, alternateAsins, scanType, "", "");
    }


    /**
     * Saves the query string in textString and leaves qrcode empty.
     */
    public static void addProductWithQueryString(Product productInfo, List<String> alternateAsins, ScanType scanType, String a_queryStr) {
        fillProduct(productInfo, alternateAsins, scanType, a_queryStr, "");
    }

    /**
     * Saves the query id in qrcode and leaves textString empty.
     */
    public static void addProductWithQueryId(Product productInfo, List<String> alternateAsins, ScanType scanType, String a_queryId) {
        fillProduct(productInfo, alternateAsins, scanType, "", a_queryId);
    }

    /**
     * Saves a text canvas row keyed by the caller's id. Here qrcode holds the actionable text and
     * textString the formatted text, the reverse of the readable and raw text order in fillText.
     */
    public static void addTextCanvas(String a_id, String a_formattedText, String a_actionableText, String a_title, byte[] a_thumbnail, String a_textType, ScanType a_scanType) {
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();

            productHistory.id = a_id;
            productHistory.category = a_textType;
            productHistory.textString = a_formattedText;
            productHistory.qrcode = a_actionableText;
            productHistory.searchType = a_scanType.getId();
            productHistory.timestamp = System.currentTimeMillis();
            productHistory.thumbnail = a_thumbnail;

            // A missing thumbnail only triggers a warning; the row is still saved, and it shows no
            // image because no bitmap is ever decoded for it.
            if (a_thumbnail == null) {
                FlowLog.w(TAG, "Thumbnail for text canvas is null");
            }

            productHistory.productName = a_title;

            productHistory.save();
        } catch (Exception e) {
            FlowLog.e(TAG, "Cannot add text canvas to database", e);
        }
    }

    /**
     * Rewrites the text fields of an existing canvas row whose id equals a_uId. If no row has that
     * id, nothing changes, and the affected-row count from update is discarded.
     */
    public static void updateTextCanvas(String a_uId, String a_formattedText, String a_actionableText, String a_title, byte[] a_image, String a_textType, ScanType a_scanType) {
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();

            UpdateBuilder<ProductHistoryItem, String> updateBuilder = productHistory.updateBuilder();
            // set the criteria like you would a QueryBuilder
            updateBuilder.where().eq("id", new SelectArg(a_uId));

            // Update values in table
            updateBuilder.updateColumnValue("category", new SelectArg(a_textType));
            // Updating the timestamp moves the edited canvas to the top of the recent-items list.
            updateBuilder.updateColumnValue("search_type", a_scanType.getId());
            updateBuilder.updateColumnValue("timestamp", System.currentTimeMillis());

            // Argument part of query
            SelectArg productNameArg = new SelectArg(a_title);
            // Wrapping the user-entered strings in SelectArg binds them as query arguments, not
            // literal SQL text, so quotes in a title or text are passed through as data.
            SelectArg qrcodeArg = new SelectArg(a_actionableText);
            SelectArg textStringArg = new SelectArg(a_formattedText);

            updateBuilder.updateColumnValue("product_name", productNameArg);
            updateBuilder.updateColumnValue("qrcode", qrcodeArg);
            updateBuilder.updateColumnValue("text_string", textStringArg);

            // Make the update
            updateBuilder.update();
        } catch (Exception e) {
            FlowLog.e(TAG, "Cannot update text canvas in database", e);
        }
    }

    /**
     * Changes a text entry by deleting the row keyed by oldText and adding a fresh one for
     * newText. It does nothing when the two are equal, and oldText must not be null because equals
     * is called on it.
     */
    public static void replaceText(String oldText, String newText, String textTypeString) {
        if (!oldText.equals(newText)) {
            removeItem(oldText);
            // The new row goes through addText with the generic text type, so a phone or URL type
            // upgrades the scan type. fillText then keys the row by newText, the readable text, so
            // the id stays aligned with what the next replaceText call will delete.
            addText(TextScanUtil.makeQRcodeFormat(newText, findTextType(textTypeString)), newText,
                    textTypeString, ScanType.TEXT_GENERIC);
        }
    }

    /**
     * Saves a brand keyed by its brand string, with the brand filter kept in textString. A null
     * brand is logged and skipped. Only SQLException is caught, so a runtime exception such as a
     * null scanType reaches the caller.
     */
    public static void addBrand(String brandString, String brandFilter, ScanType scanType, byte[] thumbnail) {
        if (brandString == null) {
            FlowLog.e(TAG, "Null brand string cannot be added to the database.");
        } else {
            try {
                ProductHistoryItem productHistory = new ProductHistoryItem();
                productHistory.id = brandString;
                productHistory.searchType = scanType.getId();
                productHistory.category = TextType.BRAND.getValue();
                productHistory.textString = brandFilter;
                productHistory.timestamp = System.currentTimeMillis();
                productHistory.thumbnail = thumbnail;

                productHistory.save();
            } catch (SQLException e) {
                FlowLog.e(TAG, "Cannot save brand to database", e);
            }
        }
    }

    /**
     * Returns the number of rows deleted: 0 when no row has that id or when the delete fails, and
     * the failure is then logged.
     */
    public static int removeItem(String delete_id) {
        int ret = 0;
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();
            ret = productHistory.deleteById(delete_id);
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot remove item with id " + delete_id, e);
        }
        return ret;
    }

    /**
     * Logs every history row at info level through toString. A failure is logged without the
     * exception itself.
     */
    public static void printDb() {
        try {
            FlowLog.i(TAG, getAllItems().toString());
        } catch (Exception e) {
            FlowLog.e(TAG, "Error in printing database");
        }
    }

    @Override
    public String toString() {

        // Lists every stored column except the thumbnail, so the log line does not carry the image
        // bytes.
        String ret = "ProductHistory [";
        ret += "ID=" + id;
        ret += ", searchType=" + searchType;
        ret += ", category=" + category;
        ret += ", timestamp=" + timestamp;
        ret += ", hasLocation=" + hasLocation;
        ret += ", latitude=" + latitude;
        ret += ", longitude=" + longitude;
        ret += ", asin=" + asin;
        ret += ", alternateAsins=" + alternateAsins;
        ret += ", productName=" + productName;
        ret += ", qrcode=" + qrcode;
        ret += ", textString=" + textString;
        ret += "]";

        return ret;
    }

    /**
     * Responsible for creating a collection of ProductHistory<?> object instances which can
     * then be used to make the necessary query calls to filter for ScanType values.
     *
     * @return A list of the scantype objects
     * @throws SQLException
     */
    private static Collection<ProductHistory<?>> getAllScanTypeObjects() throws SQLException {
        // One instance of each history subclass, seven in all. getItemsWithScanType runs one query
        // per instance. Any of these constructors may throw SQLException, which is passed on to
        // the caller.
        Collection<ProductHistory<?>> collection = new ArrayList<ProductHistory<?>>(7);
        collection.add(new HistoryProduct());
        collection.add(new HistoryContact());
        collection.add(new HistoryTextCanvas());
        collection.add(new HistoryText());
        collection.add(new HistorySearch());
        collection.add(new HistoryBrand());
        collection.add(new HistoryScProduct());
        return collection;
    }

    /**
     * Responsible for filtering all of the scantypes to allow for filtering down and
     * returning different length results which might be interesting to the caller.
     *
     * @param a_limit The maximum number of results to return (Can be -1 so as to remove cap)
     * @param a_scanTypeId The scantype to filter by (Can be -1 so as to remove filter)
     * @return A valid list of scantype objects if valid, otherwise empty list
     * @throws SQLException
     */
    private static List<ProductHistory<?>> getItemsWithScanType(final int a_limit, final int a_scanTypeId) throws SQLException {
        // Results are added in subclass order. Without a limit they stay in that order, and with a
        // limit they are re-sorted below.
        List<ProductHistory<?>> result = new ArrayList<ProductHistory<?>>();

        // For each of the different object subclasses, do query using different subsets of the array of search types
        for (ProductHistory<?> type : getAllScanTypeObjects()) {
            // The unchecked cast gives queryBuilder and query a concrete type argument, so rows
            // from each subclass can go into one shared list.
            ProductHistory<ProductHistory<?>> productType = (ProductHistory<ProductHistory<?>>) type;
            QueryBuilder<ProductHistory<?>, String> queryBuilder = productType.queryBuilder();

            Where<ProductHistory<?>, String> where = queryBuilder.where();

            // Redefine the set of search types to filter by
            List<Integer> scantypes;
            // A specific id applies that single search type to every subclass query; -1 lets each
            // subclass use its own list from getScanTypeIds.
            if (a_scanTypeId != -1) {
                scantypes = new ArrayList<Integer>(1);
                scantypes.add(a_scanTypeId);
            } else {
                scantypes = type.getScanTypeIds();
            }

            // Filter by the search types
            where.in("search_type", scantypes);

            // With a limit, take only the most recent entries of each subclass (by timestamp)
            if (a_limit >= 0) {
                queryBuilder.orderBy("timestamp", false); // asc = false
                // Each subclass returns at most a_limit rows, so the merged list can hold up to
                // seven times a_limit rows before it is trimmed below.
                queryBuilder.limit((long)a_limit);
            }

            // Perform the actual query
            result.addAll(productType.query(queryBuilder.prepare()));
        }

        // Merges the per-subclass top rows into one list ordered by time. For example, with a
        // limit of 3, two subclasses could each return 3 rows; sorting all 6 and keeping the first
        // 3 yields the 3 newest overall.
        if (a_limit >= 0) {
            Collections.sort(result, new Comparator<ProductHistory<?>>() {
                @Override
                public int compare(ProductHistory<?> lhs, ProductHistory<?> rhs) {
                    // Returns 1 when rhs is newer, so the newest timestamp sorts first; equal
                    // timestamps compare as 0 and keep their merge order because Collections.sort
                    // is stable.
                    return rhs.getTimestamp() > lhs.getTimestamp() ? 1 : rhs.getTimestamp() < lhs.getTimestamp() ? -1 : 0;
                }
            });

            if (result.size() > a_limit) {
                // The kept range is a view of the sorted list from subList, not a separate copy.
                result = result.subList(0, Math.max(1, Math.min(result.size(), a_limit)));
            }
        }

        return result;
    }

    /**
     * Responsible for returning all ProductHistoryItem objects which are stored within
     * the database.
     *
     * @return A 'List' of all ProductHistory<?> object instances
     * @throws SQLException In case there is a problem with the database query methods
     */
    public static List<ProductHistory<?>> getAllItems() throws SQLException {
        // -1 for both arguments removes the limit and the scan type filter, so every subclass's
        // rows come back in subclass order, unsorted.
        return getItemsWithScanType(-1, -1);
    }

    /**
     * Responsible for returning a subset of ProductHistoryItem objects which are stored within
     * the database, notably the top X number of them, as decided by the timestamp column.
     *
     * @param a_limit Indicates the number of results to return (most recent first)
     * @return A 'List' of a subset of ProductHistory<?> object instances
     * @throws SQLException In case there is a problem with the database query methods
     */
    public static List<ProductHistory<?>> getRecentItems(int a_limit) throws SQLException {
        // Only the limit applies; the scan type filter stays off, so a_limit rows are taken across
        // all subclasses combined.
        return getItemsWithScanType(a_limit, -1);
    }

    /**
     * Responsible for returning the sums of all the entries in the history DB table.
     *
     * @return The count of all items in the history DB table.
     */
    public static long getCount() {
        // Counts every row in the table, whatever its scan type. Returns 0 if the count query
        // fails.
        long countOf = 0;
        try {
            countOf = (new ProductHistoryItem()).countOf();
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot get count of Product History table", e);
        }
        return countOf;
    }

    /**
     * True only when a row with this id exists; a failed query is logged and reported as false.
     */
    public static boolean hasHistoryItem(String a_id) {
        boolean hasItem = false;
        try {
            ProductHistoryItem obj = (new ProductHistoryItem()).queryForId(a_id);
            hasItem = (obj != null);
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot query with id " + a_id, e);
        }

        return hasItem;
    }

    /**
     * Returns the row with this id, or null when none exists or the query fails.
     */
    public static ProductHistory<?> getHistoryItem(String a_id) {
        ProductHistory<ProductHistoryItem> history = null;
        try {
            history = (new ProductHistoryItem()).queryForId(a_id);
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot query with id " + a_id, e);
        }
        return history;
    }

    /**
     * Responsible for removing all items which are contained within the products_history
     * table and returning the number of rows deleted.
     *
     * @return The number of rows deleted
     */
    public static int clearHistory() {
        // A delete builder with no where clause removes every row of the table; the result is the
        // deleted-row count, or 0 on failure.
        int delete = 0;
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();
            DeleteBuilder<ProductHistoryItem, String> prepareDelete = productHistory.deleteBuilder();
            delete = prepareDelete.delete();
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot clear history items", e);
        }
        return delete;
    }

    /**
     * Responsible for removing items from the ProductHistory table according to their
     * primary key values (in this case String types) given the incoming Collection.
     *
     * @param a_idsToRemove The ids of the items to remove
     */
    public static void removeHistoryItems(Collection<String> a_idsToRemove) {
        try {
            ProductHistoryItem productHistory = new ProductHistoryItem();
            // Deletes every row whose primary key appears in the collection; ids with no row are
            // skipped, and a failure is logged without reporting what was deleted.
            productHistory.deleteIds(a_idsToRemove);
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot remove history items", e);
        }
    }

    /**
     * Null unless setThumbnail received bytes that decode to an image, such as when ORMLite loads
     * a row with a stored thumbnail.
     */
    public Bitmap getProductBitmap() {
        return mImageBitmap;
    }

    /**
     * Upper-cases with the US locale so sort order does not change with the device language. The
     * title must be non-null, or this throws.
     */
    public String getSortingTitle() {
        return getTitle().toUpperCase(Locale.US);
    }

    /**
     * Shows the cached bitmap, which is null for entries that never decoded a thumbnail.
     */
    public void setViewImage(ImageView image) {
        image.setImageBitmap(getProductBitmap());
    }

    /**
     * Each subclass decides what tapping its entry does in the given Activity.
     */
    public abstract void handleOnClick(final Activity activity);

    /**
     * Returns the field to use as the title in a history list entry or search view.
     *
     * @return Resolved String title to use
     */
    public String getTitle() {
        return getProductName();
    }

    /**
     * The search_type values this subclass claims; getItemsWithScanType filters that subclass's
     * query with them when no single scan type is requested.
     */
    public abstract List<Integer> getScanTypeIds();

    /**
     * Inverse of serializeList. Null or empty input gives an empty list. Pieces keep their order,
     * and every whitespace character is removed from each one.
     */
    protected final static ArrayList<String> deserializeListString(String listString) {
        ArrayList<String> result = new ArrayList<String>();
        if (listString == null || listString.isEmpty())
            return result;

        // String.split drops trailing empty pieces but keeps leading ones: "A1 | B2|" gives
        // ["A1","B2"], while "|A1" gives ["", "A1"].
        for (String s : listString.split("[" + LIST_DELIMITER + "]"))
            result.add(s.replaceAll("\\s", ""));

        return result;
    }

    /**
     * Puts the delimiter only between items, so ["A1"] gives "A1" and an empty list gives an empty
     * string. A null list throws, which is why callers check for null first.
     */
    protected final static String serializeList(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0)
                builder.append(LIST_DELIMITER);
            builder.append(list.get(i));
        }
        return builder.toString();
    }

    /**
     * In-memory only; nothing here reads it apart from this getter.
     */
    public int getListPosition() {
        return mListPosition;
    }

    public void setListPosition(int a_pos) {
        mListPosition = a_pos;
    }
}
