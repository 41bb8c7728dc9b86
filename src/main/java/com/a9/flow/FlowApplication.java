/*
 * Application subclass that sets up crash reporting, passes its constant username, secret and
 * application name to PISAManager, and holds app-wide values. onCreate initializes ACRA, sends
 * crash reports through the inner CrashReportSender, and stores the application context that
 * getContext and getAppContext return; both return null until onCreate runs. Each crash report is
 * flattened field by field into MManager strings, a crash counter is incremented, and then
 * MManager.send is called. The remaining fields are plain values that other code sets and reads,
 * with no checks.
 */
package com.a9.flow;

import android.app.Application;
import android.content.Context;

import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.pisa.PISAManager;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

@ReportsCrashes( formKey = "")
public class FlowApplication extends Application {

  private static final String SECRET = "YOUR_PISA_SECRET";
  private static final String USERNAME = "YOUR_PISA_USERNAME";
  private static final String APPLICATION = "Flow";

  private static Context sContext = null;
  private final RefMarker mRefMarker = new RefMarker();

  private String mAmazonContactURL;
  private String mAmazonCustomerServicePhone;
  private String mFeedbackEmailAddress;
  /**
   * Stays false until setIsTablet is called.
   */
  private boolean mIsTablet;

  @Override
  public void onCreate() {
    // ACRA is initialized before super.onCreate and before the PISAManager setup below, so it is
    // in place for the rest of startup.
    initCrashReporter();
    super.onCreate();
    // Static so that getAppContext can reach it without an instance; it stays null until this line
    // runs.
    sContext = getApplicationContext();

    PISAManager.setUsername(USERNAME);
    PISAManager.setSecret(SECRET);
    PISAManager.setApplication(APPLICATION);

  }

  public Context getContext() {
    return sContext;
  }

  /*
   * Forwards the ACRA crash report fields to the metrics manager
   */
  private class CrashReportSender implements ReportSender {
    @Override
    public void send(CrashReportData data) throws ReportSenderException {
      final Set<Entry<ReportField, String>> entrySet = data.entrySet();
      // Each report field is added under its enum constant name; for example, the STACK_TRACE
      // field becomes the key "STACK_TRACE".
      for (Iterator<Entry<ReportField, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
        final Entry<ReportField, String> entry = iterator.next();
        MManager.addString(entry.getKey().name(), entry.getValue());
      }
      MManager.incrementCount("CrashCount");
      MManager.send();
    }

  }

  /*
   * Initializes ACRA for Crash reporting
   */
  private void initCrashReporter() {
    ACRA.init(this);
    ACRA.getErrorReporter().setReportSender(new CrashReportSender());
  }

  public String getAmazonContactURL() {
    return mAmazonContactURL;
  }

  public void setAmazonContactURL(String amazonContactURL) {
    mAmazonContactURL = amazonContactURL;
  }

  public String getAmazonCustomerServicePhone() {
    return mAmazonCustomerServicePhone;
  }

  public void setAmazonCustomerServicePhone(String amazonCustomerServicePhone) {
    mAmazonCustomerServicePhone = amazonCustomerServicePhone;
  }

  public String getFeedbackEmailAddress() {
    return mFeedbackEmailAddress;
  }

  public void setFeedbackEmailAddress(String feedbackEmailAddress) {
    mFeedbackEmailAddress = feedbackEmailAddress;
  }

  public static Context getAppContext() {
    return sContext;
  }

  public RefMarker getRefMarker() {
    return mRefMarker;
  }

  public boolean isTabletDevice() {
    return mIsTablet;
  }

  public void setIsTablet(boolean isTablet) {
    mIsTablet = isTablet;
  }
}
