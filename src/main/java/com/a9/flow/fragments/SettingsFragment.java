package com.a9.flow.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.a9.flow.R;
import com.valrorel.android.engine.library.FSECredentials;
import com.valrorel.android.engine.library.privacy.PrivateDataDeletionCallback;
import com.valrorel.android.engine.library.privacy.PrivateImagesManager;

/**
 * The clear-data entry asks the server to delete private images and reports the outcome in a
 * toast.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Set OnPreferenceClickListener for pref_clear_data
        Preference clearDataPreference = findPreference("pref_clear_data");
        clearDataPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Credentials for deleting the private image data on the server
                FSECredentials credentials = new FSECredentials("YOUR_FSE_USER", "YOUR_FSE_PASSWORD", "Flow");

                // Toasts need the main thread, so the result callback posts its work with
                // runOnUiThread before showing either message. The activity is taken now: the
                // answer may come after the user has left this screen and the fragment is detached.
                final Activity activity = getActivity();
                PrivateImagesManager.deletePrivateImagesOnServer(activity, credentials, new PrivateDataDeletionCallback() {
                    @Override
                    public void didReceivePrivateDataDeletionResponse(final boolean success) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    Toast.makeText(activity, activity.getString(R.string.toast_deleted_data_on_server_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.toast_deleted_data_on_server_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                
                // Returning true marks the click as handled, so no default preference action
                // follows.
                return true;
            }
        });
    }
}
