package com.a9.flow.util;

import android.telephony.PhoneNumberUtils;

import com.a9.flow.logging.FlowLog;

/** Some phone number utils not present in Android */
public class PhoneNumberUtilsExtended extends PhoneNumberUtils
{
   private static final String TAG = "PhoneNumberUtilsExtended";

   /** Returns the numbers used for storage / search */
   public static String getShelfFormat(String phoneNumberStr)
   {
      // Starts as the input so that the catch block can hand it back unchanged, including a null
      // input, whose NullPointerException from strip is caught.
      String retStr = phoneNumberStr;

      try
      {
         retStr = strip(phoneNumberStr);
         int length = retStr.length();
         
         /*
          * Formatting supports xxx xxxx or 1 xxx xxxx
          * and removes any text between
          */
         if (length <= 7)
         {
            // XXXX
            if (length >= 4 && length <= 7)
            {
               // Example: "5551234" becomes "555-1234". Under 4 characters the stripped text is
               // returned as is.
               retStr = retStr.substring(0, 3) + "-" + retStr.substring(3);
            }
         }
         else
         {
            // 1XXXXXXXXXX
            if (length == 11 && retStr.startsWith("1"))
            {
               // Example: "15551234567" becomes "5551234567", then "(555)\n123-4567" below.
               retStr = retStr.substring(length - 10, length);
            }
            // 1XXX XXX XXXX...
            else if (length > 11 && retStr.startsWith("1"))
            {
               // Keeps the 10 characters after the leading 1. Longer input without a leading 1
               // keeps everything after position 6 in the last group.
               retStr = retStr.substring(1, 11);
            }

            retStr = "(" + retStr.substring(0, 3) + ")" + "\n" + retStr.substring(3, 6) + "-"
                  + retStr.substring(6);
         }
      }
      catch (Throwable e)
      {
         FlowLog.e(TAG, e.toString());
         retStr = phoneNumberStr;
      }

      return retStr;
   }

   /** Returns the number for displaying
     * @deprecated
     */
      @Deprecated
      public static String getDisplayFormat(String phoneNumberStr)
      {
         String retStr = phoneNumberStr;
   
         try
         {
            retStr = strip(phoneNumberStr);
            // Shorter than 10, or no letters at all, goes to the platform formatter. Otherwise 10
            // characters split 3-3-4, and a leading 1 gives "1-xxx-xxx-rest". On an exception the
            // stripped value may already be in retStr.
            if (retStr.length() < 10 || retStr.replaceAll("[^a-zA-Z]","").isEmpty() )
               retStr = PhoneNumberUtils.formatNumber(retStr);
            else
            {
               if (retStr.length() == 10)
                  retStr = retStr.substring(0, 3) + "-" + retStr.substring(3, 6) + "-" + retStr.substring(6);
               else if (retStr.startsWith("1"))
                  retStr = "1-" + retStr.substring(1, 4) + "-" + retStr.substring(4, 7) + "-" + retStr.substring(7);
            }
         }
         catch (Throwable e)
         {
         }
         return retStr;
      }

   /** Strips the phone number of any non-alphanumeric characters */
   public static String strip(String phoneNumberStr)
   {
      return phoneNumberStr.replaceAll("[^a-zA-Z0-9]", "");
   }

   /** Strips the phone number of any non numeric characters */
   public static String numeric(String phoneNumberStr)
   {
      return phoneNumberStr.replaceAll("[^0-9]", "");
   }

   public static boolean isValid(String phoneNumber)
   {
      // Counts every character, separators included. A null argument throws.
      return ((phoneNumber.length() >= 10));
   }
}
