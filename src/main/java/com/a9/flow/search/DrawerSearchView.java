/*
 * A search box with a drawer list beneath it that switches between two modes: a chooser of scanned
 * text rows, whose checkboxes insert words into the query or remove them, and a suggestions list
 * that shows recent searches for empty text and fetched suggestions otherwise. m_lastText mirrors
 * the edit text, and onTextChanged sends each real change to whichever mode's list is visible.
 * m_ocrResults is shared by the chooser adapter and the click handlers, with a header row at index
 * 0. Submitting the query opens NewSearchActivity, by an editor action or by picking a suggestion.
 * setActivityCallback must come first, because launching and the keyboard helpers both use that
 * activity.
 */
package com.a9.flow.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.ocrbar.OCRTextResult;
import com.a9.flow.util.TextSearchUtil;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * The view registers itself as the query field's editor-action listener and as its text watcher.
 */
public class DrawerSearchView extends FrameLayout implements TextView.OnEditorActionListener, TextWatcher
{
   private static final String       TAG               = DrawerSearchView.class.getSimpleName();
   /**
    * Filled by setOcrResults(List), this list holds a header entry with null text and type at
    * index 0, followed by one row per scanned string; loops that read row text start at 1.
    */
   private ArrayList<OCRResult>      m_ocrResults      = new ArrayList<OCRResult>();
   private ViewCache                 m_viewCache;
   private FlowSearchSuggestionsController m_searchSuggestionsController = null;
   /**
    * Holds a ChooserAdapter in chooser mode and an AutoCompleteArrayAdapter in suggestions mode;
    * onTextChanged casts it to the latter when the chooser list is hidden.
    */
   private ArrayAdapter<?>           m_adapter;
   /**
    * addText, removeText and the suggestion click set this before calling setText, so
    * onTextChanged finds the text unchanged and skips its own handling.
    */
   private String                    m_lastText;
   private boolean                   m_softKeyboardShowing;
   /**
    * Counts keyboard show attempts made by doSchedSoftKeyboard; it is only ever incremented, so
    * its limit of 15 covers every call on this view.
    */
   private int                       m_softKeyboardCount;
   /**
    * Null until setActivityCallback is called.
    */
   private Activity                  m_activity;

   public DrawerSearchView(Context a_context)
   {
      super(a_context);
      init(a_context);
   }

   public DrawerSearchView(Context a_context, AttributeSet a_attrs)
   {
      super(a_context, a_attrs);
      init(a_context);
   }

   public DrawerSearchView(Context a_context, AttributeSet a_attrs, int a_defStyle)
   {
      super(a_context, a_attrs, a_defStyle);
      init(a_context);
   }

   private void init(Context a_context)
   {
      View rootView = LayoutInflater.from(a_context).inflate(R.layout.drawer_search_view, this);
      m_lastText = "";
      m_ocrResults = new ArrayList<OCRResult>();

      m_viewCache = new ViewCache(rootView);
      // The field is cleared before the watcher is attached, so the reset never reaches
      // onTextChanged.
      m_viewCache.edittext.removeTextChangedListener(this);
      m_viewCache.edittext.setText("");
      m_lastText = "";
      m_viewCache.edittext.setOnEditorActionListener(this);
      m_viewCache.edittext.addTextChangedListener(this);

      m_viewCache.edittext.setOnFocusChangeListener(new OnFocusChangeListener()
      {

         @Override
         public void onFocusChange(View a_v, boolean a_hasFocus)
         {
            // Gaining focus always switches to suggestions mode, even if the chooser list was
            // showing; losing focus hides the whole list and the keyboard.
            if (a_hasFocus)
            {
               m_viewCache.listContainer.setVisibility(View.VISIBLE);
               configForSearchSuggestions();
            }
            else
            {
               m_viewCache.listContainer.setVisibility(View.GONE);
               hideSoftKeyboard();
            }
         }
      });
   }

