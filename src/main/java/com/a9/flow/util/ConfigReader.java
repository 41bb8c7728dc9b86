/*
 * Downloads an XML config document on a background task and hands each recognised start tag to the
 * handler registered for that tag name. Handlers can change app settings, set the reread interval,
 * and show a dialog for a newer version or a custom message. A required version or an exit message
 * closes the activity and halts the read. checkConfig reads only when the force flag is set or the
 * scheduled check time has passed, and every run, successful or not, schedules the next one at now
 * plus the interval. The URL, timing fields and force flag are static and shared, and the handlers
 * of one run share an info map whose "messageShown" entry allows at most one dialog per run.
 */
package com.a9.flow.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.a9.flow.FlowApplication;
import com.a9.flow.R;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogOneOption;
import com.a9.flow.logging.FlowLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A class to read the remote config xml and make changes based on its contents
 */
public class ConfigReader
{
    private static final String TAG = "ConfigReader";
    
    /**
     * Address read by every run; changeConfig replaces it for all later runs.
     */
    private static String s_configUrl = "https://config.example/xml/androidConfig.xml";
    /**
     * Stream of the run in progress, held statically so the finally block can close it and reset
     * it to null.
     */
    private static InputStream s_inputStream;
    /**
     * Maps a start-tag name to its handler; lookup is exact and case-sensitive, and adding an
     * existing name replaces the earlier handler.
     */
    private static HashMap<String, ConfigHandler> s_configMap = new HashMap<String, ConfigHandler>();
    /**
     * Gap between one read finishing and the next allowed read: one hour until a settings section
     * supplies reread-minutes.
     */
    private static long s_checkInterval = DateUtils.HOUR_IN_MILLIS;
    /**
     * Earliest time, in epoch milliseconds, at which checkConfig reads again; starting at 0 means
     * the first call always reads.
     */
    private static long s_checkTime = 0;
    /**
     * When set, checkConfig reads regardless of the timer; it stays set until a settings section
     * assigns it from its force-check attribute.
     */
    private static boolean s_forceCheck = false;

    /**
     * Implementations are called with the parser on their section's start tag and must leave it on
     * that section's end tag, because the main loop calls next() right after and would otherwise
     * step into the section's children as if they were top-level tags.
     */
    public interface ConfigHandler
    {
        /** current xml pull parser must be at a start tag for config section
        
          @param    xpp
          @return   Returns true if current activity is no longer valid and reading config file
                    should be halted.
        */
        public boolean handleConfigSection(XmlPullParser xpp, Activity activity, Map<String, Object> info)
            throws XmlPullParserException, IOException;
    }

    /**
     * Registration order doesn't matter; sections are handled in the order they appear in the
     * document.
     */
    static
    {
        addConfig("settings",           new SettingsHandler());
        addConfig("required-version",   new VersionHandler(true, "required-version"));
        addConfig("recommended-version",new VersionHandler(false, "recommended-version"));
        addConfig("message",            new MessageHandler());
    }

    public static void addConfig(String tagName, ConfigHandler handler)
    {
        s_configMap.put(tagName, handler);
    }

    /**
     * Example: with a one-hour interval and the last read finishing at T, calls before T +
     * 3,600,000 ms do nothing unless forced; the read is asynchronous, so this returns before any
     * handler runs.
     */
    public static void checkConfig(Activity activity)
    {
        long date = new Date().getTime();
        if (s_forceCheck || date > getCheckTime())
        {
            readConfig(activity);
        }
    }

    /**
     * The new URL is read at once because the force flag bypasses the timer.
     */
    public static void changeConfig(String url, Activity activity)
    {
        s_configUrl = url;
        s_forceCheck = true;
        checkConfig(activity);
    }

    private static void readConfig(Activity activity)
    {
        // Network and parsing run on an AsyncTask worker thread; the activity travels as the
        // task's only parameter.
        new ReadConfigTask().execute(activity);
    }

    /**
     * Advances until the end tag named tag, or the document end, and leaves the parser there so
     * the caller's next() moves past the section.
     */
    private static void skipToEndTag(XmlPullParser xpp, String tag)
        throws XmlPullParserException, IOException
    {
        int eventType;
        do
        {
            eventType = xpp.next();
        }
        while ((eventType != XmlPullParser.END_TAG || !tag.equals(xpp.getName())) && eventType != XmlPullParser.END_DOCUMENT);
    }

