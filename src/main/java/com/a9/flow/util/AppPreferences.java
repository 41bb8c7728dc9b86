/*
 * Process-wide store for small app settings: device id, intro flag, image match server URL and a
 * list of free texts. It is backed by the SharedPreferences of the first activity passed to
 * getInstance. getInstance(Activity) must be called before the no-argument getInstance, which
 * throws otherwise. Every setter goes through a private put helper that writes with the one shared
 * editor and applies the change at once.
 */
package com.a9.flow.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;

public class AppPreferences {

	private static final String DEVICE_ID = "DEVICE_ID";
	private static final String SHOWED_INTRO = "showedIntro3"; // change preference name to show intro again
	private static final String FREE_TEXTS = "freeTexts";
	private static final String FREE_TEXTS_SEPERATOR = "|";
	private static final String IMAGE_MATCH_SERVER_URL = "imageMatchServerUrl";


	private static AppPreferences s_theInstance = null;

	private SharedPreferences m_settings ;
	private SharedPreferences.Editor m_editor;

	public static AppPreferences getInstance(Activity a_activity)
	{
		// Only the first call creates the instance; activities passed in later calls are ignored,
		// and the first activity's preferences stay in use.
		if (s_theInstance == null)
		{
			s_theInstance = new AppPreferences(a_activity);
		}
		return s_theInstance;
	}

	public static AppPreferences getInstance() {
		if (s_theInstance == null) {
			throw new IllegalStateException("This method can be called only after getInstance(Activity activity) has been called at least once");
		}
		return s_theInstance;
	}

	private AppPreferences(Activity a_activity)
	{
		m_settings = a_activity.getPreferences(Context.MODE_PRIVATE);
		m_editor = m_settings.edit();
	}

	public String getDeviceId(String a_defaultVal) {
		return m_settings.getString(DEVICE_ID, a_defaultVal);
	}

	public void setDeviceId(String a_id) {
		putString(DEVICE_ID, a_id);
	}

	public boolean isShowedIntro(boolean a_defaultVal) {
		return m_settings.getBoolean(SHOWED_INTRO, a_defaultVal);
	}

	public void setShowedIntro(boolean a_showedIntro) {
		putBoolean(SHOWED_INTRO, a_showedIntro);
	}
	
	public void setCurrentImageMatchServerUrl(String a_url) {
		putString(IMAGE_MATCH_SERVER_URL, a_url);
	}

	public String getCurrentImageMatchServerUrl() {
		return m_settings.getString(IMAGE_MATCH_SERVER_URL, "");
	}
	
	public void setFreeTexts(List<String> a_freeTexts) {
		// A null or empty list leaves the previously stored texts unchanged instead of clearing
		// them.
		if (a_freeTexts == null || a_freeTexts.isEmpty()) {
			return;
		}
		
		// Example: [a, b, c] is stored as a|b|c.
		String joinedString = a_freeTexts.get(0);
		for (int i = 1; i < a_freeTexts.size(); ++i){
			joinedString = joinedString + FREE_TEXTS_SEPERATOR + a_freeTexts.get(i); 
		}
		putString(FREE_TEXTS, joinedString);
	}

	public List<String> getFreeTexts() {
		String previousFreeTexts = m_settings.getString(FREE_TEXTS, "");
		if (previousFreeTexts.isEmpty()) {
			return new LinkedList<String>();
		}
		// The separator is escaped because split takes a regex, and a bare | there matches the
		// empty string; a text that itself contains | comes back as two entries.
		String[] substrings = previousFreeTexts.split("\\" + FREE_TEXTS_SEPERATOR);
		List<String> freeTexts = new LinkedList<String>();
		for (int i = 0 ; i < substrings.length; ++i) {
			freeTexts.add(i, substrings[i]);
		} 
		return freeTexts;
	}

	private void putString(String a_key, String a_value)
	{
		m_editor.putString(a_key, a_value);
		// apply updates the in-memory values now and writes to disk in the background, so the new
		// value can be read at once.
		m_editor.apply();		
	}

	private void putInt(String a_key, int a_value)
	{
		m_editor.putInt(a_key, a_value);
		m_editor.apply();
	}

	private void putBoolean(String a_key, boolean a_value)
	{
		m_editor.putBoolean(a_key, a_value);
		m_editor.apply();
	}
}
