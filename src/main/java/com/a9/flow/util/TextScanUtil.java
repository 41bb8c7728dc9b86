package com.a9.flow.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo.ContactInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo.ContactInfo.ContactInfoEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General methods for processing text canvas contents
 *
 */

public class TextScanUtil {

  private static final String TAG = TextScanUtil.class.getSimpleName();
  private static final int NUM_ALPHANUMERIC_TO_PASS = 2;      // Used in calculating a title

  /**
   * Every key here must also be matched by s_pattern. Matches with no key ("<br>" and a double
   * space) are left in the text unchanged.
   */
  static Map<String, String> s_tokens;
  static {
    s_tokens = new HashMap<String,String>();
    s_tokens.put("<br />", " ");
    s_tokens.put("<p>", "");
    s_tokens.put("</p>", "\n\n");
  }
  static String s_patternString = "<br>|<br />|<p>|</p>|  ";
  static Pattern s_pattern = Pattern.compile(s_patternString);

  /***
   * Return user-friendly name for type of text derived using regular expression matching.
   *
   * @param textType - the text type we want to name
   * @return String of the user-friendly name
   */
  public static String getTypeString(TextType textType) {

    // Any type not listed below, EMAIL included, is named "Text". A null type throws.
    switch (textType) {
      default:
        return "Text";

      case URL:
        return "Website";

      case PHONE:
        return "Phone";

      case BRAND:
        return "Brand";

      case NOUN:
        return "Noun";
    }
  }


  /***
   * Format URLs and phone numbers to be standard
   *
   * @param rawText - a string containing contact information
   * @param type - the type of text identified
   * @return string - string in format standard to the type of text (URL and phone)
   */
  public static String makeQRcodeFormat(String rawText, TextType type) {

    // A null rawText throws. Text that is empty after trimming is returned as "".
    String newText = rawText.trim();

    if (!newText.isEmpty()) {

      switch (type) {

        case URL:

          // normalize the case of http and https prefixes if they are present,
          // otherwise prefix with http://

          String textTmp = newText.toLowerCase(Locale.US);
          if (!textTmp.startsWith("http:") && !textTmp.startsWith("https:")) {
            newText = "http://" + newText;
          } else {
            // The http pattern cannot match "https:", so at most one of the two rewrites applies.
            newText = newText.replaceFirst("^(?i)https:","https:")
                .replaceFirst("^(?i)http:","http:");
          }
          break;

        case PHONE:
          // Keypad letters become digits and everything else is dropped. Example: "555-CALL"
          // becomes "5552255", then "TEL:5552255".
          newText = PhoneNumberUtils.convertKeypadLettersToDigits(newText).replaceAll("\\D", "");
          // If no digits remain, "" is returned without the prefix.
          if (!newText.isEmpty())
            newText = "TEL:" + newText;
          break;

        default:
          break;

      }

    }

    return newText;
  }

  /**
   * Format URL or phone number for display
   *
   * @param newText - raw string containing contact information
   * @param type - type of text in QRtext string
   * @return short form of the URL or phone number
   */
  public static String displayURI(String newText, TextType type) {

    switch (type) {

      case URL:
        newText = newText.replaceFirst("^http://","");
        break;

      case PHONE:
        newText = newText.replace("TEL:","");
        int len = newText.length();
        // Groups are taken from the right. Examples: "5551234" gives "555-1234", "5551234567"
        // gives "555-123-4567", "15551234567" gives "1-555-123-4567". Four characters or fewer
        // stay unchanged.
        if ( len > 10 )
          newText = newText.replaceFirst("(.*)(.{3})(.{3})(.{4})$","$1-$2-$3-$4");
        else if ( len > 7 )
          newText = newText.replaceFirst("(.*)(.{3})(.{4})$","$1-$2-$3");
        else if ( len > 4 )
          newText = newText.replaceFirst("(.*)(.{4})$","$1-$2");
        break;

      default:
        break;

    }

    return newText;
  }

  /***
   * Format a ContactInfo object into VCARD format
   * for use in a QR code
   * @param contInfo contact info to be formatted
   * @return VCARD string for use in a QRcode
   */
  public static String makeQRcodeFormat( ContactInfo contInfo ) {
    // contInfo and its name, company, jobTitle, address and list fields must be non-null.
    // Department is read only when a company is present.
    String contString = "BEGIN:VCARD\nVERSION:3.0\n";

    if (contInfo.name.firstname != null && !contInfo.name.firstname.isEmpty())
        contString += String.format("N:%s;%s;%s\n",contInfo.name.lastname,contInfo.name.firstname,contInfo.name.middlename);

    if (contInfo.company.content != null && !contInfo.company.content.isEmpty())
      contString += String.format("ORG:%s;%s\n",contInfo.company.content,contInfo.department.content);

    if (contInfo.jobTitle.content != null && !contInfo.jobTitle.content.isEmpty())
        contString += String.format("TITLE:%s\n",contInfo.jobTitle.content);

    for ( ContactInfoEntity curEntity : contInfo.phones ) {
        contString += String.format("TEL;TYPE=%s:%s\n",curEntity.type,curEntity.content);
    }

    // ADR is always written, even when every part is empty. The first two address components stay
    // empty.
    contString += String.format("ADR;TYPE=work:;;%s;%s;%s;%s\n",
        contInfo.address.addrStreet,
        contInfo.address.addrCity,
        contInfo.address.addrState,
        contInfo.address.addrZipCode);

    for ( ContactInfoEntity curEntity : contInfo.emails ) {
      contString += String.format("EMAIL;TYPE=INTERNET:%s\n",curEntity.content);
    }

    for ( ContactInfoEntity curEntity : contInfo.urls ) {
      contString += String.format("URL:%s\n",curEntity.content);
    }

    for ( ContactInfoEntity curEntity : contInfo.otherText ) {
      contString += String.format("NOTE:%s\n",curEntity.content);
    }

    contString += "END:VCARD\n";

    return contString;
  }


