/*
 * Maps text-type labels to constants; findType matches a label without regard to case and falls
 * back to UNKNOWN.
 */
package com.a9.flow.util;

public enum TextType {
	PHONE("PHONE"), URL ("URL"), MODEL("RSAS"), MODELNUM("MODELNUM"), BRAND ("BRAND"), NOUN ("NOUN"), EMAIL("EMAIL"), UNKNOWN("UNKNOWN");

	private final String value;
	
	private TextType(String value) { this.value = value; }

	public String getValue() {return value; }
	
	/**
	 * Return the enum based on the string passed
	 */
	public static TextType findType(String type)
	{
	    // Matches the stored label, not the constant name: "rsas" gives MODEL, while "model" or
	    // null give UNKNOWN.
	    for (TextType type1 : values()) 
	    {
	        if(type1.getValue().equalsIgnoreCase(type))
	    	    return type1;
	    }
	    return UNKNOWN;
	}


	
}
