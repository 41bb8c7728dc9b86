/*
 * Shows a text canvas as a popup that is made active and locked when activated. fillView puts the
 * first line of the markup content in the title and the content, stripped to plain text and
 * linkified, in the body. Tapping the body opens the details activity with the canvas id, the raw
 * content and the thumbnail, and the copy button copies the plain text. On SDK 15 and above, a
 * speech button reads the flowable text through the manager, and utterance callbacks matched on
 * the canvas id switch its icon. popDown stops speech before the popup leaves.
 */
package com.a9.flow.popups;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.TextCanvasDetailsActivity;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.TextScanUtil;

public class FreeTextPopup extends Popup {
   
   /**
    * Markup source for both the title and the body; while null, fillView leaves the view untouched
    * and copying does nothing.
    */
   private String m_content = null;
   private String m_flowableContent = null; //content that will be read out when using TTS
   /**
    * The text canvas id, used as the speech utterance id and as the details extra.
    */
   private String m_textCanvasId;
   protected byte [] m_thumbnail;
   
   public FreeTextPopup(PopupManager a_manager, String a_id, String a_layout, String a_flowableText, byte [] a_image) {
      super(a_manager);
      m_textCanvasId = a_id;
      m_content = a_layout;
      m_flowableContent = a_flowableText;
      m_thumbnail = a_image;
   }
   
   /**
    * Registers this popup with the manager as the active one before locking it.
    */
   public void activate() {
      m_manager.setActive(this);
      lock();
   }
   
   
   /**
    * Keeps the cache on the root view's tag so the view lookups run once per inflated view rather
    * than on every call.
    */
   protected ViewCache getViewCache() {
      
      View view = getView();
      ViewCache viewCache = (ViewCache) view.getTag();
      if (viewCache==null) {
         
         viewCache = new ViewCache();
         view.setTag(viewCache);
      }
      return viewCache;
   }
   
   @Override
   protected void fillView() {
      if (m_content != null) {
         final ViewCache viewCache = getViewCache();
         viewCache.title.setText(TextScanUtil.getTextCanvasFirstLine(m_content));
         // fromHtml followed by toString drops the markup, so Linkify scans only the plain text,
         // for web URLs, email addresses, phone numbers and map addresses.
         viewCache.content.setText(Html.fromHtml(m_content).toString());
         Linkify.addLinks(viewCache.content, Linkify.ALL);
         viewCache.content.invalidate();
         viewCache.contentScrollView.scrollTo(0, 0);
         viewCache.contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
               MManager.incrementCount("ClickCountTextCanvasDetailsFromOverlay");
               Intent snippetDetailsIntent = new Intent(m_manager.getActivity(), TextCanvasDetailsActivity.class);
               snippetDetailsIntent.putExtra("text_canvas_id", m_textCanvasId);
               snippetDetailsIntent.putExtra("text_canvas_text", m_content);
               snippetDetailsIntent.putExtra("arg_image",m_thumbnail);
               m_manager.getActivity().startActivity(snippetDetailsIntent);
            }
         });
         // Forwards taps on the text to the container, so both open the same details screen.
         viewCache.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {
               viewCache.contentContainer.performClick();
            }
         });
         viewCache.copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {
               performCopyAction();
            }
         });
         
         // UtteranceProgressListener exists only from API 15; on older devices this code never
         // sets the speech button's listener or visibility.
         if (Build.VERSION.SDK_INT >= 15) {
            setUtteranceListener();
         }
      }
   }
   
   @TargetApi(15)
   private void setUtteranceListener() {
      final ViewCache viewCache = getViewCache();
      UtteranceProgressListener listener = new UtteranceProgressListener() {
         
         @Override
         public void onStart(final String a_id) {
            // The listener is handed to the manager and gets callbacks for any utterance, so only
            // one whose id matches this canvas changes this button. Those callbacks can come on a
            // background thread, which is why the icon change is posted to the UI thread.
            if (a_id.equals(m_textCanvasId)) {
               m_manager.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     viewCache.textToSpeechBtn.setImageResource(R.drawable.icn_audiooutput_stop);                  
                  }
               });
            }
         }
         
         @Override
         public void onError(String a_id) {
         }
         
         @Override
         public void onDone(final String a_id) {
            if (a_id.equals(m_textCanvasId)) {
               m_manager.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     viewCache.textToSpeechBtn.setImageResource(R.drawable.icn_audiooutput);                   
                  }
               });
            }
         }
      };
      
      // Registers the listener before the button becomes usable, so the start and done callbacks
      // of the first utterance reach this popup.
      m_manager.setTtsListener(listener);
      viewCache.textToSpeechBtn.setImageResource(R.drawable.icn_audiooutput);
      viewCache.textToSpeechBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View a_v) {
            // The icon follows the returned flag: the stop icon while speech is running, the plain
            // audio icon otherwise.
            boolean isSpeaking = m_manager.speakText(m_textCanvasId, m_flowableContent);
            if (isSpeaking) {
             viewCache.textToSpeechBtn.setImageResource(R.drawable.icn_audiooutput_stop);  
            } else {
               viewCache.textToSpeechBtn.setImageResource(R.drawable.icn_audiooutput);
            }
         }
      });
      viewCache.textToSpeechBtn.setVisibility(View.VISIBLE);
   }
   
   /**
    * The field initializers run in order when an instance is created, so view must be assigned
    * before the lookups that search it.
    */
   private class ViewCache {
      View view = getView();
      View contentContainer = view.findViewById(R.id.snippet_container);
      ScrollView contentScrollView = (ScrollView) view.findViewById(R.id.snippet_scrollview);
      TextView title = (TextView) view.findViewById(R.id.text_canvas_popup_title);
      TextView content = (TextView) view.findViewById(R.id.tv_snippet);
      ImageButton copyBtn = (ImageButton) view.findViewById(R.id.copy_btn);
      ImageButton textToSpeechBtn = (ImageButton) view.findViewById(R.id.text_to_speech_btn);
   }

   @Override
   protected int getLayoutResourceId() {
      return R.layout.popup_freetext; 
   }

   @Override
   protected View getViewCacheView() {
      return null;
   }

   @Override
   protected void addToHistory() {
   }

   @Override
   public boolean recreateOnOrientationChange() {
      return false;
   }
   
   @Override
   protected void popDown(boolean fast) {
      // Stops speech before the base class hides the popup, so reading does not go on after the
      // popup is gone.
      m_manager.stopSpeaking();
      super.popDown(fast);
   }
   
   private void performCopyAction() {
      if (m_content != null) {
         String plainText = Html.fromHtml(m_content).toString();
         ItemUtil.copyToClipboard(plainText, m_manager.getActivity());
      }
   }
   
   /**
    * True whenever an id was passed to the constructor, whether or not any content was.
    */
   public boolean hasText() {
      return m_textCanvasId != null;
   }
}
