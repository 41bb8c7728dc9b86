/*
 * Shares an AlertDialog and a click listener between dialog subclasses. Their constructors must
 * build m_dialog before any of these methods is called.
 */
package com.a9.flow.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class DialogBase {

    protected AlertDialog		m_dialog;
    protected CustomDialogListener m_dialogListener;

    public interface CustomDialogListener {
        /**
         * Receives the zero-based index of the tapped row; each subclass shown dismisses the
         * dialog right after calling it.
         */
        public void itemClicked(int id);
    }

    public void setDialogListener(CustomDialogListener a_listener) {
        this.m_dialogListener = a_listener;
    }

    public void show() {
        m_dialog.show();
    }

    public void setDismissOnClickOutside(boolean a_dismiss) {
        m_dialog.setCanceledOnTouchOutside(a_dismiss);
    }
    
    public void setDialogOnDismissListener(DialogInterface.OnDismissListener a_listener){
    	m_dialog.setOnDismissListener(a_listener);
    }
}
