/*
 * Maps zxing result types and shelf type labels to the drawable and string resources used to show
 * a scanned item. Each ParsedResultType method starts from a copy default and overrides it for
 * URI, TEL, ADDRESSBOOK, EMAIL_ADDRESS, WIFI, GEO, SMS and CALENDAR. Any other type, such as TEXT,
 * keeps the copy resource. The shelf and overlay methods check the QR-code flag before the type
 * and fall back to an unavailable image. Switching on a null type throws NullPointerException.
 */
package com.a9.flow.util;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResultType;

public class IconUtil
{
	public static int getButtonIconResource(ParsedResultType a_type)
	{
		// Button icons for the action that matches the type; types without a case keep the copy
		// button.
		int retVal = R.drawable.btn_copy;
		
		switch (a_type)
		{
	        case URI:
	            retVal = R.drawable.btn_url;
	            break;
	        
	        case TEL:
	            retVal = R.drawable.btn_phone;
	            break;
	        
	        case ADDRESSBOOK:
	            retVal = R.drawable.btn_contact;
	            break;
	        
	        case EMAIL_ADDRESS:
	            retVal = R.drawable.btn_email;
	            break;
	        
	        case WIFI:
	            retVal = R.drawable.btn_wifi;
	            break;
	        
	        case GEO:
	            retVal = R.drawable.btn_location;
	            break;
	        
	        case SMS:
	            retVal = R.drawable.btn_sms;
	            break;
	        
	        case CALENDAR:
	            retVal = R.drawable.btn_calendar;
	            break;
		}
		
		return retVal;
	}
	
	public static int getDisplayIconResource(ParsedResultType a_type)
	{
		// Same type-to-action mapping as getButtonIconResource, using the larger display icon set.
		int retVal = R.drawable.icn_button_copy;
		
		switch (a_type)
		{
	        case URI:
	            retVal = R.drawable.icn_button_url;
	            break;
	        
	        case TEL:
	            retVal = R.drawable.icn_button_phone;
	            break;
	        
	        case ADDRESSBOOK:
	            retVal = R.drawable.icn_button_contactcard;
	            break;
	        
	        case EMAIL_ADDRESS:
	            retVal = R.drawable.icn_button_email;
	            break;
	        
	        case WIFI:
	            retVal = R.drawable.icn_button_wifi;
	            break;
	        
	        case GEO:
	            retVal = R.drawable.icn_button_location;
	            break;
	        
	        case SMS:
	            retVal = R.drawable.icn_button_sms;
	            break;
	        
	        case CALENDAR:
	            retVal = R.drawable.icn_button_calendar;
	            break;
		}
		
		return retVal;
	}
	
	public static int getBlueButtonStringResource(ParsedResultType a_type)
	{
		// The label for the main action button follows the same cases, so icon and text stay
		// paired; for example, TEL gives the dial string.
		int retVal = R.string.zxing_button_copy;
		
		switch (a_type)
		{
	        case URI:
	            retVal = R.string.zxing_button_open_browser;
	            break;
	        
	        case TEL:
	            retVal = R.string.zxing_button_dial;
	            break;
	        
	        case ADDRESSBOOK:
	            retVal = R.string.zxing_button_add_contact;
	            break;
	        
	        case EMAIL_ADDRESS:
	            retVal = R.string.zxing_button_email;
	            break;
	        
	        case WIFI:
	            retVal = R.string.zxing_button_wifi_settings;
	            break;
	        
	        case GEO:
	            retVal = R.string.zxing_button_show_map;
	            break;
	        
	        case SMS:
	            retVal = R.string.zxing_button_sms;
	            break;
	        
	        case CALENDAR:
	            retVal = R.string.zxing_button_add_calendar;
	            break;
		}
		
		return retVal;
	}
	
	public static int getShelfIconResource(String  a_type, boolean a_isQrcode)
	{
		// a_type is a label such as "Website" or "Phone", the form produced by
		// ItemUtil.getHumanReadableTypeString, not an enum name. Any other label gets the
		// unavailable image.
		int retVal = R.drawable.img_unavailable;
		// The QR flag wins over the label, and a_type is not read in that case, so it may be null
		// only when a_isQrcode is true.
		if(a_isQrcode)
			retVal = R.drawable.icn_shelf_qrcode;
		else if(a_type.equals("Website"))
			retVal = R.drawable.icn_shelf_url;
		else if(a_type.equals("Phone"))
			retVal = R.drawable.icn_shelf_phone;

		return retVal;
	}

	public static int getOverlayIconResource(ParsedResultType a_type, boolean a_isQrcode)
	{
		int retVal = R.drawable.img_unavailable;
		if(a_isQrcode)
			retVal = R.drawable.icn_overlay_qrcode;
		else{
			// Only URI and TEL have overlay icons; every other non-QR type keeps the unavailable
			// image.
			switch (a_type)
			{
			case URI:
				retVal = R.drawable.icn_button_url;
				break;
			case TEL:
				retVal = R.drawable.icn_button_phone;
				break;
			}
		}
		return retVal;
	}
}
