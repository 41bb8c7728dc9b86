package com.a9.flow.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.a9.flow.R;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogTwoOptions;

/**
 * Abstract wrapper to display progress while a load is being performed
 *
 */
public abstract class FlowAsyncLoadActivity extends FlowBaseActivity {

    /**
     * Non-null only while the loading dialog is showing.
     */
    private ProgressDialog m_progressDialog;
    /**
     * Set by handleError so the next onResume restarts the load. Cleared by startLoad.
     */
    private boolean m_forceRetry = false;

    /**
     * Start progress
     */
    protected void startProgress() {
        // Any earlier dialog is dismissed first, so repeated starts never leave a second progress
        // dialog showing.
        stopProgress();
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setMessage(getString(R.string.loading));
        m_progressDialog.show();
    }

    /**
     * stop progress
     */
    protected void stopProgress() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    /**
     * Start load and progress
     */
    protected void startLoad() {
        startProgress();
        // Cleared so later resumes after this start do not trigger another load.
        m_forceRetry = false;
    }

    /**
     * Load failed, give option to retry
     */
    protected void handleError() {
        stopProgress();
        m_forceRetry = true;
        final DialogTwoOptions dialog = new DialogTwoOptions(FlowAsyncLoadActivity.this,
                getString(R.string.networkError),
                getString(R.string.networkCheckConnectivity),
                getString(R.string.ok));
        dialog.setDescription(getString(R.string.serverError));
        // Outside taps do not dismiss. Any other dismissal, such as Back, finishes the activity
        // through the dismiss listener.
        dialog.setDismissOnClickOutside(false);
        dialog.setDialogListener(new DialogBase.CustomDialogListener() {
            @Override
            public void itemClicked(int position_clicked) {
                // Option 0 opens system settings. When the user returns, onResume sees
                // m_forceRetry and calls startLoad. Option 1 closes the activity.
                if (position_clicked == 0) {
                    // The dialog is dismissed after this choice: the screen stays for the retry.
                    dialog.setDialogOnDismissListener(null);
                    //Take the app to phone settings
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                } else if (position_clicked == 1) {
                    finish();
                }
            }
        });
        dialog.setDialogOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_forceRetry) {
            startLoad();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A loading dialog still showing is dismissed, so its window does not outlive the activity.
        stopProgress();
    }
}
