/*
 * Shows one recognised text, such as a phone number, in an editable field, with actions that
 * FlowResultHandler builds from the text's actionable form. onCreate loads the item from history
 * by id, or builds it from the extras when it is not stored yet. fillView then sets up the editor,
 * the primary button and the share, save and delete actions. Two forms are kept in step:
 * m_readableText is what the user sees and edits, and m_text is the actionable form derived from
 * it. updateString rewrites both, together with the history row and the handler, whenever an edit
 * is committed. Menu items, the primary button and tagged views all reach the same handler by
 * button index.
 */
package com.a9.flow.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.HistoryText;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.MenuUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;

import java.util.ArrayList;
import java.util.List;

public class TextDetailsActivity extends DetailsActivity
{

    protected static String TAG = "TextDetailsActivity";

    /**
     * Rebuilt whenever m_text changes so that its actions use the current text.
     */
    protected FlowResultHandler m_textResultHandler;

    /**
     * Null when the id has no stored row or the lookup failed.
     */
    protected HistoryText m_historyItem;

    protected String m_text;

    /**
     * Text shown in the editor; it is also the key for the history row.
     */
    protected String m_readableText;

    /**
     * Type name that selects the editor input type, phone formatting and the actionable format.
     */
    protected String m_textTypeString;

    protected String m_historyID;

    protected Toast m_savedDeletedToast;

    protected Activity m_baseActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_baseActivity = this;
        setContentView(R.layout.activity_text_details);

        Bundle extras = getIntent().getExtras();

        // The history id arrives under the key held in the extraString resource. A text row's id is
        // its readable text, which is also what the OCR popup sends for a text not saved yet.
        m_historyID = extras.getString(this.getString(R.string.extraString));
        try
        {
            // A lookup failure is only logged and leaves m_historyItem null, so the item is then
            // built from the extras.
            m_historyItem = (new HistoryText()).getById(m_historyID);
        }
        catch (Exception e)
        {
            FlowLog.e(TAG, "Cannot get history item with ID: " + m_historyID);
        }
        if (m_historyItem != null)
        {
            // The qrcode column holds the actionable form (e.g. "TEL:..."), the text string the
            // readable one.
            m_text = m_historyItem.getQrcode();
            m_textTypeString = m_historyItem.getTextTypeString();
            m_readableText = m_historyItem.getTitle();
        }
        else
        {
            // When the item is not in history, the id itself is the readable text, and the
            // actionable form is computed from it and from the type passed in the extras.
            m_readableText = m_historyID;
            m_textTypeString = extras.getString(this.getString(R.string.extraStringType));
            m_text = TextScanUtil.makeQRcodeFormat(m_readableText, ProductHistory.findTextType(m_textTypeString));
        }
        m_textResultHandler = new FlowResultHandler(m_text, this);

