/*
 * Keeps the set of words recognised in the camera view, keyed by lowercase text, and expires them
 * in batches. Each add call tags its entries with one batch id (free text counts up from
 * Integer.MIN_VALUE, noun batches count up from 1, put-backs reuse -1 and -2) and posts a
 * main-looper message carrying that id; when it fires after 20 seconds, every entry still holding
 * that id is removed. getLastOcrWords returns the entries ordered by id so newer batches come
 * first. The synchronized mutators and the handler share the map, and onPause empties it.
 */
package com.a9.flow.ocrbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.a9.flow.activities.FlowActivity;
import com.a9.flow.flowGraphics.MySurfaceView;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.ocrbar.OCRTextResult.OCRTextResultType;
import com.a9.flow.util.TextType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class OCRButtonManager {
    private static final String TAG = "OCRBarManager";

    /**
     * Key is the lowercased text, equal to the value's getText(), which removeTextFromHandler
     * relies on to remove by text.
     */
    protected LinkedHashMap<String, OCRTextResult> m_textMap = new LinkedHashMap<String, OCRTextResult>();

    /**
     * Free-text batch ids start at the most negative int so they sort after positive and put-back
     * ids; onResume resets it.
     */
    private int m_freeTextId = Integer.MIN_VALUE;
    /**
     * Batch ids for addNounsBrandsModelnums; positive, so those batches sort first.
     */
    private int m_nounBrandModelnumId = 1;

    private static final int REMOVE_BRAND_NOUN_MODELNUM_TIMEOUT = 20*1000; // Milliseconds before a IR brand, noun or modelnum button is dismissed
    private static final int REMOVE_FREE_TEXT_TIMEOUT = 20*1000; // Milliseconds before a IR free text button is dismissed

    /**
     * Message what for a delayed removal; arg1 carries the batch id to drop.
     */
    private static final int REMOVE_TEXT_MSG = 1;
    /**
     * Fixed put-back ids; both are negative, so they sort after positive ids and ahead of free
     * text, with -1 before -2.
     */
    private int m_putbackIdNounBrandModelnum = -1;
    private int m_putbackIdFreeText = -2;
    private int m_currentDegrees = -1;

    /**
     * Bound to the main looper, so removals run on the UI thread whichever thread scheduled them.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REMOVE_TEXT_MSG:
                    removeTextFromHandler(msg.arg1);
                    break;
            }
        }
    };
    private FlowActivity m_flowActivity;

    public OCRButtonManager(FlowActivity a_flowActivity) {
        this.m_flowActivity = a_flowActivity;
    }

    /**
     * Overwrites any existing entry for the same lowercased text regardless of type and schedules
     * no removal; the caller's id is what lostNounBrandModelnumTrack later uses to expire it.
     */
    public synchronized  void addNounBrandModelnum(String a_text, int a_id, TextType a_type) {
        // Locale.US keeps lowercasing independent of the device locale, so "SONY" and "Sony" share
        // the key "sony".
        a_text = a_text.toLowerCase(Locale.US);
        OCRTextResult result = null;
        if (a_type == TextType.BRAND) {
            result = OCRTextResult.newBrandOCRTextResult(a_text, a_id);
        } else if (a_type == TextType.NOUN) {
            result = OCRTextResult.newNounOCRTextResult(a_text, a_id);
        } else if (a_type == TextType.MODELNUM) {
            result = OCRTextResult.newModelnumOCRTextResult(a_text, a_id);
        } else {
            // Unknown types are still kept, stored as a noun.
            FlowLog.w(TAG, "Received unknown text type. Text: " + a_text + "  TextType: " + a_type + "  ID: " + a_id);
            result = OCRTextResult.newNounOCRTextResult(a_text, a_id);
        }

        m_textMap.put(a_text, result);
    }

    public void rotateUI(int a_degreesCounterclockwise) {
        // Only forwards the angle to the surface view graphic; the manager stores nothing.
        MySurfaceView.MySurfaceViewGraphic.setRotation(a_degreesCounterclockwise);
    }

    public synchronized void addFreeText(List< String > a_stringSet) {
            // One id for the whole call, so all strings from this call expire together.
            int addingId = m_freeTextId++;
            for (String s : a_stringSet) {
                s = s.toLowerCase(Locale.US);
                // Check that it doesn't already exist in the list
                OCRTextResult temp = m_textMap.get(s);
                // A string already held as brand, noun or model number is left alone; an older
                // free-text entry is replaced and takes this batch's id, so the earlier batch's
                // timer no longer removes it and its lifetime restarts.
                if (temp == null || temp.getType() == OCRTextResultType.FREE_TEXT)
                    m_textMap.put(s, OCRTextResult.newFreeTextOCRTextResult(s, addingId));
            }
            /*
             * Schedule removal of the text after the timeout
             */
            m_handler.sendMessageDelayed(
                    m_handler.obtainMessage(REMOVE_TEXT_MSG, addingId, 0),
                    REMOVE_FREE_TEXT_TIMEOUT);
    }



    /**
     * Every string is stored as a NOUN, whatever it names; as in addFreeText, one id and one timer
     * cover the call, and free-text entries for the same text become nouns.
     */
    public synchronized void addNounsBrandsModelnums(ArrayList<String> a_nounsBrandsModelnum) {
        int addingWordsId = m_nounBrandModelnumId++;
        for(String s : a_nounsBrandsModelnum) {
            s = s.toLowerCase(Locale.US);
            // Check that it doesn't exist in our list already
            OCRTextResult temp = m_textMap.get(s);
            // Check that the object in the Map is either null, or a free text object
            if (temp == null || temp.getType() == OCRTextResultType.FREE_TEXT)
                m_textMap.put(s, OCRTextResult.newNounOCRTextResult(s, addingWordsId));
        }
        /*
         * Schedule removal of the text after the timeout
         */
        m_handler.sendMessageDelayed(
                m_handler.obtainMessage(REMOVE_TEXT_MSG, addingWordsId, 0),
                REMOVE_BRAND_NOUN_MODELNUM_TIMEOUT);
    }

    /**
     * Removes entries still holding a_id after the noun timeout; entries re-tagged with another id
     * by a later call stay.
     */
    public void lostNounBrandModelnumTrack(int a_id) {
        m_handler.sendMessageDelayed(
                m_handler.obtainMessage(REMOVE_TEXT_MSG, a_id, 0),
                REMOVE_BRAND_NOUN_MODELNUM_TIMEOUT);
    }

    public void onResume() {
        // Only restarts free-text numbering; noun batch ids keep counting.
        m_freeTextId = Integer.MIN_VALUE;
        }

    public void onPause() {
            m_textMap.clear();
    }

    /**
     * Synchronized like the add and putback methods, so a timed removal does not interleave with
     * them on the shared map.
     */
    private synchronized void removeTextFromHandler(int a_id) {
            // create a list of items to remove from the main dictionary
        List< OCRTextResult > itemsToRemove = new LinkedList<OCRTextResult>();
            // iterate through the dictionary and add keywards with src_id to list.
        for(OCRTextResult r : m_textMap.values()) {
            // Matches are collected first and removed afterwards, since removing from m_textMap
            // while iterating its values view would throw ConcurrentModificationException.
            if (r.getId() == a_id) {
                itemsToRemove.add(r);
            }
        }

            //remove the items that were found.
        for(OCRTextResult r : itemsToRemove)
            m_textMap.remove(r.getText());

    }

    /**
     * Returns null, not an empty list, when the map is empty; sorting a copy leaves the map's own
     * order untouched.
     */
    private List< OCRTextResult > getSortedResultList() {
        /*
         * create a sorted list and sort it
         */
        List< OCRTextResult > resultList = null;
        if (m_textMap != null && m_textMap.size() != 0) {
            resultList = new ArrayList< OCRTextResult >(m_textMap.values());
            Collections.sort( resultList, new Comparator<OCRTextResult>() {
                @Override
                public int compare(OCRTextResult lhs, OCRTextResult rhs) {
                        // sort so signs sort together and then handle ids
                        int sortInt = 0;
                        // signum splits ids into positive, zero and negative groups; e.g. ids -2,
                        // 3, Integer.MIN_VALUE, 1, -1 come out as 3, 1, -1, -2, MIN_VALUE:
                        // positive before negative, larger ids first within a group.
                        float lhsSign = Math.signum(lhs.getId());
                        float rhsSign = Math.signum(rhs.getId());

                        // Within one sign, rhs minus lhs puts larger ids first; both ids share a
                        // sign, so the difference fits in an int.
                        if (lhsSign == rhsSign)
                            sortInt = rhs.getId() - lhs.getId();
                        else
                            sortInt = (int)(rhsSign - lhsSign);

                        return sortInt;
                    }
            });
        }
        
        return resultList;
    }

    /*
     * Returns an ordered list of all ocr'd words from the view with the
     * most recent word first/
     */

    public Collection< OCRTextResult > getLastOcrWords() {
        // Null when the map is empty; otherwise positive ids lead, newest first, then put-backs,
        // then newer free text before older.
        Collection< OCRTextResult > ocrWords = null;
        if (m_textMap != null)
            ocrWords = getSortedResultList();
        return ocrWords;
        }

    /**
     * Replaces the whole map with the given results, re-tagging each in place: brands, nouns and
     * model numbers get -1, everything else -2. One timer per fixed id then expires all put-backs
     * of a kind together.
     */
    public synchronized void putBackKeywords( Collection< OCRTextResult > a_putbacks ) {
        //clear up the m_textMap queue
        this.m_textMap.clear();
        for(OCRTextResult r : a_putbacks) {
                String s = r.getText();
                if (r.getType() == OCRTextResultType.BRAND ||
                    r.getType() == OCRTextResultType.NOUN ||
                    r.getType() == OCRTextResultType.MODELNUM){
                    r.setId(m_putbackIdNounBrandModelnum);
                    this.m_textMap.put(s, r);
                } else {
                    r.setId(m_putbackIdFreeText);
                    this.m_textMap.put(s, r);
                }
            }

        /*
        Add the timeout for removals
        */
        this.m_handler.sendMessageDelayed(
                this.m_handler.obtainMessage(REMOVE_TEXT_MSG, this.m_putbackIdNounBrandModelnum, 0),
                REMOVE_BRAND_NOUN_MODELNUM_TIMEOUT);
        // Posted even when a_putbacks holds no free text; the message then removes nothing.
        this.m_handler.sendMessageDelayed(
                this.m_handler.obtainMessage(REMOVE_TEXT_MSG, this.m_putbackIdFreeText, 0),
                REMOVE_FREE_TEXT_TIMEOUT);
        }

    /*
     * Schedules removal of all brand, noun and modelnum results.
     */
    private void dismissAllNounBrandModelnum() {
        // Posts one message per matching entry, so a batch with several such entries queues
        // several messages for one id; after the first, the rest find nothing to remove.
        for(OCRTextResult r : m_textMap.values()) {
            if (r.getType() == OCRTextResultType.BRAND ||
                r.getType() == OCRTextResultType.NOUN ||
                r.getType() == OCRTextResultType.MODELNUM ) {
                m_handler.sendMessageDelayed(
                        m_handler.obtainMessage(REMOVE_TEXT_MSG, r.getId(), 0),
                        REMOVE_BRAND_NOUN_MODELNUM_TIMEOUT);
            }
        }
    }

    }
