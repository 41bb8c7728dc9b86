package com.a9.flow.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.fragments.SettingsFragment;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.AppPreferences;
import com.a9.flow.util.DebugUtil;
import com.valrorel.android.engine.library.FSECameraActivity;

import java.util.Calendar;

public class AboutActivity extends FlowBaseActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Adds the fragment only on first creation, because after a configuration change the
        // fragment manager restores it on its own and adding it again would stack a second
        // SettingsFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.settings_frame, new SettingsFragment()).commit();
        }

        try {
            // getPackageInfo declares NameNotFoundException even when asked about the app's own
            // package, so the version is set inside a try and a failure only logs.
            String version = "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textView = (TextView)findViewById(R.id.about_version);
            textView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            FlowLog.e(TAG, "Unable to collect version name", e);
        }
        
        try{
            String copyRight = "\u00a9 " + "2011-" + Calendar.getInstance().get(Calendar.YEAR) + ", " + getResources().getString(R.string.aboutCopyright);
            TextView textView = (TextView)findViewById(R.id.about_copyright);
            textView.setText(copyRight);
        } catch(Exception e){
            FlowLog.e(TAG, "Unable to collect current year", e);
        }

        // The change-URL row stays hidden unless DebugUtil reports the build as debuggable.
        if (DebugUtil.isDebuggable(this)) {
            View debugOption = findViewById(R.id.debugChangeUrl);
            debugOption.setVisibility(View.VISIBLE);
            debugOption.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onDebugClickListener();
                }
            });
        }
    }

    /**
     * Opens a dialog prefilled with the stored server URL. OK saves the edited text as typed, with
     * no checks, and then calls FSECameraActivity.restartEngine. Cancel only dismisses the dialog.
     */
    private void onDebugClickListener() {
        final AppPreferences prefs = AppPreferences.getInstance();
        String currentUrl = prefs.getCurrentImageMatchServerUrl();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.debug_change_url);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText(currentUrl);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String url = input.getText().toString();
                prefs.setCurrentImageMatchServerUrl(url);
                FSECameraActivity.restartEngine();
            }
        });

        alert.setNegativeButton(R.string.dialogCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    public void getLegalInfo(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The extra's key is itself a string resource, so WebViewActivity must read the URL with
        // that same resource.
        intent.putExtra(getString(R.string.extraUrl), getString(R.string.legalInfoUrl));
        startActivity(intent);
    }

    public void getContactInfo(View view) {
        Intent intent = new Intent(this, ContactUsActivity.class);
        startActivity(intent);    	
    }

}