        MenuUtil.goHomeIfExtraIsNull(this, m_text);
        setTitle(m_textTypeString);
        fillView();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Flushes any edit still in the editor to history before the screen goes away; the
        // returned text is not needed.
        getReadableText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_menu)
    {
        // Each handler button becomes an overflow menu item whose id is its index, and
        // onOptionsItemSelected passes that id back to handleButtonPress.
        for (int i = 0; i < m_textResultHandler.getButtonCount(); ++i)
        {
            int menuTitleResId = m_textResultHandler.getButtonText(i);
            MenuItem menuItem = a_menu.add(Menu.NONE, i, Menu.NONE, menuTitleResId);
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(a_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_menuItem)
    {
        // Items the base class does not handle are treated as handler buttons, and every selection
        // is reported as handled.
        if (!super.onOptionsItemSelected(a_menuItem))
        {
            m_textResultHandler.handleButtonPress(a_menuItem.getItemId());
        }
        return true;
    }

    protected void fillView()
    {
        List<Integer> actions = new ArrayList<Integer>();
        actions.add(R.id.action_share);

        EditText editor =
            (EditText) findViewById(R.id.text_details_summary_header);
        editor.setRawInputType(ItemUtil.getRawInputType(m_textTypeString));
        editor.setText(m_readableText);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView a_v,
                                          int a_actionId,
                                          KeyEvent a_event)
            {
                // Pressing Done commits the edit. Returning false leaves the event unconsumed, so
                // the editor's default handling still runs.
                if (a_actionId == EditorInfo.IME_ACTION_DONE)
                {
                    updateString();
                }
                return false;
            }
        });

        // Phone numbers are formatted live as they are typed.
        if (TextType.findType(m_textTypeString) == TextType.PHONE)
        {
            editor.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        Button primaryButton =
            (Button) findViewById(R.id.details_primary_act);
        primaryButton.setText(m_textResultHandler.getBlueButtonStringResource());
        primaryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performMainAction();
            }
        });
        try
        {
            // History rows for text are keyed by the readable text, so the lookup uses it rather
            // than m_historyID.
            if (ProductHistory.hasHistoryItem(m_readableText))
            {
                actions.add(R.id.action_delete);
            }
            else
            {
                actions.add(R.id.action_save);
            }
        }
        catch (Exception e)
        {
            FlowLog.e(
                TAG,
                "Error collecting text from database : " + m_readableText,
                e);
        }
        setActions(actions);

    }

    public void buttonAction(View view)
    {
        // The handler is rebuilt from the current m_text. The view's tag must be a String holding
        // a button index, e.g. "1" presses button 1.
        m_textResultHandler = new FlowResultHandler(m_text, this);
        String tagString = (String) view.getTag();
        int tag = Integer.parseInt(tagString);
        m_textResultHandler.handleButtonPress(tag);
    }

    public void shareItem(View view)
    {
        ItemUtil.shareText(m_readableText, this);
    }

    public void mapItem(View view)
    {
    }

    private String getReadableText()
    {
        updateString();
        return m_readableText;
    }

    private String getText()
    {
        updateString();
        return m_text;
    }

    private void updateString()
    {
        EditText editor =
            (EditText) findViewById(R.id.text_details_summary_header);
        String newString = editor.getText().toString();

        // Empty or unchanged text is ignored, so clearing the field never overwrites the stored
        // text.
        if (!(newString.length() > 0) || newString.equals(m_readableText))
        {
            return;
        }

        try
        {
            // For example, editing "5551234" to "5559876" renames the row from the old readable
            // text to the new one. If the database call fails, the failure is only logged, and the
            // in-memory text and handler still move to the new value.
            ProductHistory.replaceText(m_readableText, newString, m_textTypeString);
        }
        catch (Exception e)
        {
            FlowLog.e(TAG, "Error replacing text in database", e);
        }
        m_readableText = newString;
        m_text = TextScanUtil.makeQRcodeFormat(m_readableText, ProductHistory.findTextType(m_textTypeString));
        m_textResultHandler = new FlowResultHandler(m_text, this);

    }

    private void performMainAction()
    {
        // Commits any edit first so that button 0 of the handler acts on the text as shown.
        updateString();
        // Then do action
        m_textResultHandler.handleButtonPress(0);
    }

    private void performCopyAction()
    {
        updateString();

        ItemUtil.copyToClipboard(m_readableText, this);
    }

    @Override
    protected String getItemId()
    {
        // Both the id and the title flush pending edits first, so they match the row as stored
        // after the edit.
        return getReadableText();
    }

    @Override
    protected String getItemTitle()
    {
        return getReadableText();
    }

    @Override
    protected boolean saveItem()
    {
        boolean wasSuccessful = false;

        try
        {
            // The actionable form is recomputed from the readable text. The scan type comes from
            // the stored item, or is TEXT_GENERIC for an unsaved one. The action swap and the
            // toast run only if addText did not throw.
            ProductHistory.addText(TextScanUtil.makeQRcodeFormat(m_readableText, ProductHistory.findTextType(m_textTypeString)),
                                    m_readableText,
                                    m_textTypeString,
                                    m_historyItem != null ? m_historyItem.getScanType() : ScanType.TEXT_GENERIC);
            toggleDeleteAndSave();
            Toast.makeText(this, getString(R.string.toast_save),
                Toast.LENGTH_SHORT).show();
            wasSuccessful = true;
        }
        catch (Exception e)
        {
            FlowLog.e(TAG, "Unable to save item " + m_text, e);
        }

        return wasSuccessful;
    }

    @Override
    protected boolean shareItem()
    {
        // Shares the readable form, not the actionable one, and always reports success.
        ItemUtil.shareText(m_readableText, this);
        return true;
    }
}
