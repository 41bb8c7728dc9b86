/*
 * Shows a piece of OCR-recognized text (phone, URL, brand or other type) as a popup that can be
 * tapped, edited and acted on. The constructor keeps the scanned text as readable text, reformats
 * it for its type with TextScanUtil and builds a FlowResultHandler from the result;
 * m_readableText, m_text and m_textResultHandler are then kept in step. Tapping the content opens
 * a search for brands or a text details screen otherwise, and the edit button swaps the label for
 * an input field. A pending edit is committed by updateString before opening details, leaving the
 * editor, showing more actions or running the main action.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.activities.TextDetailsActivity;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;

import java.util.Timer;
import java.util.TimerTask;

public class OcrPopup extends TextPopup {
	
	/**
	 * Chooses the formatting, the handler, the metric keys and the tap target; the public
	 * updateString overload can replace it after construction.
	 */
	private TextType m_textType;
	/**
	 * Created only when a PHONE edit starts; it stays null until then.
	 */
	private PhoneNumberFormattingTextWatcher m_phoneWatcher;

	public OcrPopup(PopupManager a_manager, PointF a_centroid, String a_text, TextType a_type, int a_id, boolean a_add_to_history, boolean a_isFloating)	{
		super(a_manager, a_centroid, a_text, a_id, "TextPopup_" + a_text);
		m_addToHistory = a_add_to_history;
		m_isFloatingPopup = a_isFloating;
		m_textType = a_type;
		// Must follow the assignment of m_textType, because parseString reads it to format the
		// text and pick the type string.
		parseString();
		a_manager.setActive(this);
	}
	
	@Override
	protected void parseString()	{
		// The scanned text is kept for display and editing, while m_text holds the type-formatted
		// form that the result handler acts on.
		m_readableText = m_text;
		m_text = TextScanUtil.makeQRcodeFormat(m_readableText, m_textType);
		m_textResultHandler = new FlowResultHandler(m_text, m_manager.getActivity());
		m_textTypeString = TextScanUtil.getTypeString(m_textType);
	}
	
	@Override
	protected void fillView()	{
		super.fillView();
		setSource("Text");
		setIcon(m_textResultHandler.getOverlayIconResource(false));
		linkToDetailPage();
		enableEditButton();
	}
	
	private void linkToDetailPage() { 
		final ViewCache viewCache = getViewCache();
		viewCache.content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Brands go to a search with the readable text; every other type counts a click
				// and opens the details screen with the text and its type string.
				if (m_textType == TextType.BRAND) {
					Intent intent = new Intent(m_manager.getActivity(), NewSearchActivity.class);
					intent.putExtra("intent_extra_search_terms", m_readableText);
					m_manager.getActivity().startActivity(intent);
				} else {
					MManager.incrementCount("ClickCountTextdetailpage");
					incrementClickToDetails();
					Activity activity = m_manager.getActivity();
					Intent intent = new Intent(activity, TextDetailsActivity.class); 
					// Commits any open edit first so the details screen gets the edited text
					// rather than the scanned text.
					updateString();
					intent.putExtra(activity.getString(R.string.extraString), m_readableText);
					intent.putExtra( activity.getString(R.string.extraStringType), m_textTypeString);
					activity.startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void addToHistory() {
		// Stored only when the popup was asked to record history and has been tracked; a database
		// failure is logged, not thrown.
		if (m_addToHistory && m_hasBeenTracked) {
			try {
				ProductHistory.addText(m_text, m_readableText, m_textTypeString, ScanType.TEXT_GENERIC);
			} catch (Exception e) {
				FlowLog.e("TextPopup", "Error inserting item into database", e);
			}
		}
	}
	
	@Override
	protected void enableEditButton()	{
		super.enableEditButton();
		final ViewCache viewCache = getViewCache();
		viewCache.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEdit();
			}
		});
	}

	@Override
	protected void popDown(boolean fast)	{
		// Closing the editor first commits the edit and hides the keyboard before the popup goes
		// away.
		hideEdit();
		super.popDown(fast);
	}
	
	private void showEdit()	{
		//log
		if( m_textType == TextType.PHONE)	{
			MManager.incrementCount("ClickCountEditPhone");
		}
		else if (m_textType == TextType.URL) {
			MManager.incrementCount("ClickCountEditURL");
		}
		
		//make room
		lockAndExpand();
		center();
		
		//modify
		final ViewCache viewCache = getViewCache();
		viewCache.text.setVisibility(View.GONE);
		viewCache.edit.setRawInputType(m_textResultHandler.getRawInputType());
		viewCache.edit.setText( m_readableText );
		if(m_textType == TextType.PHONE)	{
			m_phoneWatcher = new PhoneNumberFormattingTextWatcher();
			// Formats the number as the user types.
			viewCache.edit.addTextChangedListener(m_phoneWatcher);
		}
		viewCache.doneButton.setVisibility(View.VISIBLE);
		viewCache.doneButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v) {
				hideEdit();
			}
		});
		viewCache.edit.setVisibility(View.VISIBLE);
		viewCache.edit.requestFocus();
		viewCache.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// need to delay for soft input showing...
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
		      timer.cancel();
		      Activity a = m_manager.getActivity();
		      InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		      imm.showSoftInput(viewCache.edit, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
		viewCache.edit.setOnEditorActionListener(new TextView.OnEditorActionListener()	{
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // The keyboard's Done key takes the same path as the done button; returning false
                // leaves the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	viewCache.doneButton.performClick();
                }
                return false;
            }
        });

		viewCache.editButton.setVisibility(View.GONE);
		m_isEditting = true;
	}
	
	private void hideEdit()	{
		ViewCache viewCache = getViewCache();
		// Only an active edit is committed and the views restored, but the flag is cleared either
		// way, so a second call does nothing.
		if(m_isEditting)	{
			updateString();
			viewCache.edit.removeTextChangedListener(m_phoneWatcher);
			viewCache.edit.setVisibility(View.GONE);
			viewCache.text.setVisibility(View.VISIBLE);
			viewCache.doneButton.setVisibility(View.GONE);
			viewCache.editButton.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) m_manager.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewCache.edit.getWindowToken(), 0);
		}				
		m_isEditting = false;
	}
	
	private void updateString()	{
		ViewCache viewCache = getViewCache();
		String edittedText = viewCache.edit.getText().toString();
		
		String edittedRawText = TextScanUtil.makeQRcodeFormat(edittedText, m_textType);
		FlowResultHandler newHandler = new FlowResultHandler(edittedRawText, m_manager.getActivity());
		// An edit is kept only if it is non-empty, differs from the current text and its
		// reformatted form still gets the same type string; for example, an edited URL that the
		// handler classifies as another type is dropped and the old text stays.
		if( edittedText.length() > 0 && m_readableText.equals(edittedText) == false && newHandler.getTypeString().equals(TextScanUtil.getTypeString(m_textType)) )	{
			// Metrics get the old and new text joined by a bar, e.g. "555-1234|555-1235".
			String oldAndNewString = m_readableText + "|" + edittedText;
			if( m_textType == TextType.PHONE )	{
				MManager.addString("EditPhoneString",oldAndNewString);
			}
			else if(m_textType == TextType.URL)	{
				MManager.addString("EditURLString",oldAndNewString);
			}
			
			try {
				// The old readable text is passed to the history, so this must run before
				// m_readableText is overwritten below.
				ProductHistory.replaceText(m_readableText, edittedText, TextScanUtil.getTypeString(m_textType));
			} catch (Exception e) {
				FlowLog.e("TextPopup", "Error replacing text in database", e);
			}
			
			m_readableText = edittedText;
			viewCache.text.setText( m_readableText );
			
			m_text = edittedRawText;
			m_textResultHandler = newHandler;
		}
	}

	@Override
	protected void showMoreActions() {
		updateString();
		super.showMoreActions();
	}

	/**
	 * Unlike the private overload, this replaces the text and type with no checks and no history
	 * or metrics update.
	 */
	public void updateString(final String text, final TextType textType) {
		ViewCache viewCache = getViewCache();
		String edittedRawText = TextScanUtil.makeQRcodeFormat(text, textType);
		FlowResultHandler newHandler = new FlowResultHandler(edittedRawText, m_manager.getActivity());
		
		m_readableText = text;
		m_textType = textType;
		m_textTypeString = TextScanUtil.getTypeString(m_textType);
		viewCache.text.setText(m_readableText);
		
		m_text = edittedRawText;
		m_textResultHandler = newHandler;
	}
	
	@Override
	protected void performMainAction()	{
		if( m_textType == TextType.PHONE )	{
			MManager.incrementCount("ClickCountDialOCRPhone");
		}
		else if( m_textType == TextType.URL )	{
			MManager.incrementCount("ClickCountOpenBrowserOCRUrl");
		}
		// A pending edit is committed before the handler acts, so dialing or browsing uses the
		// edited text.
		updateString();
		m_textResultHandler.handleButtonPress(0);
	}
}
