/*
 * Names each kind of scan with a fixed numeric id, used to convert to and from stored integers.
 * The ids are written out rather than taken from ordinal order, so `getScanTypeFromId` must gain a
 * case for every new constant. The category checks overlap: `QR_CODE` is both a location scan and
 * a text scan, and `IMAGE_SEARCH` and `BARCODE` are both location and product scans.
 * `getScanTypeString` folds several types into one label.
 */
package com.a9.flow.util;

public enum ScanType
{
   IMAGE_SEARCH(0),        // Picture of something.
   BARCODE(1),             // Picture of a code
   OLD_TEXT_SEARCH(2),     // Old search: a free form query (i.e. text search)
   QR_CODE(3),
   BROWSE_SEARCH(4),
   UNKNOWN(5),
   TEXT_PHONE(6),          // PhoneText scan
   TEXT_URL(7),            // URLText scan
   TEXT_GENERIC(8),        // TextCanvas scan
   TEXT_SEARCH(9),
   OCR_SEARCH(10),
   CONTACT_ENTITIES(11),
   TEXT_CANVAS_CONTACT_INFO(12),
   LOGO(13),               // From Brand Match
   SUPPLEMENTAL_CATALOG(14);
   /**
    * Explicit id, independent of declaration order, so reordering constants does not change stored
    * values.
    */
   private final int mId;

   ScanType(int id)
   {
      mId = id;
   }

   public int getId()
   {
      return mId;
   }

   /**
    * Unmatched ids fall back to `UNKNOWN`; for example, 14 gives `SUPPLEMENTAL_CATALOG`, while 15
    * or -1 give `UNKNOWN`.
    */
   public static ScanType getScanTypeFromId(int id)
   {
      ScanType ret;
      switch (id)
      {
         case 0:
            ret = IMAGE_SEARCH;
            break;
         case 1:
            ret = BARCODE;
            break;
         case 2:
            ret = OLD_TEXT_SEARCH;
            break;
         case 3:
            ret = QR_CODE;
            break;
         case 4:
            ret = BROWSE_SEARCH;
            break;
         case 5:
            ret = UNKNOWN;
            break;
         case 6:
            ret = TEXT_PHONE;
            break;
         case 7:
            ret = TEXT_URL;
            break;
         case 8:
            ret = TEXT_GENERIC;
            break;
         case 9:
            ret = TEXT_SEARCH;
            break;
         case 10:
            ret = OCR_SEARCH;
            break;
         case 11:
            ret = CONTACT_ENTITIES;
            break;
         case 12:
            ret = TEXT_CANVAS_CONTACT_INFO;
            break;
         case 13:
            ret = LOGO;
            break;
         case 14:
            ret = SUPPLEMENTAL_CATALOG;
            break;

         default:
            ret = UNKNOWN;
            break;
      }
      return ret;
   }

   public static boolean isLocationScan(ScanType type)
   {
      return (type == IMAGE_SEARCH || type == BARCODE || type == QR_CODE);
   }

   public static boolean isProductScan(ScanType type)
   {
      // `OLD_TEXT_SEARCH` counts as a product scan but `TEXT_SEARCH` does not.
      return (type == IMAGE_SEARCH || type == BARCODE || type == OCR_SEARCH || type == OLD_TEXT_SEARCH || type == BROWSE_SEARCH);
   }

   public static boolean isTextScan(ScanType type)
   {
      // `QR_CODE` is included here as well as in `isLocationScan`.
      return (type == TEXT_PHONE || type == TEXT_URL || type == TEXT_GENERIC || type == QR_CODE);
   }

   public static boolean isContactScan(ScanType type)
   {
      return (type == TEXT_CANVAS_CONTACT_INFO);
   }
   public static boolean isContactEntitiesScan(ScanType type)
   {
      return (type == CONTACT_ENTITIES);
   }

   public static boolean isBrandScan(ScanType type)
   {
      return (type == LOGO);
   }

   public static boolean isScProductScan(ScanType type)
   {
      return (type == SUPPLEMENTAL_CATALOG);
   }



   /**
    * A null type makes the enum switch throw `NullPointerException`; `UNKNOWN` reaches the default
    * and yields "Other".
    */
   public static String getScanTypeString(ScanType type)
   {
      switch (type)
      {
         case IMAGE_SEARCH:
            return "Product Image";
         case BARCODE:
         // `SUPPLEMENTAL_CATALOG` shares the "Barcode" label even though it has its own category
         // check.
         case SUPPLEMENTAL_CATALOG:
            return "Barcode";
         case QR_CODE:
            return "QR Code";
         case TEXT_PHONE:
            return "Phone";
         case TEXT_URL:
            return "URL";
         case OLD_TEXT_SEARCH:
         case BROWSE_SEARCH:
         case TEXT_SEARCH:
         case OCR_SEARCH:
         	return "Search";
         case TEXT_GENERIC:
         case CONTACT_ENTITIES:
         case TEXT_CANVAS_CONTACT_INFO:
            return "Text";
         case LOGO:
            return "Logo";
         default:
            return "Other";
      }
   }


}
