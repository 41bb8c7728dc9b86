package com.a9.flow.product;

import android.content.Context;

import com.a9.flow.R;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Class to abstract any specific A9 product behavior
 *
 */
public class FlowProduct {

	/**
	 * String identifying the Mobile App product group
	 */
	public static final String PRODUCT_MOBILE_APP = "mobile_application_display_on_website";

	/**
	 * String identifying the Music Track product group
	 */
	public static final String PRODUCT_MUSIC_TRACK = "digital_music_track_display_on_website";

	/**
	 * String identifying the Music Album product group
	 */
	public static final String PRODUCT_MUSIC_ALBUM = "digital_music_album_display_on_website";

	/**
	 * String identifying the Music Artist product group
	 */
	public static final String PRODUCT_MUSIC_ARTIST = "digital_music_artist_display_on_website";

	/**
	 * String identifying the eBook product group
	 */
	public static final String PRODUCT_EBOOK = "ebooks_display_on_website";

	/**
	 * String identifying the Kindle Edition product group
	 */
	public static final String KINDLE_EDITION = "kindle_edition";
	
	/**
	 * Availability text is lower-cased before it is compared with this value, so it must stay
	 * lower-case.
	 */
	private static final String PREORDER = "pre-order";

	/**
	 * These are the only group ids for which isSupported can return true. Matching is exact and
	 * case-sensitive. The mobile app, music and ebook groups above are not in this set.
	 */
	private static Set<String> m_supportedGroups;
    static {
    	m_supportedGroups = new HashSet<String>();
    	m_supportedGroups.add("book_display_on_website");
    	m_supportedGroups.add("music_display_on_website");
    	m_supportedGroups.add("video_games_display_on_website");
    	m_supportedGroups.add("software_display_on_website");
    	m_supportedGroups.add("dvd_display_on_website");
    	m_supportedGroups.add("magazine_display_on_website");
    	m_supportedGroups.add("toy_display_on_website");
    	m_supportedGroups.add("pc_display_on_website");
    	m_supportedGroups.add("ce_display_on_website");
    	m_supportedGroups.add("home_improvement_display_on_website");
    	m_supportedGroups.add("kitchen_display_on_website");
    	m_supportedGroups.add("wireless_display_on_website");
    	m_supportedGroups.add("health_and_beauty_display_on_website");
    	m_supportedGroups.add("beauty_display_on_website");
    	m_supportedGroups.add("grocery_display_on_website");
    	m_supportedGroups.add("amazon_devices_display_on_website");
    	m_supportedGroups.add("digital_device_acc_display_on_website");
    	m_supportedGroups.add("network_media_player_display_on_website");
    	m_supportedGroups.add("home_display_on_website");
    	m_supportedGroups.add("home_theater_display_on_website");
    	m_supportedGroups.add("speakers_display_on_website");
    }

	/**
	 * Holds the same value as PRODUCT_EBOOK, plus two further digital text groups.
	 */
	public static final Set<String> PRODUCT_KINDLE_GROUP_IDS;
    static {
    	PRODUCT_KINDLE_GROUP_IDS = new HashSet<String>();
    	PRODUCT_KINDLE_GROUP_IDS.add("ebooks_display_on_website");
    	PRODUCT_KINDLE_GROUP_IDS.add("digitaltextfeeds_display_on_website");
		PRODUCT_KINDLE_GROUP_IDS.add("digital_documents_display_on_website");
    }
    
	public static final Set<String> PRODUCT_VIDEO_GROUP_IDS;
    static {
    	PRODUCT_VIDEO_GROUP_IDS = new HashSet<String>();
    	PRODUCT_VIDEO_GROUP_IDS.add("download_tv_episode_display_on_website");
    	PRODUCT_VIDEO_GROUP_IDS.add("download_tv_season_display_on_website");
		PRODUCT_VIDEO_GROUP_IDS.add("download_tv_series_display_on_website");
		PRODUCT_VIDEO_GROUP_IDS.add("download_movie_display_on_website");
    }
    
	/**
	 * Determines if the product is a supported Flow product or not
	 */
	public static boolean isSupported(Product p) {
	    // Returns false when basic info is missing, the group id is not listed, or a minimum
	    // purchase threshold applies. The null check comes first so the later calls never run on a
	    // null.
	    return (p.getBasicProduct() != null && m_supportedGroups.contains( p.getBasicProduct().getProductGroupId() ) && !p.getBasicProduct().isMinPurchaseThresholdRequired());
	}
	
	/**
	 * Determines if the product is a Mobile App or not
	 */
	public static boolean isMobileApp(Product p) {
		// This expects non-null basic product info, as do isMusic and isKindleBook. Only
		// isSupported checks for null.
		return PRODUCT_MOBILE_APP.equals(p.getBasicProduct().getProductGroupId());
	}
	
	/**
	 * Determines if the product is a Music product or not
	 */
	public static boolean isMusic(Product p)
	{
	    String groupId = p.getBasicProduct().getProductGroupId();
		return PRODUCT_MUSIC_TRACK.equals(groupId) || PRODUCT_MUSIC_ALBUM.equals(groupId) || PRODUCT_MUSIC_ARTIST.equals(groupId);
	}

	/**
	 * Determines if the product is a Kindle book product or not
	 */
	public static boolean isKindleBook(Product p)
	{
	    return PRODUCT_KINDLE_GROUP_IDS.contains(p.getBasicProduct().getProductGroupId());
	}
	
	/**
	 * Returns the correct Buy action for the product
	 * @param context any context
	 * @param basicProductInfo BasicProductInfo of the product in question
	 * @return Buy action text
	 */
		public static String getBuyActionText(Context context, BasicProductInfo basicProductInfo) {
			// This is a case-insensitive substring test. For example, "Available for Pre-Order"
			// lower-cases to "available for pre-order" and gets the preorder text. Locale.US keeps
			// the lower-casing independent of the device locale. Null info or null availability
			// falls through to buy now.
			if(basicProductInfo != null && basicProductInfo.getAvailability() != null && basicProductInfo.getAvailability().toLowerCase(Locale.US).contains(PREORDER)) {
				return context.getResources().getString(R.string.preorder);
			}
			return context.getResources().getString(R.string.buyNow);
		}
}
