/*
 * Turns a full-details lookup response into two ordered lists of label/value pairs held by a
 * FullDetails: product attributes and description sections. detailsParsing reads the response's
 * attribute map by fixed keys. It renames each key it finds to a display label and adds it to the
 * details list in a fixed order. It then builds the description list from editorial reviews, a
 * fallback description and the bullet points. Values pass through HTML-to-text conversion, proper
 * casing or upper casing depending on the field, and toProperCase serves the language and subtitle
 * values.
 */
package com.a9.pisa.util;

import android.text.Html;
import android.util.Pair;

import com.a9.pisa.product.fields.EditorialReview;
import com.a9.pisa.product.fields.FullDetails;
import com.a9.pisa.search.models.FullDetailsLookupResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * A utility class for parsing full details data model into well formatted pairs of product info
 */
public class FullDetailsParseHelper {
	/**
	 * Also matched exactly against each editorial review's source; a match marks that review as
	 * the main description and puts it first.
	 */
	private static final String DESCRIPTION_KEY = "Product Description";
	private static final String BULLET_POINT_LIST_KEY = "Product Features";
	
	/**
	 * Keys looked up in the response's attribute map; a key that is absent simply yields no pair.
	 */
	private static final String ACTORS = "actors";
	private static final String RELEASE_DATE = "releaseDate";
	private static final String LANGUAGE = "language";
	private static final String SUBTITLES = "subTitle";
	private static final String REGION = "region";
	private static final String RATING = "rated";
	private static final String PUBLISHER = "publisher";
	private static final String ASPECT_RATIO = "aspectRatio";
	private static final String NUM_OF_DISCS = "numberOfDiscs";
	private static final String RUN_TIME = "runtime";
	private static final String READING_LEVEL = "readingLevel";
	private static final String NUMBER_OF_PAGES = "numberOfPages";
	private static final String ISBN10 = "isbn";
	private static final String ISBN13 = "isbn13";
	private static final String RECOMMENDED_AGE_MFG = "manufacturerRecommendedAge";
	private static final String RECOMMENDED_AGE_AMAZON = "amazonRecommendedAge";
	private static final String DIMENSIONS = "dimension";
	private static final String SHIPPING_WEIGHT= "shippingWeight";
	private static final String ITEM_MODEL_NUMBER= "model";
	private static final String ASIN= "asin";