   public void setActivityCallback(Activity a_activity)
   {
      m_activity = a_activity;
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count)
   {
      String text = s.toString();
      // Programmatic edits that already updated m_lastText are filtered out here, so only user
      // typing triggers a list refresh or a suggestion request.
      if(!text.equals(m_lastText))
      {
         m_lastText = text;
         // In chooser mode, typing only re-syncs the checkboxes with the words now in the query;
         // no suggestions are fetched.
         if (m_viewCache.ocrResults.getVisibility() == View.VISIBLE)
         {
            updateList();
         }
         else
         {
            if(m_lastText.isEmpty())
            {
               TextSearchUtil.AutoCompleteArrayAdapter adapter = (TextSearchUtil.AutoCompleteArrayAdapter)m_adapter;
               adapter.addAllRecentSearches(getContext());
            }
            else
            {
               // The controller is created by configForSearchSuggestions, and results arrive later
               // in its subscriber's onCompleted.
               m_searchSuggestionsController.getSearchSuggestions(m_lastText);
            }
         }
      }
   }

   @Override
   public void afterTextChanged(Editable arg0)
   {
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after)
   {
   }

   public void setOcrResults(List<OCRTextResult> a_ocrResults)
   {
      // remove previous results, and their ticked words from the query
      for (OCRResult r : m_ocrResults)
      {
         if (r.m_isChecked)
         {
            removeText(r.m_ocrResult);
         }
      }
      m_ocrResults = new ArrayList<OCRResult>();
      // With null or empty input, the old words are removed and the list is emptied, but the
      // visible mode stays as it was.
      if (a_ocrResults != null && a_ocrResults.size() > 0)
      {
         for (OCRTextResult s : a_ocrResults)
         {
            m_ocrResults.add(new OCRResult(s.getText(), s.getType(), false));
         }

         // The first two scanned rows start checked. For ["nike","shoe","red"], the list becomes
         // [header, nike checked, shoe checked, red], and configForOcrResults then puts "nike" and
         // "shoe" into the query.
         m_ocrResults.get(0).m_isChecked = true;
         if (m_ocrResults.size() > 1)
         {
            m_ocrResults.get(1).m_isChecked = true;
         }

         // The header goes in after the defaults are set, so it stays unchecked and shifts the
         // scanned rows to indices 1 and up.
         m_ocrResults.add(0, new OCRResult(null, null, false));
         configForOcrResults();
      }

   }

   private void configForOcrResults()
   {
      if (m_ocrResults != null && !m_ocrResults.isEmpty())
      {
         m_viewCache.ocrResults.setVisibility(View.VISIBLE);
         m_viewCache.suggestions.setVisibility(View.GONE);

         // Only checked rows are added, and the header is always unchecked here, so its null text
         // is never inserted.
         for (OCRResult r : m_ocrResults)
         {
            if (r.m_isChecked)
            {
               addText(r.m_ocrResult);
            }
         }

         m_viewCache.ocrResults.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
            @Override
            public void onItemClick(AdapterView<?> list, View v, int pos, long id)
            {
               /*
                * Position 0 is the "Clear scanned text" header, which clears
                * all scanned text. Any other row toggles its checked state and
                * adds its text to or removes it from the query.
                */
               if (pos == 0)
               {
                  MManager.incrementCount("ClickCountClearScannedText");
                  // Clearing the list leaves the query text as it is; only the chooser rows are
                  // dropped.
                  m_ocrResults.clear();
                  configForSearchSuggestions();
               }
               else
               {
                  OCRResult r = m_ocrResults.get(pos);
                  r.m_isChecked = !r.m_isChecked;
                  if (r.m_isChecked)
                  {
                     addText(r.m_ocrResult);
                  }
                  else
                  {
                     removeText(r.m_ocrResult);
                  }
               }

               // Re-setting the adapter redraws every row's checkbox, and the saved first visible
               // position restores the scroll position.
               int viewPosition = m_viewCache.ocrResults.getFirstVisiblePosition();
               m_viewCache.ocrResults.setAdapter(m_adapter);
               m_viewCache.ocrResults.setSelection(viewPosition);
            }
         });