  /***
   * Format Entities within a text canvas into VCARD format
   * for use in a QR code.
   * @param entities List of FlowTextCanvasElement to be formatted
   * @return String for use in a VCARD QRcode
   */
  public static String makeQRcodeFormat( List<FlowTextCanvasElement> entities ) {
    StringBuilder contString = new StringBuilder();
    contString.append("BEGIN:VCARD\nVERSION:3.0\n");

    for (FlowTextCanvasElement elt: entities ) {
      // Unrecognised entity types become NOTE lines. TEL's TYPE holds the raw entityType string.
      TextType textType = TextType.findType(elt.entityType);
      if ( textType == TextType.PHONE ) {
        contString.append(String.format("TEL;TYPE=%s:%s\n",elt.entityType,elt.text));

      } else if ( textType == TextType.EMAIL ) {
        contString.append(String.format("EMAIL;TYPE=INTERNET:%s\n",elt.text));

      } else if ( textType == TextType.URL ) {
        contString.append(String.format("URL:%s\n",elt.text));
      } else {
        contString.append(String.format("NOTE:%s\n",elt.text));
      }
    }
    contString.append("END:VCARD\n");

    return contString.toString();
  }


  /***
   * Create or update a TextCanvas or TextCanvasInfo in the History database.
   *
   * @param ctx Context of caller
   * @param UId UId of History Item to add or update
   * @param rawContent Raw content of image bitmap in String form (no HTML or XML)
   * @param flowableContent Content of image bitmap in String form with links to actionable content
   * @param curTitle Title to be used on History screen for this entry
   * @param typeCode String representation of the text type
   * @param scanType type of scan that saved this data
   * @param previewImage preview image; when null the existing entry is updated instead of a new one added
   * @return true on success, false if saving failed
   */
  public static boolean saveTextCanvasToDatabase(Context ctx,
      String UId,
      String rawContent,
      String flowableContent,
      String curTitle,
      String typeCode,
      ScanType scanType,
      byte[] previewImage) {

    try
    {
      // Counters move only when a new entry is added. Other scan types are added without counting.
      if (previewImage != null) {

        if ( scanType == ScanType.CONTACT_ENTITIES)
          MManager.incrementCount("CountTextCanvasesSaved");
        else if ( scanType == ScanType.TEXT_CANVAS_CONTACT_INFO)
          MManager.incrementCount("CountContactInfoSaved");

        ProductHistory.addTextCanvas(UId, rawContent, flowableContent, curTitle, previewImage, typeCode, scanType);
      } else {
        ProductHistory.updateTextCanvas(UId, rawContent, flowableContent, curTitle, previewImage, typeCode, scanType);
      }
    }
    catch (Exception e)
    {
      // Any exception is logged and reported as false, never rethrown.
      FlowLog.e(TAG, "Exception saving/updating = " + e.toString());
      return false;
    }

    return true;
  }

  /***
   * Uses regex matching to create a Flowable form of the text canvas text
   * from the RAW form. The flowable form is the text used for launching
   * Flowable actions.
   *
   * @param rawContent - raw text as formatted by the server
   * @return flowable text, or an empty string if rawContent is null
   */
  public static String getTextCanvasFlowableText(String rawContent) {
    if ( rawContent == null)
      return "";

    // create a Matcher object with the precompiled Pattern pattern (for replacement work quicker for each .find())
    Matcher matcher =
        s_pattern.matcher(rawContent);
    StringBuffer sb = new StringBuffer();
    // Example: "a<br />b<p>c</p>" becomes "a bc\n\n". Replacements hold no '$' or '\', which
    // appendReplacement would treat specially.
    while (matcher.find()) {
      String replacementStr =
          s_tokens.get(matcher.group());
      // Unmapped matches are skipped here, so the next appendReplacement or appendTail copies them
      // through unchanged.
      if ( replacementStr != null)
        matcher.appendReplacement(sb, replacementStr);
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  /**
   * Returns the first line of a text canvas
   * @param rawContent RAW text from the Text canvas with HTML tags
   * @return first line of text with HTML tags removed
   */
  public static String getTextCanvasFirstLine( String rawContent ) {
    String curTitle = "";
    if ( rawContent != null) {

      // Canvas uses <br /> in the RAW
      String contents = rawContent.replaceAll("<[/]{0,1}p>", "");     // removes sole <p> and </p> tags
      Scanner scanner = new Scanner(contents);
      // Only "<br />" splits lines; "<br>" stays inside a line.
      scanner.useDelimiter("<br />");

      // Pull lines until you get one with at least NUM_ALPHANUMERIC_TO_PASS alphanumeric characters
      while(scanner.hasNext())
      {
        // If no line passes the test, the last line is returned. Null or empty input returns "".
        curTitle = scanner.next();              // get the next line

        int curAlphanumericCount = 0;
        for ( char ch : curTitle.toCharArray() ) {
          if ( Character.isLetterOrDigit(ch) )
            ++curAlphanumericCount;
          // Stops counting once the threshold is reached. Example: "-<br />Hi" skips "-" and
          // returns "Hi".
          if ( curAlphanumericCount >= NUM_ALPHANUMERIC_TO_PASS )
            break;
        }

        if ( curAlphanumericCount >= NUM_ALPHANUMERIC_TO_PASS )
          break;                        // We have a good line to use for information
      }
      scanner.close();
    }

    return curTitle;
  }


}