    private static class ReadConfigTask extends AsyncTask<Activity, Void, Void>
    {
        @Override
        protected Void doInBackground(Activity... params)
        {
            // Declared outside the try so finally can detach the input even when setup throws.
            XmlPullParser xpp = null;
            try
            {
                // Per-run scratch map shared by all handlers of this run; once "messageShown" is
                // set, later dialog-showing sections are consumed without a dialog.
                HashMap<String, Object> infoMap = new HashMap<String, Object>();
                // get a new XmlPullParser for each run
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                xpp = factory.newPullParser();

                URL url = new URL(s_configUrl);
                URLConnection connection = url.openConnection();
                // Connecting and each read block at most 3000 ms; a timeout surfaces as
                // IOException and ends the run.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                s_inputStream = connection.getInputStream();
                // A null encoding lets the parser detect it from the document.
                xpp.setInput(s_inputStream, null);
                
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    // Only start tags are dispatched; tags with no handler are stepped into, so
                    // known tags nested inside unknown ones are still handled.
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        ConfigHandler handler = s_configMap.get(xpp.getName());
                        if (handler != null)
                        {
                            // A true result means the activity is being finished; the finally
                            // block still runs, closing the stream and scheduling the next check.
                            if (handler.handleConfigSection(xpp, params[0], infoMap))
                                // current activity is no longer valid, halt reading config
                                return null;
                        }
                    }
                    eventType = xpp.next();
                }
            }
            catch (XmlPullParserException e)
            {
                // Failures only log; settings already applied by earlier sections stay, and
                // because finally still sets the next check time, a failed read is not retried
                // before the interval unless the force flag is set.
                FlowLog.e(TAG, "Error reading XML : " + e);
            }
            catch (IOException e)
            {
                FlowLog.e(TAG, "Error reading XML : " + e);
            }
            finally
            {
                if (xpp != null)
                {
                    try
                    {
                        // Detaches the stream from the parser before the stream is closed.
                        xpp.setInput(null);
                    }
                    catch (XmlPullParserException e)
                    {
                        FlowLog.e(TAG, "Error reading XML : " + e);
                    }
                }
                if (s_inputStream != null)
                {
                    try
                    {
                        s_inputStream.close();
                    }
                    catch (IOException e)
                    {
                        FlowLog.e(TAG, "Error reading XML : " + e);
                    }
                    s_inputStream = null;
                }
                // Runs after every read, whether successful, failed or halted, and uses the
                // interval as it stands now, so a reread-minutes value from this same document
                // already applies: 15 minutes read at T gives a next check at T + 900,000 ms.
                setCheckTime(new Date().getTime() + getCheckInterval());
            }

