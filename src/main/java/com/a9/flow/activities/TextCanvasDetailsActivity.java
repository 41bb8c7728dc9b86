/*
 * Shows one scanned text canvas: the title from TextScanUtil.getTextCanvasFirstLine, the HTML
 * layout text as linkified plain text, and buttons to read it aloud, copy it, share it, and save
 * it to or delete it from history. onCreate reads the id, layout text and image from the intent
 * extras, and onStart builds the views and actions from them. The TextToSpeech engine exists only
 * between onResume and onPause. m_ttsLock guards m_tts so that an onInit arriving after onPause
 * sees null instead of a shut-down engine. Saving runs on an AsyncTask and swaps the save action
 * for delete when it succeeds.
 */
package com.a9.flow.activities;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.HistoryTextCanvas;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.MenuUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TextCanvasDetailsActivity extends DetailsActivity implements
    TextToSpeech.OnInitListener
{

    private static final String TAG =
        TextCanvasDetailsActivity.class.getSimpleName();

    /**
     * Text type label written with each canvas saved to the database.
     */
    private static final String TEXT_CANVAS_TEXT_TYPE = "Text Canvas";

    /**
     * Intent extra keys under which onCreate reads the id, the HTML layout text and the image
     * bytes.
     */
    public final static String ARG_TEXT_CANVAS_ID = "text_canvas_id";

    public final static String ARG_TEXT_CANVAS_TEXT = "text_canvas_text";

    public final static String ARG_IMAGE = "arg_image";

    /**
     * History id of the canvas. It is also the key passed to ProductHistory.hasHistoryItem and the
     * utterance id that ties speech callbacks back to this screen.
     */
    private String m_id;

    /**
     * Layout text as HTML, converted with Html.fromHtml before it is shown or shared.
     */
    private String m_layoutText;

    private String m_title;

    /**
     * Image bytes stored with the canvas when it is saved.
     */
    private byte[] m_image;

    /**
     * Engine instance, non-null only between onResume and onPause; every assignment to it holds
     * m_ttsLock.
     */
    private TextToSpeech m_tts = null;

    private Object m_ttsLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_canvas_details);

        Bundle extras = getIntent().getExtras();
        // Each extra is passed to MenuUtil.goHomeIfExtraIsNull right after it is read, before it
        // is used.
        MenuUtil.goHomeIfExtraIsNull(this, extras);

        m_id = extras.getString(ARG_TEXT_CANVAS_ID);
        MenuUtil.goHomeIfExtraIsNull(this, m_id);

        m_layoutText = extras.getString(ARG_TEXT_CANVAS_TEXT);
        MenuUtil.goHomeIfExtraIsNull(this, m_layoutText);

        m_image = extras.getByteArray(ARG_IMAGE);
        MenuUtil.goHomeIfExtraIsNull(this, m_image);

        // The title is derived once here and reused by getItemTitle.
        m_title = TextScanUtil.getTextCanvasFirstLine(m_layoutText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A new engine is created on every resume because onPause discards it; initialization is
        // asynchronous and ends in onInit.
        synchronized (m_ttsLock)
        {
            if (m_tts == null)
            {
                m_tts = new TextToSpeech(getApplicationContext(), this);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        synchronized (m_ttsLock)
        {
            if (m_tts != null)
            {
                // stop halts any speech in progress and shutdown releases the engine; nulling
                // m_tts lets onResume recreate it and makes a late onInit skip setup.
                m_tts.stop();
                m_tts.shutdown();
                m_tts = null;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Markup is stripped for display and copying, and a null layout text yields an empty
        // string.
        final String contentStr =
            (m_layoutText == null ? "" : Html.fromHtml(m_layoutText).toString());
        TextView titleText =
            (TextView) findViewById(R.id.text_canvas_title);
        titleText.setText(m_title);

        final ImageView ttsBtn =
            (ImageView) findViewById(R.id.tts_btn_text_canvas);
        // The button starts with the stop icon, and onInit switches it to the play icon once the
        // engine is ready.
        ttsBtn.setImageResource(R.drawable.icn_audiooutput_stop);

        // Speech reads the flowable form of the text, not contentStr.
        final String flowableText =
            TextScanUtil.getTextCanvasFlowableText(m_layoutText);
        ttsBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View a_v)
            {
                // isSpeaking ends true only when new speech was queued successfully. A stop, an
                // engine not yet created or a failed speak all leave the play icon.
                boolean isSpeaking = false;
                if (m_tts != null)
                {
                    if (!m_tts.isSpeaking())
                    {
                        HashMap<String, String> map =
                            new HashMap<String, String>();
                        // Using the canvas id as the utterance id lets the progress listener in
                        // onInit recognise this speech.
                        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, m_id);

                        // QUEUE_FLUSH drops anything still queued so that only this text plays.
                        int res =
                            m_tts.speak(flowableText, TextToSpeech.QUEUE_FLUSH, map);
                        if (res == TextToSpeech.SUCCESS)
                        {
                            isSpeaking = true;
                        }
                    }
                    else
                    {
                        m_tts.stop();
                    }
                }

                if (isSpeaking)
                {
                    ttsBtn.setImageResource(R.drawable.icn_audiooutput_stop);
                }
                else
                {
                    ttsBtn.setImageResource(R.drawable.icn_audiooutput);
                }
            }
        });

        ImageView copyBtn =
            (ImageView) findViewById(R.id.copy_btn_text_canvas);
        copyBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View a_v)
            {
                ItemUtil.copyToClipboard(contentStr, TextCanvasDetailsActivity.this);
            }
        });

        TextView contentTextView =
            (TextView) findViewById(R.id.text_canvas_text_content);
        contentTextView.setText(contentStr);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // content into links.
        Linkify.addLinks(contentTextView, Linkify.ALL);

        // Share is always offered. Delete appears when the canvas is already in history and save
        // appears otherwise; if the lookup throws, only share remains.
        List<Integer> actions = new ArrayList<Integer>();
        actions.add(R.id.action_share);
        try
        {
            if (ProductHistory.hasHistoryItem(m_id))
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
                "Error collecting contact info from database : ");
        }
        setActions(actions);
    }

    @Override
    protected String getItemId()
    {
        return m_id;
    }

    @Override
    protected String getItemTitle()
    {
        return m_title;
    }

    @Override
    protected boolean saveItem()
    {
        // The return value reports that the background save was launched, not that it succeeded;
        // the outcome arrives in onPostExecute.
        boolean wasStarted = false;
        try
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                    // Runs off the UI thread and returns whether TextScanUtil stored the row.
                    return TextScanUtil.saveTextCanvasToDatabase(
                        TextCanvasDetailsActivity.this,
                        m_id,
                        // Stored in the form the history reader (HistoryTextCanvas) parses, with
                        // no entities.
                        HistoryTextCanvas.marshalToString(m_layoutText, new ArrayList<FlowTextCanvasElement>()),
                        null,
                        null,
                        TEXT_CANVAS_TEXT_TYPE,
                        ScanType.CONTACT_ENTITIES,
                        m_image);
                }

                @Override
                protected void onPostExecute(Boolean a_success)
                {
                    // On success, the save action is swapped for delete and a toast confirms the
                    // save; a false result changes nothing on screen.
                    if (a_success)
                    {
                        toggleDeleteAndSave();
                        Toast.makeText(
                            TextCanvasDetailsActivity.this,
                            getString(R.string.toast_save),
                            Toast.LENGTH_SHORT).show();
                    }
                }

            }.execute();

            wasStarted = true;
        }
        catch (Exception e)
        {
            FlowLog.e(TAG, "Unable to save item " + m_id, e);
        }

        return wasStarted;
    }

    @Override
    protected boolean shareItem()
    {
        // Shares the layout text with its markup stripped and always reports success.
        ItemUtil.shareText(Html.fromHtml(m_layoutText).toString(), this);
        return true;
    }

    // Callback for tts initialization
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void onInit(int a_status)
    {
        // The lock and the null check keep setup away from an engine that onPause has already shut
        // down.
        synchronized (m_ttsLock)
        {
            if (a_status == TextToSpeech.SUCCESS && m_tts != null)
            {
                // The language is fixed to US English whatever the device locale.
                m_tts.setLanguage(Locale.US);
                ImageView ttsBtn =
                    (ImageView) findViewById(R.id.tts_btn_text_canvas);
                ttsBtn.setImageResource(R.drawable.icn_audiooutput);

                // Progress callbacks may arrive on a thread other than the UI thread, so icon
                // changes are posted with runOnUiThread. Each callback ignores utterances whose id
                // is not m_id.
                m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
                {
                    @Override
                    public void onStart(String utteranceId)
                    {
                        // When this canvas starts speaking, the stop icon is shown.
                        if (utteranceId.equals(m_id))
                        {
                            final ImageView ttsBtn =
                                (ImageView) findViewById(R.id.tts_btn_text_canvas);
                            if (ttsBtn != null)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ttsBtn.setImageResource(R.drawable.icn_audiooutput_stop);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(String utteranceId)
                    {
                    }

                    @Override
                    public void onDone(String utteranceId)
                    {
                        // When the matching utterance finishes, the icon returns to play so the
                        // next tap speaks again.
                        if (utteranceId.equals(m_id))
                        {
                            final ImageView ttsBtn =
                                (ImageView) findViewById(R.id.tts_btn_text_canvas);
                            if (ttsBtn != null)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ttsBtn.setImageResource(R.drawable.icn_audiooutput);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }
}