	/**
	 * Parse the full details into set of pairs containing well formatted info
	 * @param fullDetailsResponse {@link FullDetailsLookupResponse} holding the product's full details
	 * @return {@link FullDetails} info broken into list of pairs each containing attribute and values
	 * @throws JSONException
	 */
	public static FullDetails detailsParsing(FullDetailsLookupResponse fullDetailsResponse) throws JSONException {
		FullDetails fullDetails = new FullDetails();
		List<Pair<String, String>> detailsList = fullDetails.getDetailsList();

		// Each present key adds one pair in the order of the checks below, so the display order is
		// fixed here, not by the map's iteration order.
		HashMap<String, String> detail = fullDetailsResponse.getFullDetails();
		String productGroupId = fullDetailsResponse.getProductGroupId();

		// Item Model Number
		if (detail.containsKey(ITEM_MODEL_NUMBER)) {
			detailsList.add(new Pair<String, String>("Item Model Number", detail.get(ITEM_MODEL_NUMBER)));
		}

		// Actors
		if (detail.containsKey(ACTORS)) {
			detailsList.add(new Pair<String, String>("Actors", detail.get(ACTORS)));
		}

		// Release Date
		if (detail.containsKey(RELEASE_DATE)) {
			detailsList.add(new Pair<String, String>("Release Date", detail.get(RELEASE_DATE)));
		}

		// Language
		if (detail.containsKey(LANGUAGE)) {
			// Comma-separated values are recased per item, e.g. "ENGLISH, FRENCH" becomes
			// "English, French".
			detailsList.add(new Pair<String, String>("Language", toProperCase(detail.get(LANGUAGE))));
		}

		// Subtitles
		if (detail.containsKey(SUBTITLES)) {
			detailsList.add(new Pair<String, String>("Subtitles", toProperCase(detail.get(SUBTITLES))));
		}

		// Region
		if (detail.containsKey(REGION)) {
			detailsList.add(new Pair<String, String>("Region", detail.get(REGION)));
		}

		// Rating
		if (detail.containsKey(RATING)) {
			// Locale.US keeps the upper-casing independent of the device locale, so for example an
			// "i" always becomes "I".
			detailsList.add(new Pair<String, String>("Rating", detail.get(RATING).toUpperCase(Locale.US)));
		}

		// Publisher
		if (detail.containsKey(PUBLISHER)) {
			// The publisher value gets a label chosen by product group; a group not listed here
			// adds no publisher pair at all.
			if (productGroupId.equals("ebooks_display_on_website") || productGroupId.equals("book_display_on_website")) {
				detailsList.add(new Pair<String, String>("Publisher", detail.get(PUBLISHER)));
			} else if (productGroupId.equals("music_display_on_website")) {
				detailsList.add(new Pair<String, String>("Label", detail.get(PUBLISHER)));
			} else if (productGroupId.equals("dvd_display_on_website")) {
				detailsList.add(new Pair<String, String>("Studio", detail.get(PUBLISHER)));
			}
		}

		// Aspect Ratio
		if (detail.containsKey(ASPECT_RATIO)) {
			detailsList.add(new Pair<String, String>("Aspect Ratio", detail.get(ASPECT_RATIO)));
		}

		// Number of Discs
		if (detail.containsKey(NUM_OF_DISCS)) {
			detailsList.add(new Pair<String, String>("Number of Discs", detail.get(NUM_OF_DISCS)));
		}

		// Run Time
		if (detail.containsKey(RUN_TIME)) {
			detailsList.add(new Pair<String, String>("Run Time", detail.get(RUN_TIME)));
		}

		// Reading Level
		if (detail.containsKey(READING_LEVEL)) {
			detailsList.add(new Pair<String, String>("Reading Level", detail.get(READING_LEVEL)));
		}

		// Number of Pages
		if (detail.containsKey(NUMBER_OF_PAGES)) {
			detailsList.add(new Pair<String, String>("Number of Pages", detail.get(NUMBER_OF_PAGES)));
		}

		// ISBN-10
		if (detail.containsKey(ISBN10)) {
			detailsList.add(new Pair<String, String>("ISBN-10", detail.get(ISBN10)));
		}
		// ISBN-13
		if (detail.containsKey(ISBN13)) {
			detailsList.add(new Pair<String, String>("ISBN-13", detail.get(ISBN13)));
		}
		// Amazon Recommended Age
		if (detail.containsKey(RECOMMENDED_AGE_AMAZON)) {
			detailsList.add(new Pair<String, String>("Our Recommended Age", detail.get(RECOMMENDED_AGE_AMAZON)));
		}
		// Manufacturer Recommended Age
		if (detail.containsKey(RECOMMENDED_AGE_MFG)) {
			detailsList.add(new Pair<String, String>("Mfg Recommended Age", detail.get(RECOMMENDED_AGE_MFG)));
		}
		// Dimensions
		if (detail.containsKey(DIMENSIONS)) {
			detailsList.add(new Pair<String, String>("Dimensions", detail.get(DIMENSIONS)));
		}
		// Shipping Weight
		if (detail.containsKey(SHIPPING_WEIGHT)) {
			detailsList.add(new Pair<String, String>("Shipping Weight", detail.get(SHIPPING_WEIGHT)));
		}
		// ASIN
		if (detail.containsKey(ASIN)) {
			detailsList.add(new Pair<String, String>("ASIN", detail.get(ASIN)));
		}
		// Empties the map returned by getFullDetails once every attribute has been read, so that
		// map holds nothing after this call.
		detail.clear();

		// Description Section
		List<Pair<String, String>> desc = new ArrayList<Pair<String, String>>(3);

		// Records whether an editorial review already supplied the main description, which decides
		// whether the plain description is used as a fallback.
		boolean prodDescFetched = false;
		if (fullDetailsResponse.getEditorialReviews() != null) {

			for (EditorialReview editorialReview: fullDetailsResponse.getEditorialReviews().getEditorialReview()) {
				StringBuilder contentBuilder = new StringBuilder();
				for (String content: editorialReview.getContent()) {
					// Each content block is stripped of HTML and trimmed, with a blank line
					// between blocks; the trim on the joined text drops the final "\n\n".
					contentBuilder.append(Html.fromHtml(content).toString().trim() + "\n\n");
				}
				String source = editorialReview.getSource();
				Pair<String, String> descPair = new Pair<String, String>(source, contentBuilder.toString().trim());

				// Main-description reviews go to index 0 and others are appended, so if two
				// reviews have this source the later one ends up first.
				if (source.equals(DESCRIPTION_KEY)) {
					prodDescFetched = true;
					desc.add(0, descPair);
				} else {
					desc.add(descPair);
				}
			}
		}
		// Without an editorial main description, the response's plain description, HTML stripped,
		// becomes the first section; if that is also null there is no main description.
		if (prodDescFetched == false) {
			if (fullDetailsResponse.getDescription() != null) {
				String description = fullDetailsResponse.getDescription();
				desc.add(0, new Pair<String, String>(DESCRIPTION_KEY, Html.fromHtml(description).toString().trim()));
			}
		}

		// A null or empty bullet list adds no Product Features section.
		if (fullDetailsResponse.getBulletPointList() != null && fullDetailsResponse.getBulletPointList().size() > 0) {
			StringBuilder contentBuilder = new StringBuilder();
			List<String> bulletPoints = fullDetailsResponse.getBulletPointList();
			for (int i = 0; i < bulletPoints.size(); i++) {
				// A "<p>" goes between items, never before the first, so fromHtml puts a paragraph
				// break between bullets. Example: ["A","B"] gives "&#8226; A<p>&#8226; B",
				// rendered as "• A", a break, then "• B".
				if (i > 0) {
					contentBuilder.append("<p>");
				}

				contentBuilder.append("&#8226; " + bulletPoints.get(i));
			}

			// Features are appended after all review sections, so the final order is main
			// description, other reviews in received order, then features.
			desc.add(new Pair<String, String>(BULLET_POINT_LIST_KEY, 
					Html.fromHtml(contentBuilder.toString()).toString().trim()));
		}
		fullDetails.setDesc(desc);

		return fullDetails;
	}

	/**
	 * Converts a raw string into Proper Case.  e.g. ITALIAN would be converted to Italian
	 * @param s the string to convert
	 * @return Proper Case string
	 */
	private static final String toProperCase(String s) {
		// Splitting on commas absorbs surrounding spaces, so "ENGLISH , french" yields "ENGLISH"
		// and "french".
		String[] strings = s.split("\\s*,\\s*");
		String newString = "";
		for (int i = 0; i < strings.length; i++) {
			String trimmed = strings[i];
			// Only the first character of each item is upper-cased and the rest lower-cased, so
			// "BRAZILIAN PORTUGUESE" becomes "Brazilian portuguese".
			newString = newString + ((i > 0) ? ", " : "")+ trimmed.substring(0, 1).toUpperCase(Locale.US)
					+ trimmed.substring(1).toLowerCase(Locale.US);
		}
		return newString;
	}
}