            return null;
        }
    }

    /**
     * Shows an update dialog when the section's versionCode exceeds the installed version code;
     * tag is kept so message reading stops at this section's own end tag.
     */
    private static class VersionHandler implements ConfigHandler
    {
        /** version handler. if required is set to true, the shown message closes the activity
            and reading the config is halted
        */
        private boolean required;
        private String tag;

        public VersionHandler(boolean required, String tag)
        {
            this.required = required;
            this.tag = tag;
        }
    
        public boolean handleConfigSection(XmlPullParser xpp, Activity activity, Map<String, Object> info)
            throws XmlPullParserException, IOException
        {
            boolean res = false;

            // Attributes are read before the parser advances, because they are only available
            // while it sits on the start tag.
            String versionString = xpp.getAttributeValue(null, "versionCode");
            String title = xpp.getAttributeValue(null, "title");
            String button = xpp.getAttributeValue(null, "button");

            //read message value
            String message = null;
            int eventType;
            // Keeps the last text event before the closing tag, and consumes the whole section
            // even when a dialog was already shown in this run.
            do
            {
                eventType = xpp.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    message = xpp.getText();
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    if (tag.equals(xpp.getName()))
                        break;
                }
            }
            while (eventType != XmlPullParser.END_DOCUMENT);

            // Only one dialog per run: if an earlier section showed one, this section is ignored.
            if (info.get("messageShown") == null)
            {
                try
                {
                    // A missing or non-numeric versionCode throws NumberFormatException, which is
                    // logged below, and nothing is shown.
                    int version = Integer.parseInt(versionString);
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    int currentVersion = pInfo.versionCode;
    
                    // Example: versionCode "42" with installed version 40 shows the dialog; with
                    // an installed version of 42 or higher, or with no text in the section,
                    // nothing is shown.
                    if (version > currentVersion && message != null)
                    {
                        info.put("messageShown", true);

                        showMessage(activity, message, title, button, required);

                        if (required)
                        {
                            // force a recheck the next time the config is checked.
                            s_forceCheck = true;
                        }

                        // Only a required version halts the read, since its dialog finishes the
                        // activity; a recommended one lets later sections run.
                        res = required;
                    }
                }
                catch (NumberFormatException e)
                {
                    FlowLog.e(TAG, "Error :" + e);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    FlowLog.e(TAG, "Error :" + e);
                }
            }

            return res;
        }
    }

    /**
     * Shows a custom message, filtered by the installed version range and by how recently the same
     * id was last shown.
     */
    private static class MessageHandler implements ConfigHandler
    {
        public boolean handleConfigSection(XmlPullParser xpp, Activity activity, Map<String, Object> info)
            throws XmlPullParserException, IOException
        {
            String title = xpp.getAttributeValue(null, "title");
            String button = xpp.getAttributeValue(null, "button");
            String id = xpp.getAttributeValue(null, "id");
            String freqString       = xpp.getAttributeValue(null, "frequency-minutes");
            String minVersionString = xpp.getAttributeValue(null, "min-version-code");
            String maxVersionString = xpp.getAttributeValue(null, "max-version-code");
            String exitString       = xpp.getAttributeValue(null, "exit");

            // Defaults: freq -1 means show once ever, and 0 to Integer.MAX_VALUE accepts every
            // version.
            long freq           = -1;
            int minVersion      = 0;
            int maxVersion      = Integer.MAX_VALUE;
            // Only the exact lowercase "true" requests an exit.
            boolean forceExit   = "true".equals(exitString);

            // Returns before consuming the section, so the main loop then steps through its
            // children and text.
            if (id == null || id.length() == 0)
                return false;

            if (freqString != null)
            {
                try
                {
                    // Converts minutes to milliseconds, e.g. 30 becomes 1,800,000; a non-numeric
                    // value leaves freq at -1.
                    freq = Integer.parseInt(freqString) * 60 * 1000L;
                }
                catch (NumberFormatException e)
                {
                }
            }

            if (minVersionString != null)
            {
                try
                {
                    // Unparsable bounds, like an unparsable frequency, silently keep their
                    // defaults.
                    minVersion = Integer.parseInt(minVersionString);
                }
                catch (NumberFormatException e)
                {
                }
            }

            if (maxVersionString != null)
            {
                try
                {
                    maxVersion = Integer.parseInt(maxVersionString);
                }
                catch (NumberFormatException e)
                {
                }
            }

            //read message value
            String message = null;
            int eventType;
            do
            {
                eventType = xpp.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    message = xpp.getText();
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    if ("message".equals(xpp.getName()))
                        break;
                }
            }
            while (eventType != XmlPullParser.END_DOCUMENT);
    
            if (message == null || message.length() == 0)
                return false;

            if (info.get("messageShown") != null)
                // we only want one custom message shown per load
                return false;

            // If the package lookup fails, versionCode stays 0, so any min-version-code above 0
            // excludes the message.
            int versionCode = 0;
            try
            {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                FlowLog.e(TAG, "Error :" + e);
            }

            // Both bounds are inclusive: min 10 and max 20 show the message for installed versions
            // 10 through 20, but not for 21.
            if (versionCode < minVersion || versionCode > maxVersion)
                return false;

            SharedPreferences preferences = getPreferences(activity);
            String prefId = "message_" + id;
            // Last-shown time for this id; 0 means never shown, which always passes the frequency
            // check.
            long lastTime = preferences.getLong(prefId, 0);
            long curTime = new Date().getTime();
            if (lastTime != 0)
            {
                // Example: freq 1,800,000 and a last showing at T allow the message again from T +
                // 1,800,000; with freq -1 it never reappears.
                if (freq < 0 || curTime < lastTime + freq)
                    return false;
            }

            // The time is saved synchronously before the dialog is posted, so the message counts
            // as shown even if the activity goes away first.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(prefId, curTime);
            editor.commit();
            
            // Blocks any later version or message dialog in this run.
            info.put("messageShown", true);

            showMessage(activity, message, title, button, forceExit);
            if (forceExit)
            {
                // force a recheck the next time the config is checked.
                s_forceCheck = true;
            }

            // stop processing the config once we force exit.
            return forceExit;
        }
    }

    /**
     * Applies settings: contact details on the application object, web search visibility, the
     * force flag and the reread interval.
     */
    private static class SettingsHandler implements ConfigHandler
    {
        public boolean handleConfigSection(XmlPullParser xpp, Activity activity, Map<String, Object> info)
            throws XmlPullParserException, IOException
        {
            String rereadMinutesString = xpp.getAttributeValue(null, "reread-minutes");
            String showWebsearchString = xpp.getAttributeValue(null, "enable-websearch");
            String forceCheckString = xpp.getAttributeValue(null, "force-check");
            String amazonContactURL = xpp.getAttributeValue(null, "amazonContactURL");
            // Contact attributes are applied before the parsing below, so they take effect even
            // when reread-minutes is missing or invalid.
            if (amazonContactURL != null) {
                ((FlowApplication)activity.getApplication()).setAmazonContactURL(amazonContactURL);
            }
            String amazonCustomerServicePhone = xpp.getAttributeValue(null, "amazonCustomerServicePhone");
            if (amazonCustomerServicePhone != null) {
                ((FlowApplication)activity.getApplication()).setAmazonCustomerServicePhone(amazonCustomerServicePhone);
            }
            String feedbackEmailAddress = xpp.getAttributeValue(null, "feedbackEmailAddress");
            if (feedbackEmailAddress != null) {
                ((FlowApplication)activity.getApplication()).setFeedbackEmailAddress(feedbackEmailAddress);
            }

            try
            {
                // Boolean.parseBoolean never throws; a missing value, or anything but "true" in
                // any case, gives false.
                boolean showWebSearch = Boolean.parseBoolean(showWebsearchString);
                // Overwrites the flag, so a settings section without force-check="true" clears a
                // force set by changeConfig or by an earlier run.
                s_forceCheck = Boolean.parseBoolean(forceCheckString);
    
                // Update flow activity settings
                setShowWebSearch(activity, showWebSearch);
                // A missing or non-numeric value throws here, after web search is already applied;
                // zero or negative keeps the current interval, and 15 becomes 900,000 ms.
                int rereadMinutes = Integer.parseInt(rereadMinutesString);
                if (rereadMinutes > 0)
                    setCheckInterval(rereadMinutes * 60 * 1000L);
            }
            catch (NumberFormatException e)
            {
                FlowLog.e(TAG, "Error :" + e);
            }

            // Consumes the rest of the section so its children are not dispatched; settings never
            // halt the read.
            skipToEndTag(xpp, "settings");
            return false;
        }
    }

    /**
     * Handlers run on the task's worker thread, so the dialog work is posted to the activity's UI
     * thread.
     */
    private static void showMessage(final Activity activity, final String message, final String title, final String button, final boolean forceExit)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Tracking is paused for a FlowActivity while the dialog is up and resumed on
                // click or dismissal, unless forceExit is set, in which case the activity is
                // finished instead.
                if (activity instanceof FlowActivity)
                    ((FlowActivity) activity).setTracking(false);

                // A missing title becomes empty and missing button text falls back to the ok
                // string resource; the message body is passed as HTML.
                String titleStr = title == null ? "" : title;
                String buttonStr = button == null ? activity.getResources().getString(R.string.ok) : button;
                DialogOneOption dialog = new DialogOneOption(activity, titleStr, buttonStr);
                dialog.setHtmlDescription(message);
                dialog.setDialogListener(new DialogBase.CustomDialogListener()
                {
                    @Override
                    public void itemClicked(int position_clicked)
                    {
                        if (forceExit)
                            activity.finish();
                        else if (activity instanceof FlowActivity)
                            ((FlowActivity) activity).setTracking(true);
                    }
                });
                
                // Dismissal applies the same outcome as the button, so closing the dialog without
                // pressing it still finishes the activity when forceExit is set.
                dialog.setDialogOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (forceExit)
                            activity.finish();
                        else if (activity instanceof FlowActivity)
                            ((FlowActivity) activity).setTracking(true);
					}
				});
                
                dialog.show();
            }
        });
    }

    /**
     * Synchronized because the task writes the check time from its worker thread while checkConfig
     * reads it on the caller's thread.
     */
    public static synchronized long getCheckTime()
    {
        return s_checkTime;
    }

    public static synchronized void setCheckTime(long checkTime)
    {
        s_checkTime = checkTime;
    }

    public static synchronized long getCheckInterval()
    {
        return s_checkInterval;
    }

    public static synchronized void setCheckInterval(long checkInterval)
    {
        s_checkInterval = checkInterval;
    }

    private static SharedPreferences getPreferences(Activity activity)
    {
        // Private preference file holding each custom message's last-shown time under "message_"
        // plus its id.
        return activity.getSharedPreferences("configPrefs", Activity.MODE_PRIVATE);
    }

    private static void setShowWebSearch(Activity activity, boolean a_showWebSearch) {
        // Only a FlowActivity takes the setting; other activities ignore it.
        if (activity instanceof FlowActivity) {
            ((FlowActivity)activity).setShowWebSearch(a_showWebSearch);
        }
    }
}
