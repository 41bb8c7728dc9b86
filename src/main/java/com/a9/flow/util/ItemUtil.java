/*
 * Static helpers for handling scanned items. They dispatch command QR codes to handlers, build
 * share intents, copy to the clipboard, render text as a QR bitmap, parse raw scan text with zxing
 * into typed results and display labels, pick keyboard input types, and turn a grayscale camera
 * frame into a rotated JPEG thumbnail. ContactInfoLayout fills a contact card view from recognized
 * contact data. The only shared state is the command-handler map, which the static initializer
 * fills once. Each share method also bumps the share metric.
 */
package com.a9.flow.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.a9.flow.thirdparty.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.VCardResultParser;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.a9.pisa.product.Product;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class ItemUtil {
    private static String TAG = ItemUtil.class.getSimpleName();
    public static final int QR_LARGE_DIMENSION = 500;
    public static final int QR_SMALL_DIMENSION = 250;

    /**
     * Keys are matched exactly and are case-sensitive against the text before the first colon of a
     * scan.
     */
    private static Map<String, QrSpecialHandler> specialHandlerMap = new HashMap<String, ItemUtil.QrSpecialHandler>();
    static {
        // Add any new special handlers here
        specialHandlerMap.put("flowconfig", new FlowConfig());
        specialHandlerMap.put("flowmetrics", new FlowMetrics());
        specialHandlerMap.put("flowlog", new FlowLogCmd());
    }
    /**
     * Handlers receive the whole scan text, prefix included, and split off their argument at the
     * first colon themselves.
     */
    private interface QrSpecialHandler {
        void handleQRCode(String qrcode, Activity activity);
    }

    /**
     * Hands a QR text of the form "command:argument" to its special handler; false when no
     * handler takes the command, so the text is an ordinary QR code.
     */
    public static boolean handleSpecialQRCode(String qrcode, Activity activity) {
        // For example, "flowlog:on" looks up "flowlog" and is handled. "FlowLog:on" returns false
        // because the lookup is case-sensitive, and text with no colon never matches, so the
        // handlers can rely on a colon being present.
        int colon = qrcode.indexOf(':');
        QrSpecialHandler handler = colon < 0 ? null : specialHandlerMap.get(qrcode.substring(0, colon));
        if (handler == null) {
            return false;
        }
        handler.handleQRCode(qrcode, activity);
        return true;
    }
    
    public static void shareProduct(Product productInfo, final Activity activity) {
        // The share counter is bumped before the chooser opens, so it also counts shares the user
        // later cancels.
        MManager.incrementCount("ClickCountShare");
        
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareMessage = activity.getString(R.string.shareProductMessage);
        // The message is the share prefix, the title, an optional by-line on its own line, a blank
        // line, then the product URL built from the ASIN.
        shareMessage += productInfo.getBasicProduct().getTitle();
        String by_line = productInfo.getBasicProduct().getByLine();
        if (by_line != null){
            shareMessage += "\n";
            shareMessage += by_line;
        }
        shareMessage += "\n\n";
        shareMessage += activity.getString(R.string.productShareURL,
                productInfo.getAsin());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.shareProductSubject));
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.shareBy)));

        // Request the outbound share URL in the background and discard the response.
         new AsyncTask<Void, Void, Void>() {
             @Override
             protected Void doInBackground(Void... params) {
                 // The request runs on a background thread because network access is not allowed
                 // on the UI thread; any failure is silently ignored.
                 InputStream in = null;
                 try {
                     URL outboundShareURL = new URL(activity.getString(R.string.productShareOutboundURL));
                     in = outboundShareURL.openConnection().getInputStream();
                     byte[] buf = new byte[8 * 1024];
                     // Reads until read returns -1, so the whole response is consumed; the bytes
                     // themselves are never used.
                     while (in.read(buf, 0, buf.length) >= 0) {}
                 } catch (Exception e) {
                     // No big deal if this doesn't work, so don't do anything special here.
                 } finally {
                     // The stream is closed in finally so it is released even when reading fails;
                     // a failing close is ignored too.
                     if (in != null) {
                         try {
                             in.close();
                         } catch (IOException e) {
                         }
                     }
                 }
                 return null;
             }
         }.execute((Void)null);
    }

    public static void shareQR(String qrcode, Activity activity) {
        // Shares the parsed, human-readable form of the scan rather than its raw text, for example
        // a formatted contact instead of vCard markup.
        MManager.incrementCount("ClickCountShare");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareMessage = activity.getString(R.string.shareQRMessage);
        shareMessage += "\n\n";
        shareMessage +=  getQRReadableText(qrcode);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.shareQRSubject));
        activity.startActivity(Intent.createChooser(sharingIntent,
                activity.getString(R.string.shareBy)));
    }

    /**
     * Same steps as shareQR, only with the contact message and subject strings.
     */
    public static void shareContact(String qrcode, Activity activity) {
        MManager.incrementCount("ClickCountShare");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareMessage = activity.getString(R.string.shareContactMessage);
        shareMessage += "\n\n";
        shareMessage +=  getQRReadableText(qrcode);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.shareContactSubject));
        activity.startActivity(Intent.createChooser(sharingIntent,
                activity.getString(R.string.shareBy)));
    }

    public static void shareText(String text,  Activity activity) {
        // Delegates with the default text message and subject; the four-argument form lets callers
        // supply their own.
        shareText(text, activity, activity.getString(R.string.shareTextMessage),  activity.getString(R.string.shareBrandSubject));
    }

    public static void shareText(String text, Activity activity, String message, String subject) {
        MManager.incrementCount("ClickCountShare");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The message becomes the caller's prefix, a blank line, then the text.
        String shareMessage = message;
        shareMessage += "\n\n";
        shareMessage +=  text;
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(sharingIntent,
                activity.getString(R.string.shareBy)));
    }

    public static void copyToClipboard(String string, Activity activity) {
        // The clip label "simple text" is fixed, and the confirmation toast always shows the same
        // English text.
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData
                .newPlainText("simple text", string);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "Text copied to clipboard",
                Toast.LENGTH_SHORT).show();
    }

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format,
            int desiredWidth, int desiredHeight) throws WriterException {
        // Fully opaque ARGB colors, one for each module state in the bit matrix.
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;

        Hashtable<EncodeHintType, Object> hints = null;
        // A character-set hint is passed only when the text needs UTF-8; otherwise hints stay null
        // and the writer uses its default.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new Hashtable<EncodeHintType, Object>(2);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix result = writer.encode(contents, format, desiredWidth,
                desiredHeight, hints);
        // The bitmap takes the matrix's own size, which may differ from the requested width and
        // height.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row; with width 3, the cell (1, 2) goes to index 2 * 3 + 1
            // = 7.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // UTF-8 only when some character lies outside Latin-1
        for (int i = 0; i < contents.length(); i++) {
            // For example, "café" stays null because é is 0xE9, which is within 0xFF, while "€"
            // (0x20AC) selects UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static String trimAndLower(CharSequence charSequence) {
        // Lowercases, then removes every whitespace character, not only the ends; "  Foo Bar\n"
        // becomes "foobar".
        return charSequence.toString().toLowerCase(Locale.US).trim()
                .replaceAll("\\s", "");
    }

    public static String getQRReadableText(String qrcode) {
        // Wraps the raw text in a zxing Result with no bytes, points or format, so parsing depends
        // on the text alone; toString gives the parsed display form.
        com.google.zxing.Result calResult =  new com.google.zxing.Result(qrcode, null, null, null);
        ParsedResult result = ResultParser.parseResult(calResult);
        return result.toString();
    }

    public static AddressBookParsedResult getAddressBookParsedResult(String vCardQrCode) {
        com.google.zxing.Result calResult =  new com.google.zxing.Result(vCardQrCode, null, null, null);
        // The cast throws ClassCastException when the text parses as a type other than an address
        // book.
        AddressBookParsedResult result = (AddressBookParsedResult) VCardResultParser.parseResult(calResult);
        return result;
    }

    public static String getHumanReadableTypeString(String string) {
        // Maps zxing type names to the labels that IconUtil.getShelfIconResource and
        // getRawInputType(String) compare against; "TEXT" and any unknown name both give "Text".
        return string.equals("URI") ? "Website" : string.equals("TEXT") ? "Text"
                : string.equals("SMS") ? "SMS" : string.equals("EMAIL_ADDRESS") ? "Email"
                        : string.equals("TEL") ? "Phone" : string.equals("WIFI") ? "Wifi"
                                : string.equals("GEO") ? "Location"
                                        : string.equals("CALENDAR") ? "Event"
                                                : string.equals("ADDRESSBOOK") ? "Contact"
                                                        : "Text";
    }

    public static String getQRTypeString(String qrstring) {
        com.google.zxing.Result calResult =  new com.google.zxing.Result(qrstring, null, null, null);
        // The enum constant's name, such as "URI", is turned into its label, such as "Website".
        return getHumanReadableTypeString(ResultHandlerFactory.getResultType(
                calResult).toString());
    }

    public static int getRawInputType(ParsedResultType type) {
        // Plain text is the default; URI adds the URI variation for a URL keyboard, and TEL
        // switches to the phone keypad.
        int inputtype = InputType.TYPE_CLASS_TEXT;
        switch (type) {
        case URI:
            inputtype = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case TEL:
            inputtype = InputType.TYPE_CLASS_PHONE;
            break;
        }
        return inputtype;
    }
    
    public static int getRawInputType(String type) {
        // Takes the label form ("Phone", "Website") rather than the enum, with the same result as
        // the enum overload for those types.
        return type.equals("Phone") ? InputType.TYPE_CLASS_PHONE :
               type.equals("Website") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI :
                InputType.TYPE_CLASS_TEXT;
    }

    public static byte[] getThumbnailFromFSE(String a_uId, int a_degreesToRotateImage)
    {
    	// When FlowActivity has no frame for the id, the null frame is caught by the null check
    	// and the result is null.
    	return getCompressedRotatedThumbnail(FlowActivity.getFSEFrameById(a_uId), a_degreesToRotateImage);
    }
    
    public static byte[] getCompressedRotatedThumbnail(FSEErrorReport.DecodeFrame a_frame, int a_degreesToRotateImage)
	{
		byte[] retval = null;
		try
		{
			// A missing frame, image or empty image is logged and gives null without creating any
			// bitmap.
			if (null == a_frame || null == a_frame.getImage() || 0 == a_frame.getImage().length)
			{
				FlowLog.e(TAG, "Null decode frame");
				return null;
			}
			byte[] input = a_frame.getImage();
			int width =  a_frame.getWidth();
			int height = a_frame.getHeight();

			// Expand the grayscale bytes into opaque RGBA pixels.
			byte[] retRGBA = new byte[4 * input.length];
			// Each input byte is one gray pixel, copied into R, G and B with alpha 0xFF; for
			// example, 0x80 becomes 80 80 80 FF. The buffer therefore has 4 × input.length bytes,
			// and copyPixelsFromBuffer needs width × height × 4 bytes; a shorter buffer throws,
			// which the catch turns into null.
			for (int pos = 0; pos < input.length; pos++)
			{
				byte ip = input[pos];
				retRGBA[pos * 4 + 2] = ip;
				retRGBA[pos * 4 + 1] = ip;
				retRGBA[pos * 4 + 0] = ip;
				retRGBA[pos * 4 + 3] = (byte) 0xff;
			}
			Bitmap retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			ByteBuffer byteBuffer = ByteBuffer.wrap(retRGBA);
			retBitmap.copyPixelsFromBuffer(byteBuffer);

			// Rotate the bitmap.
			Matrix matrix = new Matrix();
			// The rotated copy is filtered; a 90-degree turn of a 640×480 frame gives a 480×640
			// bitmap.
			matrix.postRotate(a_degreesToRotateImage);
			Bitmap rotatedBitmap = Bitmap.createBitmap(retBitmap, 0, 0, retBitmap.getWidth(), retBitmap.getHeight(), matrix, true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 65 keeps the stored thumbnail small.
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 65, baos);
			retval = baos.toByteArray();
			if (retval == null || retval.length == 0)
			{
				FlowLog.e(TAG, "Empty byte array");
				retval = null;
			}
		}
		catch (Exception e)
		{
			// Any exception in decoding, rotating or compressing is logged, and null is returned,
			// because retval is only set after compression.
			FlowLog.e(TAG, e.toString());
		}

		return retval;
	}
    
    public static class FlowConfig implements QrSpecialHandler {

        @Override
        public void handleQRCode(String qrcode, Activity activity) {
            // The first colon always exists because handleSpecialQRCode only dispatches text that
            // has one; later colons stay in the argument, so "flowconfig:a:b" passes "a:b".
            int colon = qrcode.indexOf(':');
            String url = qrcode.substring(colon+1);
            ConfigReader.changeConfig(url, activity);
        }
    }

    private static class FlowMetrics implements QrSpecialHandler {

        @Override
        public void handleQRCode(String qrcode, Activity activity) {
            int colon = qrcode.indexOf(':');
            String url = qrcode.substring(colon+1);
            // Everything after the first colon becomes the metrics log URL, unchanged.
            MManager.setLogUrl(url);
        }
    }
    
    private static class FlowLogCmd implements QrSpecialHandler {

        @Override
        public void handleQRCode(String qrcode, Activity activity) {
            int colon = qrcode.indexOf(':');
            String command = qrcode.substring(colon + 1);
            // Only exactly "on" turns logging on; "off", "ON" or an empty argument all turn it
            // off.
            FlowLog.setShouldLog("on".equals(command));
        }
    }

    public static class ContactInfoLayout {
        /**
         * Writes the name with its verification state, then rebuilds two lists: phones and URLs go
         * in the primary list, and emails, the address and other text go in the secondary list.
         * Verification check marks and spinners appear only when a_showVerifiedStatus is set and
         * the layout has those views.
         */
        public static void fillView(Context a_context, ViewGroup a_rootView, FlowTextCanvasInfo.ContactInfo a_contactInfo, boolean a_showVerifiedStatus) {
            ViewGroup primaryEntities = (ViewGroup) a_rootView.findViewById(R.id.contact_primary_entities);
            ViewGroup secondaryEntities = (ViewGroup) a_rootView.findViewById(R.id.contact_secondary_entities);
            TextView name = (TextView) a_rootView.findViewById(R.id.contact_name);

            // The middle and last names are added only when non-empty; "Ann", "", "Lee" gives "Ann
            // Lee".
            String nameText = a_contactInfo.name.firstname +
                ((a_contactInfo.name.middlename == null || a_contactInfo.name.middlename.isEmpty()) ? "" : " " + a_contactInfo.name.middlename) +
                ((a_contactInfo.name.lastname == null || a_contactInfo.name.lastname.isEmpty()) ? "" : " " + a_contactInfo.name.lastname);

            name.setText(nameText);

            View nameCheck = a_rootView.findViewById(R.id.name_check);
            View nameSpinner = a_rootView.findViewById(R.id.name_spinner);

            Resources res = a_context.getResources();
            // Layouts without the check or spinner views skip all verification visuals for the
            // name.
            if(nameCheck != null && nameSpinner != null)
            {
                if(a_showVerifiedStatus)
                {
                    // An unverified name shows a spinner and dimmed text; an empty name hides both
                    // indicators.
                    if(nameText != null && !nameText.isEmpty())
                    {
                        if(a_contactInfo.name.isVerified)
                        {
                            nameCheck.setVisibility(View.VISIBLE);
                            nameSpinner.setVisibility(View.GONE);
                            name.setTextColor(res.getColor(R.color.flow_white));
                        }
                        else
                        {
                            nameCheck.setVisibility(View.GONE);
                            nameSpinner.setVisibility(View.VISIBLE);
                            name.setTextColor(res.getColor(R.color.contact_dim_white));
                        }
                    }
                    else
                    {
                        nameCheck.setVisibility(View.GONE);
                        nameSpinner.setVisibility(View.GONE);
                    }
                }
                else
                {
                    nameCheck.setVisibility(View.GONE);
                    nameSpinner.setVisibility(View.GONE);
                    name.setTextColor(res.getColor(R.color.flow_white));
                }
            }


            // The contact-card icon appears beside the name only when verification status is
            // hidden.
            if(a_showVerifiedStatus)
            {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            else
            {
                name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icn_contactcard, 0, 0, 0);
            }

            // Both lists are cleared first, so filling the same root view again replaces rows
            // instead of adding duplicates.
            primaryEntities.removeAllViews();
            secondaryEntities.removeAllViews();

            // Phones use their own type as the label; URLs, emails and the address use fixed label
            // strings.
            for (FlowTextCanvasInfo.ContactInfo.ContactInfoEntity e : a_contactInfo.phones)
            {
                fillSingleEntity(primaryEntities, a_context, R.layout.popup_contact_single_entity_vertical,
                        e.type, e.content, e.isVerified, a_showVerifiedStatus);
            }
            for (FlowTextCanvasInfo.ContactInfo.ContactInfoEntity e : a_contactInfo.urls)
            {
                fillSingleEntity(primaryEntities, a_context, R.layout.popup_contact_single_entity_vertical,
                        a_context.getString(R.string.contact_web_label), e.content, e.isVerified, a_showVerifiedStatus);
            }
            for (FlowTextCanvasInfo.ContactInfo.ContactInfoEntity e : a_contactInfo.emails)
            {
                fillSingleEntity(secondaryEntities, a_context, R.layout.popup_contact_single_entity_vertical,
                        a_context.getString(R.string.contact_email_label), e.content, e.isVerified, a_showVerifiedStatus);
            }

            // The joined parts form an empty string only when all four are empty strings, and then
            // no address row is added.
            String address = a_contactInfo.address.addrStreet + a_contactInfo.address.addrCity + a_contactInfo.address.addrState + a_contactInfo.address.addrZipCode;

            if (address != null && !address.isEmpty())
            {
                // For example, "1 Main St", "Springfield", "IL", "62701" gives "1 Main
                // St\nSpringfield, IL 62701".
                address = a_contactInfo.address.addrStreet + "\n"
                        + a_contactInfo.address.addrCity + ", "
                        + a_contactInfo.address.addrState + " "
                        + a_contactInfo.address.addrZipCode;

                fillSingleEntity(secondaryEntities, a_context, R.layout.popup_contact_single_entity_vertical,
                        a_context.getString(R.string.contact_address_label), address, a_contactInfo.address.isVerified, a_showVerifiedStatus);
            }
            for (FlowTextCanvasInfo.ContactInfo.ContactInfoEntity e : a_contactInfo.otherText)
            {
                // Other-text rows have no label; the parent is passed so the row gets its layout
                // parameters, but addView attaches it.
                TextView v = (TextView) LayoutInflater.from(a_context).inflate(R.layout.popup_contact_single_entity, secondaryEntities, false);
                v.setText(e.content);
                secondaryEntities.addView(v);
            }
        }
        /**
         * Inflates one labeled row, appends it to a_viewParent, and styles it by verification
         * state. Verified or status-hidden rows get the normal blue link color, and unverified
         * rows get a translucent blue with a spinner.
         */
        private static void fillSingleEntity(ViewGroup a_viewParent, Context context, int a_layoutResId, String a_label, String a_field, boolean a_isVerified, boolean a_showVerifiedStatus)
        {
            // The row is inflated without a parent and then appended, so it gets no layout
            // parameters from the parent's layout type.
            View v = LayoutInflater.from(context).inflate(a_layoutResId, null);
            a_viewParent.addView(v);
            ((TextView) v.findViewById(R.id.contact_label)).setText(a_label);
            TextView field = (TextView) v.findViewById(R.id.contact_field);
            field.setText(a_field);

            View entityCheck = v.findViewById(R.id.single_entity_check);
            View entitySpinner = v.findViewById(R.id.single_entity_spinner);

            if(entityCheck != null && entitySpinner != null) {
                Resources res = context.getResources();
                if (a_showVerifiedStatus) {
                    if (a_isVerified) {
                        entityCheck.setVisibility(View.VISIBLE);
                        entitySpinner.setVisibility(View.GONE);
                        field.setLinkTextColor(res.getColor(R.color.flow_blue));
                    } else {
                        entityCheck.setVisibility(View.GONE);
                        entitySpinner.setVisibility(View.VISIBLE);
                        field.setLinkTextColor(res.getColor(R.color.flow_transparent_blue));
                    }
                } else {
                    entityCheck.setVisibility(View.GONE);
                    entitySpinner.setVisibility(View.GONE);
                    field.setLinkTextColor(res.getColor(R.color.flow_blue));
                }
            }

            // Linkify runs after the text is set, making phones, emails, URLs and addresses in the
            // field clickable in the link color chosen above.
            Linkify.addLinks(field, Linkify.ALL);
        }
    }
}
