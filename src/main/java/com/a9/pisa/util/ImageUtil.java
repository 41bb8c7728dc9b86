package com.a9.pisa.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides utility methods for URL manipulation for desired image size.
 * Pattern matching methods designed to quickly find best fit dimension of images for limiting network usage.
 *
 */
public class ImageUtil {

	static {
		// The patterns are assigned here before any static method can run. Example for TRIMMER:
		// "abc._SL75_.jpg" becomes "abc.jpg".
		TRIMMER = Pattern.compile("\\._.+_(\\.\\w+)$");
		// A URL counts as an image server URL only if it starts with http or https, matches this
		// host form with an optional port, and is followed by /images/.
		IMAGE_SERVER = Pattern.compile("^https?://(.*images-|media-services\\.integ\\.)amazon\\.com(:[0-9]+)?/images/");
		SUFFIX = Pattern.compile("(\\.\\w+$)");
		TRANSPARENT_MSA = Pattern.compile("_(FM[^_]+)_");
		// Captures the underscore-wrapped tag block between the name and the file suffix. Example:
		// "_FMx_" in "abc._FMx_.jpg".
		MSA = Pattern.compile("\\.(_.+_)\\.\\w+$");
	}

	// This is used to recognize URLs served by the image server
	private static final Pattern IMAGE_SERVER;

	private static final String IMAGE_SERVER_ROOT = "http://ecx.images-amazon.com/images/I/";

	// This is used to match the sizing information in the image URL
	private static final Pattern TRIMMER;

	// This is used to match the image suffix at the end of the URL
	private static final Pattern SUFFIX;

	private static final Pattern TRANSPARENT_MSA;

	private static final Pattern MSA;

	// This is used to represent a failed image fetch.
	public static final byte[] BAD_IMAGE = new byte[0];

	/**
	 * A null URL is never an image URL.
	 */
	private static boolean isImageUrl(final String imageUrl) {
		return imageUrl != null && IMAGE_SERVER.matcher(imageUrl).find();
	}

	private static String replaceTags(final String imageUrl, final String tags) {
		String ret = null;

		if (isImageUrl(imageUrl)) {
			// The style is read from the original URL, because getImageUrl strips the tag block
			// that holds it.
			final String transparencyMSAStyle = getTransparencyMSAStyleString(imageUrl);

			// Example: "abc.jpg" with tags "_SL160" becomes "abc._SL160_.jpg". With style "FMx" it
			// becomes "abc._SL160_FMx_.jpg".
			ret = SUFFIX.matcher(getImageUrl(imageUrl)).replaceAll("." + tags
					+ ((isEmpty(transparencyMSAStyle)) ? "_$1" : "_" + transparencyMSAStyle + "_$1"));
		}

		return ret;
	}

	private static boolean isEmpty(final String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Returns null when the URL has no tag block, or the block has no FM token.
	 */
	private static String getTransparencyMSAStyleString(final String imageUrl) {
		String ret = null;

		final Matcher msaMatcher = MSA.matcher(imageUrl);

		if (msaMatcher.find()) {
			final String msaStyleString = msaMatcher.group(1);

			final Matcher transparentMsaMatcher = TRANSPARENT_MSA
					.matcher(msaStyleString);

			if (transparentMsaMatcher.find()) {
				ret = transparentMsaMatcher.group(1);
			}
		}

		return ret;
	}

	/**
	 * Creates a URL for a max size in pixels and assumes it is the desired size for both width and height
	 * 
	 * @param imageUrl - original url of product.
	 * @param maxSize - largest image size for one side
	 * @return final url
	 */
	public static String getImageUrl(final String imageUrl, final int maxSize) {
		// Example: maxSize 160 gives the tag "_SL160".
		return replaceTags(imageUrl, "_SL" + maxSize);
	}

	/**
	 * Creates a URL with width and height explicitly set
	 * 
	 * @param imageUrl  or original url of product.
	 * @param width of image
	 * @param height of image.
	 * @return final url
	 */
	public static String getImageUrl(final String imageUrl, final int width, final int height) {
		// Example: width 120 and height 90 give "abc._SX120_SY90_.jpg".
		return replaceTags(imageUrl, "_SX" + width + "_SY" + height);
	}
	/**
	 * <p>
	 * Gets an image URL based on a physical ID and a maximum size
	 * </p>
	 * 
	 * @param physicalId
	 *            the physical ID of the image
	 * @param fileExtension
	 *            the file extension
	 * @param maxSize
	 *            the largest dimension of a side of an image
	 * @return the image URL
	 */
	public static String getImageUrl(final String physicalId, final String fileExtension, final int maxSize) {
		// Builds a server URL from the root, ID and extension, then applies the size tag.
		return getImageUrl(IMAGE_SERVER_ROOT + physicalId + "." + fileExtension, maxSize );
	}

	/**
	 * Strips the sizing information from the imageUrl.
	 * @param imageUrl
	 *            the original url from an external source
	 * @return the image URL without sizing information, or null if it is not an image server URL
	 */
	public static String getImageUrl(final String imageUrl) {
		// URLs without a tag block come back unchanged. URLs that do not match IMAGE_SERVER give
		// null.
		return isImageUrl(imageUrl) ? TRIMMER.matcher(imageUrl).replaceAll("$1") : null;
	}
}