         // The adapter wraps m_ocrResults itself, so later flag changes and removals show up when
         // the list is rebound.
         m_adapter = new ChooserAdapter(getContext(), m_ocrResults);
         m_viewCache.ocrResults.setAdapter(m_adapter);
      }
   }
   
   private void configForSearchSuggestions()
   {
      m_viewCache.suggestions.setVisibility(View.VISIBLE);
      m_viewCache.ocrResults.setVisibility(View.GONE);
      // The watcher is removed here and re-added at the end, so repeated focus changes never leave
      // it registered twice.
      m_viewCache.edittext.removeTextChangedListener(this);
      TextSearchUtil.AutoCompleteArrayAdapter autocompleteAdapter = new TextSearchUtil.AutoCompleteArrayAdapter(getContext(), R.layout.search_autocomplete_row, new ArrayList<TextSearchUtil.SearchSuggestion>());
      m_adapter = autocompleteAdapter;
      m_viewCache.suggestions.setAdapter(m_adapter);
      m_viewCache.suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> list, View v, int position, long id)
         {
            TextSearchUtil.AutoCompleteArrayAdapter autocompleteAdapter = (TextSearchUtil.AutoCompleteArrayAdapter)m_viewCache.suggestions.getAdapter();
            TextSearchUtil.SearchSuggestion item = autocompleteAdapter.getItem(position);
            // The clear-recent entry wipes the stored recent searches and empties the list; any
            // other entry becomes the query and is searched at once.
            if(item.type == TextSearchUtil.SearchSuggestionType.CLEAR_RECENT)
            {
               TextSearchUtil.clearRecentSearch(getContext(), autocompleteAdapter);
               autocompleteAdapter.clear();
               autocompleteAdapter.notifyDataSetChanged();
            }
            else
            {
               String text = item.suggestion;
               // m_lastText is set before setText so that onTextChanged does not request
               // suggestions for text that is being submitted.
               m_lastText = text;
               m_viewCache.edittext.setText(text);
               showSearchResults();
            }
         }
      });
      
      // A new controller and subscriber are created on each switch into this mode, replacing the
      // previous ones.
      m_searchSuggestionsController = new FlowSearchSuggestionsController(getContext(), new PISAResultSubscriber<Suggestions>() {
         
         @Override
         public void onError(Exception a_e)
         {
            FlowLog.e(TAG, a_e.toString());

         }
         
         @Override
         public void onCompleted(Suggestions suggestions)
         {
            // The adapter is looked up when the response arrives, so results go to whichever
            // suggestions adapter is current at that point.
            TextSearchUtil.AutoCompleteArrayAdapter autocompleteAdapter = (TextSearchUtil.AutoCompleteArrayAdapter)m_viewCache.suggestions.getAdapter();
            
            // If the field was emptied while the request was pending, recent searches are shown
            // and the fetched suggestions are dropped.
            if(m_lastText.isEmpty())
            {
               autocompleteAdapter.addAllRecentSearches(getContext());
            }
            else
            {
               autocompleteAdapter.clear(getContext(), m_lastText);
               
               for (Suggestions.Suggestion s: suggestions.getSuggestions())
               {
                  autocompleteAdapter.add(new TextSearchUtil.SearchSuggestion(s.getKeywords(), TextSearchUtil.SearchSuggestionType.WEB));
               }
               autocompleteAdapter.notifyDataSetChanged();
            }
         }
      });
      if(m_lastText.isEmpty())
      {
         autocompleteAdapter.addAllRecentSearches(getContext());
      }
      else
      {
         m_searchSuggestionsController.getSearchSuggestions(m_lastText);
      }
      m_viewCache.edittext.addTextChangedListener(this);
   }

   /**
    * Inserts the word and a trailing space at the cursor, then places the cursor just past them.
    * For "red shoe" with the cursor at 4 and "nike" added, this gives "red nike shoe" with the
    * cursor at 9, before "shoe".
    */
   protected void addText(String a_ocrResult)
   {
      int cursorPos = m_viewCache.edittext.getSelectionEnd();
      String s = m_lastText.substring(0, cursorPos);
      s += a_ocrResult + " ";
      if (cursorPos < m_lastText.length())
      {
         s += m_lastText.substring(cursorPos, m_lastText.length());
      }
      m_lastText = s;
      m_viewCache.edittext.setText(m_lastText);
      m_viewCache.edittext.setSelection(a_ocrResult.length() + cursorPos + 1, a_ocrResult.length() + cursorPos + 1);
   }

   protected void removeText(String a_ocrResult)
   {
      int sizeBefore = m_lastText.length();
      int cursorBefore = m_viewCache.edittext.getSelectionEnd();
      // Quoting makes characters such as "." or "+" in scanned text match literally.
      String regxSafeOcrResult = Pattern.quote(a_ocrResult);

      // Every whole-word occurrence followed by a space is removed, then one at the very end. For
      // example, "red nike shoe nike" becomes "red shoe ", and "airnike nike" keeps "airnike ".
      m_lastText = m_lastText.replaceAll("(?<!\\S)" + regxSafeOcrResult + " ", "");
      m_lastText = m_lastText.replaceAll("(?<!\\S)" + regxSafeOcrResult + "$", "");
      m_viewCache.edittext.setText(m_lastText);

      // The cursor moves back by the total number of characters removed. For "red nike shoe" with
      // the cursor at 13, removing "nike" leaves "red shoe", a difference of 5, so the cursor ends
      // at 8.
      int sizeDiff = sizeBefore - m_lastText.length();

      // text removed after the cursor must not move it before the start
      int cursorAfter = Math.max(0, cursorBefore - sizeDiff);
      m_viewCache.edittext.setSelection(cursorAfter, cursorAfter);
   }

   /**
    * A List argument picks the other overload at compile time, so this one runs only for other
    * Collection types. It appends unchecked rows without a header and leaves the query and the
    * visible list as they are.
    */
   public void setOcrResults(Collection<OCRTextResult> a_ocrResults)
   {
      if (a_ocrResults != null && a_ocrResults.size() > 0) 
      {
         for (OCRTextResult s : a_ocrResults)
         {
            m_ocrResults.add(new OCRResult(s.getText(), s.getType(), false));
         }
      }
   }

   protected void updateList()
   {
      // A row counts as checked when each of its own whitespace-separated words appears among the
      // query's words. With the query "red nike air max", "air max" is checked and "nike shoe" is
      // not.
      String[] editTokens = m_lastText.split("\\s+");
      // Index 0 is skipped because the header's null text cannot be split.
      for (int i = 1; i < m_ocrResults.size(); i++)
      {
         OCRResult r = m_ocrResults.get(i);
         r.m_isChecked = arrayContainsStringArray(editTokens, r.m_ocrResult.split("\\s+"));
      }
      m_viewCache.ocrResults.setAdapter(m_adapter);
   }

   /**
    * Returns true for an empty check array; matching is exact and case-sensitive.
    */
   protected boolean arrayContainsStringArray(String[] a_allStrings, String[] a_checkStrings)
   {
      for (String checkString : a_checkStrings)
      {
         if (!arrayContainsString(a_allStrings, checkString)) { return false; }
      }
      return true;
   }

   protected boolean arrayContainsString(String[] a_arr, String a_str)
   {
      for (String s : a_arr)
      {
         if (s.equals(a_str)) { return true; }
      }
      return false;
   }

   /**
    * @return a collection of reconstructed OCRTextResult objects, skipping
    *         the header row.
    */
   public Collection<OCRTextResult> getOCRTextResults()
   {
      // Each row's text and type are rebuilt into OCRTextResult objects; checked state is not
      // carried over.
      List<OCRTextResult> putbacks = new ArrayList<OCRTextResult>();
      for (int i = 1; i < m_ocrResults.size(); i++)
      {
         OCRResult r = m_ocrResults.get(i);
         putbacks.add(OCRTextResult.reconstructOCRTextResult(r.m_ocrResult, r.m_type));
      }
      return putbacks;
   }

   protected void showSearchResults()
   {
      // A query that is only whitespace does nothing: no metrics, no keyboard change and no
      // activity launch.
      String query = m_viewCache.edittext.getText().toString().trim();
      if (query.length() != 0)
      {
         boolean usingOCRText = false;
         if (m_ocrResults != null)
         {
            // Each checked scanned row adds one count for its type; the overall OCR search count
            // and the query string are recorded once if any row was checked.
            for (int i = 1; i < m_ocrResults.size(); i++)
            {
               OCRResult r = m_ocrResults.get(i);
               if (r.m_isChecked)
               {
                  usingOCRText = true;
                  incrementSelectionCountAmazon(r.m_type);
               }
            }
            if (usingOCRText)
            {
               MManager.incrementCount("ClickCountOCRSearchAmazon");
               // The string logged is m_lastText as typed, while the search itself receives the
               // trimmed query.
               MManager.addString("OCRChooserAmazonSearchString", m_lastText);
            }

         }
         hideSoftKeyboard();
         Intent intent = new Intent(m_activity, NewSearchActivity.class);
         intent.putExtra("intent_extra_search_terms", query);
         m_activity.startActivity(intent);
      }
   }

   private static void incrementSelectionCountAmazon(OCRTextResult.OCRTextResultType a_type)
   {
      // Only these four types are counted; any other type passes through without a metric.
      switch (a_type)
      {
         case NOUN:
            MManager.incrementCount("OCRNounsCountAmazon");
            break;
         case BRAND:
            MManager.incrementCount("OCRBrandsCountAmazon");
            break;
         case MODELNUM:
            MManager.incrementCount("OCRModelnumCountAmazon");
            break;
         case FREE_TEXT:
            MManager.incrementCount("OCRFreeTextCountAmazon");
            break;
         default:
            break;

      }
   }

   /**
    * Tries to show the keyboard on a timer thread until a show result comes back, or until 15
    * attempts have been made. The delay grows by 100 ms per attempt already made, capped at 1000
    * ms: the first run is immediate, then 100, 200 and so on.
    */
   protected void doSchedSoftKeyboard()
   {
      final EditText tv = m_viewCache.edittext;
      final Timer timer = new Timer();
      timer.schedule(new TimerTask()
         {
            @Override
            public void run()
            {
               // one task per timer: cancelling ends its thread once this run returns
               timer.cancel();
               // The post-increment tests the old count, so attempts run for counts 0 through 14.
               if (!m_softKeyboardShowing && (m_softKeyboardCount++ < 15))
               {
                  InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null)
                  {
                     @Override
                     protected void onReceiveResult(int resultCode, Bundle resultData)
                     {

                        // Any result code ends the retries, not just a successful show.
                        m_softKeyboardShowing = true;
                     }
                  });

                  // Each retry schedules a fresh Timer, because this one has been cancelled.
                  doSchedSoftKeyboard();
               }
            }
         }, Math.min(m_softKeyboardCount * 100, 1000));
   }

   protected void hideSoftKeyboard()
   {
         InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
         // Uses the query field's window token, so the keyboard is hidden for the window that
         // holds this view.
         imm.hideSoftInputFromWindow(m_viewCache.edittext.getWindowToken(), 0);
   }
   
   @Override
   public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
   {
      // Every editor action, such as the keyboard's search or enter key, submits the query, and
      // returning true consumes the event.
      showSearchResults();
      return true;
   }

   /**
    * Caches a chooser row's child views in the row's tag, so a recycled row skips the lookups.
    */
   private static class OCRHolder
   {
      TextView  m_ocrTextView;
      ImageView m_checkbox;
      ImageView m_delete;

      OCRHolder(View row)
      {
         m_ocrTextView = (TextView) row.findViewById(R.id.ocr_string);
         m_checkbox = (ImageView) row.findViewById(R.id.ocr_row_checkbox);
         m_delete = (ImageView) row.findViewById(R.id.ocr_row_delete);
      }
   }

   /**
    * One chooser row: the scanned text, its type and whether its words are in the query; null text
    * and type mark the header.
    */
   private static class OCRResult
   {
      public String                m_ocrResult;
      public boolean               m_isChecked = false;
      public OCRTextResult.OCRTextResultType m_type;

      public OCRResult(String a_ocrResult, OCRTextResult.OCRTextResultType a_type, boolean a_isChecked)
      {
         m_ocrResult = a_ocrResult;
         m_type = a_type;
         m_isChecked = a_isChecked;
      }
   }

   private class ChooserAdapter extends ArrayAdapter<OCRResult>
   {
      private ArrayList<OCRResult> m_ocrStrings;

      public ChooserAdapter(Context a_context, ArrayList<OCRResult> relatedItems)
      {
         super(a_context, R.layout.search_ocr_chooser_row, relatedItems);
         m_ocrStrings = relatedItems;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         // Check if an existing view is being reused, otherwise inflate the
         // view
         View row = null;
         // Position 0 always returns the single shared header view and ignores convertView.
         if (position == 0)
         {
            row = m_viewCache.clearHeader;
         }
         else
         {
            row = convertView;
            // The header's tag is the header itself, which marks it here so it is never reused as
            // a normal row; its tag is not an OCRHolder.
            if (row == null || row.getTag() == m_viewCache.clearHeader)
            {
               row = LayoutInflater.from(getContext()).inflate(R.layout.search_ocr_chooser_row, parent, false);
            }
            OCRHolder holder = (OCRHolder) row.getTag();

            if (holder == null)
            {
               holder = new OCRHolder(row);
               row.setTag(holder);
            }

            // Position and row are captured at bind time; the delete handler uses both after the
            // list has changed around them.
            final OCRResult ocrResult = m_ocrStrings.get(position);

            holder.m_ocrTextView.setText(ocrResult.m_ocrResult);

            if (ocrResult.m_isChecked)
            {
               holder.m_checkbox.setImageResource(R.drawable.icn_checkbox_checked);
            }
            else
            {
               holder.m_checkbox.setImageResource(R.drawable.icn_checkbox_unchecked);
            }

            // Deleting a row takes its words out of the query, removes the row and rebinds a new
            // adapter at the same scroll position. When only the header is left, the list is
            // cleared and the view falls back to suggestions.
            holder.m_delete.setOnClickListener(new OnClickListener()
               {
                  @Override
                  public void onClick(View a_v)
                  {
                     MManager.incrementCount("ClickCountDeleteOCRRow");
                     int viewPosition = m_viewCache.ocrResults.getFirstVisiblePosition();
                     removeText(ocrResult.m_ocrResult);
                     m_ocrResults.remove(position);
                     DrawerSearchView.this.m_adapter = new ChooserAdapter(getContext(), DrawerSearchView.this.m_ocrResults);
                     m_viewCache.ocrResults.setAdapter(DrawerSearchView.this.m_adapter);
                     m_viewCache.ocrResults.setSelection(viewPosition);
                     if (DrawerSearchView.this.m_ocrResults.size() <= 1)
                     {
                        DrawerSearchView.this.m_ocrResults.clear();
                        configForSearchSuggestions();
                     }
                  }
               });
         }

         return row;
      }

   }

   private class ViewCache
   {
      View      view;
      EditText  edittext;
      ListView  ocrResults;
      ListView suggestions;
      View      listContainer;
      View clearHeader;

      ViewCache(View a_rootView)
      {
         view = a_rootView;
         edittext = (EditText)view.findViewById(R.id.drawer_search_edit_text);
         ocrResults = (ListView) view.findViewById(R.id.drawer_search_ocr_results);
         suggestions = (ListView) view.findViewById(R.id.drawer_search_suggestions);
         listContainer = view.findViewById(R.id.drawer_list_container);

         // The header is inflated without a parent because getView returns it directly as a list
         // row.
         clearHeader = LayoutInflater.from(getContext()).inflate(R.layout.search_autocomplete_row, null);
         ((ImageView) clearHeader.findViewById(R.id.suggestion_type_icon)).setImageResource(R.drawable.icn_searchmenu_trash);
         ((TextView) clearHeader.findViewById(R.id.suggestion_string)).setText(R.string.clear_scanned_text);
         // Tagging the view with itself lets getView tell a recycled header apart from a normal
         // row.
         clearHeader.setTag(clearHeader);
      }
   }

}
