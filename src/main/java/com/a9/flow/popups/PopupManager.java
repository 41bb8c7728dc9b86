/*
 * Keeps the set of popups shown over the camera view for tracked items, and decides where they go,
 * how big they are and when they leave. Popups register through setActive and leave through
 * setInactive, indexed both by tracking id and by unique id, so a re-detected item keeps its
 * existing popup under a new id. Tracking callbacks move popups (handleTrack) or schedule their
 * removal (handleTrackFail), and each change runs updatePopups to rotate and push apart
 * overlapping popups. Popup views come from per-layout pools. The manager also owns the OCR bar,
 * overlay, text orientation helpers and a TextToSpeech engine, which onResume creates and onPause
 * shuts down.
 */
package com.a9.flow.popups;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.a9.flow.R;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.activities.HelpActivity;
import com.a9.flow.flowGraphics.OverlayManager;
import com.a9.flow.metrics.MManager;
import com.a9.flow.ocrbar.OCRButtonManager;
import com.a9.flow.ocrbar.OCRTextResult;
import com.a9.flow.ocrbar.TextOrientationManager;
import com.a9.flow.util.TextType;
import com.a9.flow.widgets.RotoTextView;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * manager for popups (ugh)
 */
public class PopupManager implements RotoTextView.OnItemNotRecognizedMessageClickListener
{
    public enum PopupScreenMode
    {
        PORTRAIT, LANDSCAPE
    }

    /**
     * Host activity, used for inflating views, splash and help handling, tracking control and the
     * visible screen bounds.
     */
    private FlowActivity m_flowActivity;
    private ViewGroup m_parent; // camera view
    private ViewGroup m_popupView; // for popup windows
    /**
     * Starts at 0, which is not ORIENTATION_LANDSCAPE, so supportsRotation is true until
     * onConfigurationChanged reports landscape.
     */
    private int m_configOrientation;
    private OCRButtonManager m_ocrButtonManager;
    private boolean m_isOcrDisabled = false;
    private OverlayManager m_overlayManager;

    /**
     * Pool of detached popup views keyed by layout resource id, so a view is only reused by popups
     * with the same layout.
     */
    private SparseArray<LinkedList<View>> m_freeViews = new SparseArray<LinkedList<View>>();

    /**
     * Text canvas elements from the last updateTextCanvasPopups call, used to tell which element
     * ids vanished, stayed or are new.
     */
    private List<FlowTextCanvasElement> tcList = new ArrayList<FlowTextCanvasElement>();
    
    /**
     * Active popups keyed by their current tracking id; negative ids mark locked popups. A
     * concurrent map, so the loops below can call setInactive, which removes entries, without a
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<Integer, Popup> m_activePopups = new ConcurrentHashMap<Integer, Popup>();
    /**
     * Same popups keyed by unique id, so a popup whose item is found again under a new tracking id
     * can be re-keyed instead of duplicated.
     */
    private HashMap<String, Popup> m_activePopupsInventory = new HashMap<String, Popup>();
    private int m_currentDegrees = 0;
    private PopupScreenMode m_screenMode = PopupScreenMode.PORTRAIT;
    private float m_alpha = 1;
    /**
     * Set while a negative-id popup is active; while set, setActive ignores every non-negative
     * popup.
     */
    private boolean m_isLocked = false;
    public static final int RESCHED_POPUP = -1;
    private TextOrientationManager m_textOrientationManager;

    private TextToSpeech m_tts = null;
    /**
     * Guards creation, init callback and shutdown of m_tts across onPause, onResume and the
     * engine's init thread.
     */
    private Object m_ttsLock = new Object();

    public PopupManager(FlowActivity a_activity, ViewGroup a_parent, ViewGroup a_popupView)
    {
        m_flowActivity = a_activity;
        m_parent = a_parent;
        m_popupView = a_popupView;
        m_ocrButtonManager = new OCRButtonManager(a_activity);

        // Looked up before TextOrientationManager is built, because that manager is given this
        // view.
        m_rotoTextView = (RotoTextView) a_parent.findViewById(R.id.stuckMessageTextView);
        m_textOrientationManager = new TextOrientationManager(m_rotoTextView);
        m_overlayManager = new OverlayManager(a_activity);
        initRotoTextViewClickListener();
    }

    private void initRotoTextViewClickListener()
    {
        m_rotoTextView.setOnClickListener(this);
    }

    public Popup getPopup(int a_id)
    {
        return m_activePopups.get(a_id);
    }

    /**
     * Takes a pooled view for the popup's layout or inflates a new one, then attaches it to the
     * floating popup container or the camera view. Inflating with the parent but attachToRoot
     * false gives proper layout params without adding the view twice; new views start GONE until
     * the popup is shown.
     */
    protected View allocView(Popup a_popup)
    {
        int resId = a_popup.getLayoutResourceId();
        LinkedList<View> freeView = m_freeViews.get(resId);

        if (freeView == null)
        {
            freeView = new LinkedList<View>();
            m_freeViews.put(resId, freeView);
        }

        ViewGroup parent;
        if (a_popup.isFloatingPopup())
        {
            parent = m_popupView;
        }
        else
        {
            parent = m_parent;
        }

        View v = freeView.poll();

        if (v == null)
        {
            LayoutInflater inflater = m_flowActivity.getLayoutInflater();
            v = inflater.inflate(resId, parent, false);
            v.setVisibility(View.GONE);
        }

        addViewToViewGroup(parent, v);

        return v;
    }

    /**
     * Returns the popup's view to the pool for its layout and clears the popup's reference. The
     * view stays in its current parent, hidden; allocView re-parents it on reuse.
     */
    protected void freeView(Popup popup)
    {
        View v = popup.m_view;

        if (v != null)
        {
            popup.m_view = null;
            v.setVisibility(View.GONE);
            int resId = popup.getLayoutResourceId();
            LinkedList<View> freeView = m_freeViews.get(resId);

            if (freeView == null)
            {
                freeView = new LinkedList<View>();
                m_freeViews.put(resId, freeView);
            }

            freeView.add(v);
        }
    }

    /**
     * Inflates a fresh popdown frame each time; these are not pooled. When rotation is supported
     * it starts at the current device rotation.
     */
    protected FrameLayout getPopdownView(Popup popup)
    {
        FrameLayout view = (FrameLayout) m_flowActivity.getLayoutInflater().inflate(R.layout.popdown, m_parent, false);
        if(supportsRotation())
        {
            view.setPivotX(view.getWidth()/2);
            view.setPivotY(view.getHeight()/2);
            view.setRotation(m_currentDegrees);
        }
        addViewToViewGroup(m_parent, view);
        return view;
    }

    /**
     * Detaches the view from the camera view only and does not pool it, unlike freeView.
     */
    protected View removeView(Popup popup)
    {
        View v = popup.m_view;

        if (v != null)
        {
            m_parent.removeView(v);
            popup.m_view = null;
        }

        return v;
    }

    /**
     * Android refuses to add a view that already has a parent, so the view is detached from any
     * old parent first. Adding a view to the parent it already had thus moves it to the top of the
     * child order.
     */
    private void addViewToViewGroup(ViewGroup a_viewGroup, View a_view)
    {
        if (a_view != null)
        {
            if (a_view.getParent() != null)
            {
                ((ViewGroup) a_view.getParent()).removeView(a_view);
            }
            
            a_viewGroup.addView(a_view);
        }     
    }
    
    private void addPopupToViewGroup(ViewGroup a_viewGroup, Popup a_popup)
    {
        addViewToViewGroup(a_viewGroup, a_popup.getView());
    }
    
    public void addPopupToParentView(Popup a_popup)
    {
        addPopupToViewGroup(m_parent, a_popup);
    }

    /**
     * Registers a popup and rebuilds the layout. A negative id means a locked popup: every other
     * popup is dismissed, the lock is set and it shows at once. A non-negative popup is dropped
     * while locked. If its unique id is already active, the existing popup is re-keyed under the
     * new id and marked as tracked again, and the new object is not registered. Otherwise it is
     * registered and popped up.
     */
    protected synchronized void setActive(Popup popup)
    {
        m_flowActivity.hideSplashAndItemNotRecognizedIfShowing();
        if (popup.m_id < 0)
        {
            inactivateAll(null);
            m_activePopups.put(popup.m_id, popup);
            m_activePopupsInventory.put(popup.m_uId, popup);
            // Registered before popUp so the popup is already in both maps when popUp runs.
            popup.popUp();
            m_isLocked = true;
            popup.getView().setVisibility(View.VISIBLE);
        }
        else
        {
            if (m_isLocked)
            {
                return;
            }

            Popup inventoriedPopup = m_activePopupsInventory.get(popup.m_uId);
            if (inventoriedPopup != null)
            {
                Popup activePopup = m_activePopups.remove(inventoriedPopup.m_id);
                activePopup.m_id = popup.m_id;
                m_activePopups.put(activePopup.m_id, activePopup);
                activePopup.setHasLostTrack(false);
            }
            else
            {
                m_activePopups.put(popup.m_id, popup);
                m_activePopupsInventory.put(popup.m_uId, popup);
                popup.popUp();
            }

            // Expand the popup if it is the only one, otherwise contract all.
            if (m_activePopups.size() == 1)
            {
                expandPopups();
            }
            else if (m_activePopups.size() > 1)
            {
                contractPopups();
            }

            // Tracked popups stay hidden until their first handleTrack call makes them visible.
            popup.getView().setVisibility(View.GONE);
            // Popups still waiting for their delayed hide are removed at once now that another
            // popup has arrived.
            for (Popup activePopup : m_activePopups.values())
            {
                if (activePopup.hasLostTrack())
                {
                    hidePopupWithNoDelay(activePopup.m_id);
                }
            }
        }
        updatePopups();
        // Records the peak popup count for collectAndClearMaxPopupNum.
        updateMaxPopups();

        if (m_isLocked)
        {
            m_flowActivity.onLockedPopup();
        }
    }

    /**
     * Only active popups are handled, so calling twice for the same popup is harmless. Leaving a
     * negative-id popup clears the lock. Entries are removed from both maps before popDown, and a
     * sole survivor is expanded.
     */
    protected synchronized void setInactive(Popup popup, boolean a_isImmediate)
    {
        if (popup.m_isActive)
        {
            if (popup.m_id < 0)
            {
                m_isLocked = false;
            }
            m_activePopups.remove(popup.m_id);
            m_activePopupsInventory.remove(popup.m_uId);
            popup.popDown(a_isImmediate);

            // Expand the remaining popup if only one is left.
            if (m_activePopups.size() == 1)
            {
                expandPopups();
            }

            updatePopups();
        }
    }

    /**
     * Dismisses only locked popups and reports whether any were found, so a caller can tell a
     * consumed tap from a passed-through one.
     */
    protected boolean inactivateAllLocked()
    {
        boolean didHandle = false;
        for (Popup popup : m_activePopups.values())
        {
            if (popup.isLocked())
            {
                setInactive(popup, true);
                didHandle = true;
            }
        }
        return didHandle;
    }

    /**
     * Passing null dismisses every popup; otherwise the given one is kept. Each is dismissed
     * immediately, without animation delay.
     */
    public void inactivateAll(Popup a_except)
    {
        for (Popup popup : m_activePopups.values())
        {
            if (popup != a_except)
            {
                setInactive(popup, true);
            }
        }
    }

    /**
     * Only hides views; the popups stay registered and active.
     */
    public void hideAll(Popup a_except)
    {
        for (Popup aP : m_activePopups.values())
        {
            if (aP != a_except)
            {
                View view = aP.getView();
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean hasPopups()
    {
        return !m_activePopups.isEmpty();
    }

    public boolean hasLockedPopups()
    {
        for (Popup popup : m_activePopups.values())
        {
            if (popup.isLocked())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Popups get onPause before being dismissed. The TTS engine is stopped, shut down and nulled
     * under the lock so that a late init callback sees null and does nothing.
     */
    public void onPause()
    {
        for (Popup popup : m_activePopups.values())
        {
            popup.onPause();
        }
        inactivateAll(null);
        m_ocrButtonManager.onPause();

        m_textOrientationManager.pause();
        hideOverlays();
        synchronized (m_ttsLock)
        {
            if (m_tts != null)
            {
                m_tts.stop();
                m_tts.shutdown();
                m_tts = null;
            }
        }
    }

    /**
     * Re-creates the TTS engine if onPause released it. Its init arrives asynchronously, and the
     * language is set to US English only if init succeeded and the engine was not released
     * meanwhile.
     */
    public void onResume()
    {
        for (Popup popup : m_activePopups.values())
        {
            popup.onResume();
        }
        m_ocrButtonManager.onResume();

        m_textOrientationManager.resume();
        hideOverlays();

        synchronized (m_ttsLock)
        {
            if (m_tts == null)
            {
                m_tts = new TextToSpeech(m_flowActivity.getApplicationContext(), new TextToSpeech.OnInitListener()
                {
                    @Override
                    public void onInit(int status)
                    {
                        synchronized (m_ttsLock)
                        {
                            if (status == TextToSpeech.SUCCESS && m_tts != null)
                            {
                                m_tts.setLanguage(Locale.US);
                            }
                        }
                    }
                });
            }

        }
    }

    public FlowActivity getActivity()
    {
        return m_flowActivity;
    }

    public float getAlpha()
    {
        return m_alpha;
    }

    public void setAlpha(float a_alpha)
    {
        m_alpha = a_alpha;
    }

    /**
     * Maps 0 and 180 to portrait and 90 and 270 to landscape; any other value keeps the previous
     * mode. A single popup in portrait is expanded; otherwise all popups are contracted, then the
     * helpers are rotated and the layout rebuilt.
     */
    public void setDegrees(int a_degrees)
    {
        m_currentDegrees = a_degrees;
        if (m_currentDegrees == 0 || m_currentDegrees == 180)
        {
            m_screenMode = PopupScreenMode.PORTRAIT;
        }
        else if (m_currentDegrees == 90 || m_currentDegrees == 270)
        {
            m_screenMode = PopupScreenMode.LANDSCAPE;
        }

        // Expand the first popup if popup is the only popup in portrait mode.
        if (m_screenMode == PopupScreenMode.PORTRAIT && m_activePopups.size() == 1)
        {
            expandPopups();
        }
        else
        {
            contractPopups();
        }

        m_ocrButtonManager.rotateUI(m_currentDegrees);
        m_textOrientationManager.rotateUI(m_currentDegrees);
        m_overlayManager.setDegrees(m_currentDegrees);

        updatePopups();
    }

    public int getDegrees()
    {
        return m_currentDegrees;
    }

    /**
     * With a landscape configuration the popups do not rotate, so the screen mode always reads as
     * portrait.
     */
    public PopupScreenMode getScreenMode()
    {
        if (supportsRotation())
        {
            return m_screenMode;
        }
        else
        {
            return PopupScreenMode.PORTRAIT;
        }
    }

    public boolean supportsRotation()
    {
        return m_configOrientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private static final int HIDE_POPUP = 1;
    private static final int HIDE_POPUP_TIMEOUT = 8000;
    /**
     * Main-looper handler for delayed hides. The popup is looked up by id when the message fires,
     * so it acts on whichever popup then holds that id, and a popup that was locked meanwhile is
     * left alone.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HIDE_POPUP:
                {
                    int id = msg.arg1;
                    Popup popup = getPopup(id);
                    if (popup != null && !popup.m_isLocked)
                    {
                        popup.hide(false);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Marks the popup as having lost its track, which keeps expandPopups from expanding it and
     * lets setActive hide it early, then posts a hide after timeout milliseconds.
     */
    public void schedHidePopup(Popup popup, Integer timeout)
    {
        popup.setHasLostTrack(true);
        handler.sendMessageDelayed(handler.obtainMessage(HIDE_POPUP, popup.m_id, 0), timeout);

    }

    /**
     * Returns true when the back press was used to dismiss popups, so the caller should not handle
     * it further.
     */
    public boolean onBackPressed()
    {
        if (hasPopups())
        {
            inactivateAll(null);
            return true;
        }

        return false;
    }

    /**
     * Each popup sees the new configuration before the stored orientation changes, so
     * supportsRotation still reflects the old orientation while they handle it.
     */
    public void onConfigurationChanged(Configuration a_newConfig)
    {
        for (Popup popup : m_activePopups.values())
        {
            popup.onConfigurationChanged(a_newConfig);
        }
        m_configOrientation = a_newConfig.orientation;
    }

    /**
     * The search popup registers under the default id derived from its layout, so its presence in
     * the active map means search is showing.
     */
    public boolean isSearchActive()
    {
        return getPopup(Popup.getDefaultId(OCRChooserSearchPopup.s_getLayoutResourceId())) != null;
    }

    /** Forces minimal overlap all (active non tracking?) popups */
    public void resolveOverlaps()
    {
        if (m_activePopups.values().size() < 2)
        {
            return; // no overlaps possible
        }

        // Sizes are read once per call, so they stay fixed while popups are moved.
        final SparseArray<Point> popupSizeCache = new SparseArray<Point>();
        // if performance issues arise:
        // TODO: use smarter data structures (via incremental contstruction)
        final List<Popup> sortedPopups = new ArrayList<Popup>();
        for (Popup p : m_activePopups.values())
        {
            sortedPopups.add(p);
            popupSizeCache.append(p.m_id, p.getSize());
        }

        // Sort by y, then x, descending
        Collections.sort(sortedPopups, new Comparator<Popup>()
        {
            @Override
            public int compare(Popup lhs, Popup rhs)
            {
                if (rhs.getDisplayPos().y != lhs.getDisplayPos().y)
                {
                    return (int) (rhs.getDisplayPos().y - lhs.getDisplayPos().y);
                }
                else if (rhs.getDisplayPos().x != lhs.getDisplayPos().x)
                {
                    return (int) (rhs.getDisplayPos().x - lhs.getDisplayPos().x);
                }
                else
                {
                    // better than random
                    return (int) (rhs.getActualPos().y - lhs.getActualPos().y);
                }
            }
        });

        boolean hasOverlap = true;
        // just in case some bozo (me) makes some stupid loops and loops
        int overallCount = 0;
        Point windowSize = getActivity().getVisibleBotRight();
        List<Popup> centralPopups = new ArrayList<Popup>();
        // Fallback size used when a popup id has no cached size.
        Point sizeIfNotFound = new Point(200, 50);
        while (hasOverlap && overallCount < sortedPopups.size())
        {
            // get the popups to an initial pass
            hasOverlap = false;
            overallCount++;

            // Lowest y free of top-attached popups and highest y free of bottom-attached popups;
            // they start at the screen edges and move as popups are pushed.
            float newTop = 0;
            // no bottom
            float newBot = windowSize.y;

            boolean hasUpdated = true;
            int innerCount = 0;
            while (hasUpdated && innerCount < sortedPopups.size())
            {
                hasUpdated = false;
                innerCount++;
                for (Popup p1 : sortedPopups)
                {
                    Point p1Size = popupSizeCache.get(p1.m_id, sizeIfNotFound);
                    PointF p1Pos = p1.getDisplayPos();

                    // we can update due to compound effect...(something
                    // exceeding max)
                    // we have to recompute isTouching everytime due to such
                    // an update
                    boolean p1TouchingTopY = p1.isTouchingTopY();
                    boolean p1TouchingBotY = p1.isTouchingBotY();

                    for (Popup p2 : sortedPopups)
                    {
                        if (p1.m_id == p2.m_id)
                        {
                            continue;
                        }

                        Point p2Size = popupSizeCache.get(p2.m_id, sizeIfNotFound);
                        PointF p2Pos = p2.getDisplayPos();

                        boolean p2TouchingTopY = p2.isTouchingTopY();
                        boolean p2TouchingBotY = p2.isTouchingBotY();

                        // resolve p1 -> p2 force
                        // easy part
                        float dx = ((p1Size.x + p2Size.x) / 2) - Math.abs(p1Pos.x - p2Pos.x);
                        float dy = ((p1Size.y + p2Size.y) / 2) - Math.abs(p1Pos.y - p2Pos.y);
                        if (!(dx > 0 && dy > 0))
                        {
                            continue;
                        } // no overlap between these 2
                        // hard part
                        else
                        {
                            // Ties count as p1 being lower, so p1 is taken as the pusher toward a
                            // larger y.
                            boolean p1GreaterY = p1.getDisplayPos().y >= p2.getDisplayPos().y;

                            if (p1TouchingTopY && !p1GreaterY)
                            {
                                p2.centerPopupToNormally(p2Pos.x, p2Pos.y + dy);
                                p2.setIsTouchingTopY(true);
                                hasUpdated = true;
                                newTop = p2Pos.y + (p2Size.y / 2);
                                continue;
                            }
                            else if (p1TouchingBotY && p1GreaterY)
                            {
                                p2.centerPopupToNormally(p2Pos.x, p2Pos.y - dy);
                                p2.setIsTouchingBotY(true);
                                hasUpdated = true;
                                newBot = p2Pos.y - (p2Size.y / 2);
                                continue;
                            }
                            else if (p2TouchingTopY && p1GreaterY)
                            {
                                p1.centerPopupToNormally(p1Pos.x, p1Pos.y + dy);
                                p1Pos = p1.getDisplayPos();
                                p1.setIsTouchingTopY(true);
                                hasUpdated = true;
                                newTop = p1Pos.y + (p1Size.y / 2);
                                continue;
                            }
                            else if (p2TouchingBotY && !p1GreaterY)
                            {
                                p1.centerPopupToNormally(p1Pos.x, p1Pos.y - dy);
                                p1Pos = p1.getDisplayPos();
                                p1.setIsTouchingBotY(true);
                                hasUpdated = true;
                                newBot = p1Pos.y - (p1Size.y / 2);
                                continue;
                            }

                            // cant be either of these so we have to search for
                            // others
                            else if (!p1TouchingBotY && !p1TouchingTopY && !p2TouchingBotY && !p2TouchingTopY)
                            {
                                hasOverlap = true;
                            } // else cannot help this case
                        } // end else
                    } // end for p2
                } // end for p1
            } // end while continuously updating
            // get the ones in the middle to ones who are touching and calculate
            // which one is better
            if (hasOverlap)
            {
                centralPopups.clear();
                for (Popup p : sortedPopups)
                {
                    if (!p.isTouchingBotY() && !p.isTouchingTopY())
                    {
                        centralPopups.add(p);
                    }
                }

                // With fewer than two unanchored popups, anchoring one more cannot separate
                // anything, so the method ends.
                if (centralPopups.size() < 2)
                {
                    return; // k, bail 1 pop aint gona solve nothin
                }
                else
                {
                    float potentialDistTop = Integer.MAX_VALUE;
                    float potentialDistBot = Integer.MAX_VALUE;

                    Popup popToTop = null;
                    Popup popToBot = null;
                    for (Popup p : centralPopups)
                    {
                        Point pSize = popupSizeCache.get(p.m_id, sizeIfNotFound);

                        float lowerBoundTop = p.getDisplayPos().y - (pSize.y / 2);
                        float lowerBoundBot = p.getDisplayPos().y + (pSize.y / 2);

                        // Distance from the popup's top edge to the free top boundary, and from
                        // the free bottom boundary to its bottom edge; on a tie the bottom side
                        // wins.
                        float dTop = lowerBoundTop - newTop;
                        float dBot = newBot - lowerBoundBot;

                        if (dTop < potentialDistTop)
                        {
                            potentialDistTop = dTop;
                            popToTop = p;
                        }
                        if (dBot < potentialDistBot)
                        {
                            potentialDistBot = dBot;
                            popToBot = p;
                        }
                    }

                    if (potentialDistTop < potentialDistBot)
                    {
                        popToTop.setIsTouchingTopY(true);
                    }
                    else
                    {
                        popToBot.setIsTouchingBotY(true);
                    }
                }
            }
        } // end while overall
    }
    
    /**
     * Same push-apart scheme as resolveOverlaps but along x for landscape: left-anchored popups
     * push overlapping popups with a larger x right by dx, right-anchored ones push those with a
     * smaller x left, and popups are moved with centerPopupToRotated.
     */
    public void resolveOverlapsRotated()
    {
        if(m_activePopups.values().size() < 2)
        {
            return; // no overlaps possible
        }
        final SparseArray<Point> popupSizeCache = new SparseArray<Point>();
        // if performance issues arise:
        // TODO: use smarter data structures (via incremental contstruction)
        final List<Popup> sortedPopups = new ArrayList<Popup>();
        for (Popup p : m_activePopups.values())
        {
            sortedPopups.add(p);
            popupSizeCache.append(p.m_id, p.getSize());
        }

        // Sort by x, then y, descending
        Collections.sort(sortedPopups, new Comparator<Popup>()
        {
            @Override
            public int compare(Popup lhs, Popup rhs)
            {
                if (rhs.getDisplayPos().x != lhs.getDisplayPos().x)
                {
                    return (int) (rhs.getDisplayPos().x - lhs.getDisplayPos().x);
                }
                else if (rhs.getDisplayPos().y != lhs.getDisplayPos().y)
                {
                    return (int) (rhs.getDisplayPos().y - lhs.getDisplayPos().y);
                }
                else
                {
                    // better than random
                    return (int) (rhs.getActualPos().x - lhs.getActualPos().x);
                }
            }
        });

        boolean hasOverlap = true;
        // just in case some bozo (me) makes some stupid loops and loops
        int overallCount = 0;
        Point windowSize = getActivity().getVisibleBotRight();
        List<Popup> centralPopups = new ArrayList<Popup>();
        Point sizeIfNotFound = new Point(200, 50);
        while (hasOverlap && overallCount < sortedPopups.size())
        {
            // get the popups to an initial pass
            hasOverlap = false;
            overallCount++;

            // Rightmost x taken by left-anchored popups and leftmost x taken by right-anchored
            // ones; they start at the screen edges.
            float newLeft = 0;
            // no right
            float newRight = windowSize.x;

            boolean hasUpdated = true;
            int innerCount = 0;
            while (hasUpdated && innerCount < sortedPopups.size())
            {
                hasUpdated = false;
                innerCount++;
                for (Popup p1 : sortedPopups)
                {
                    Point p1Size = popupSizeCache.get(p1.m_id, sizeIfNotFound);
                    PointF p1Pos = p1.getDisplayPos();
                    
                    boolean p1TouchingLeftX = p1.isTouchingLeftX();
                    boolean p1TouchingRightX = p1.isTouchingRightX();
                    
                    for (Popup p2 : sortedPopups)
                    {
                        if(p1.m_id == p2.m_id)
                        {
                            continue;
                        }

                        Point p2Size = popupSizeCache.get(p2.m_id, sizeIfNotFound);
                        PointF p2Pos = p2.getDisplayPos();

                        boolean p2TouchingLeftX = p2.isTouchingLeftX();
                        boolean p2TouchingRightX = p2.isTouchingRightX();

                        // resolve p1 -> p2 force
                        // easy part
                        float dx = ((p1Size.x + p2Size.x) / 2) - Math.abs(p1Pos.x - p2Pos.x);
                        float dy = ((p1Size.y + p2Size.y) / 2) - Math.abs(p1Pos.y - p2Pos.y);
                        if (!(dx > 0 && dy > 0))
                        {
                            continue;
                        } // no overlap between these 2

                        boolean p1GreaterX = p1.getDisplayPos().x >= p2.getDisplayPos().x;
                        
                        // the easier part
                        if (p1TouchingLeftX && !p1GreaterX)
                        {
                            p2.centerPopupToRotated(p2Pos.x + dx, p2Pos.y);
                            p2.setIsTouchingLeftX(true);
                            hasUpdated = true;
                            newLeft = p2Pos.x + (p2Size.x / 2);
                            continue;
                        }

                        else if (p1TouchingRightX && p1GreaterX)
                        {
                            p2.centerPopupToRotated(p2Pos.x - dx, p2Pos.y);
                            p2.setIsTouchingRightX(true);
                            hasUpdated = true;
                            newRight= p2Pos.x - (p2Size.x / 2);
                            continue;
                        }

                        else if (p2TouchingLeftX && p1GreaterX)
                        {
                            p1.centerPopupToRotated(p1Pos.x + dx, p1Pos.y);
                            p1Pos = p1.getDisplayPos();
                            p1.setIsTouchingLeftX(true);
                            hasUpdated = true;
                            newLeft = p1Pos.x + (p1Size.x / 2);
                            continue;
                        }

                        else if (p2TouchingRightX && !p1GreaterX)
                        {
                            p1.centerPopupToRotated(p1Pos.x - dx, p1Pos.y);
                            p1Pos = p1.getDisplayPos();
                            p1.setIsTouchingRightX(true);
                            hasUpdated = true;
                            newRight = p1Pos.x - (p1Size.x / 2);
                            continue;
                        }

                        // cant be either of these so we have to search for
                        // others
                        else if (!p1TouchingRightX && !p1TouchingLeftX && !p2TouchingRightX && !p2TouchingLeftX)
                        {
                            hasOverlap = true;
                        } // else cannot help this case
                    }
                }
            }
            
            // When anchored pushes did not clear all overlaps, the unanchored popup closest to the
            // free left or right boundary is anchored to that side, or the method ends if fewer
            // than two are unanchored.
            if (hasOverlap)
            {
                centralPopups.clear();
                for (Popup p : sortedPopups)
                {
                    if (!p.isTouchingRightX() && !p.isTouchingLeftX())
                    {
                        centralPopups.add(p);
                    }
                }

                if (centralPopups.size() < 2)
                {
                    return; // k, bail 1 pop aint gona solve nothin
                }
                else
                {
                    float potentialDistLeft = Integer.MAX_VALUE;
                    float potentialDistRight = Integer.MAX_VALUE;

                    Popup popToLeft = null;
                    Popup popToRight = null;
                    for (Popup p : centralPopups)
                    {
                        Point pSize = popupSizeCache.get(p.m_id, sizeIfNotFound);

                        float lowerBoundLeft = p.getDisplayPos().x - (pSize.x / 2);
                        float lowerBoundRight = p.getDisplayPos().x + (pSize.x / 2);

                        float dLeft = lowerBoundLeft - newLeft;
                        float dRight = newRight - lowerBoundRight;

                        if (dLeft < potentialDistLeft)
                        {
                            potentialDistLeft = dLeft;
                            popToLeft= p;
                        }
                        if (dRight < potentialDistRight)
                        {
                            potentialDistRight = dRight;
                            popToRight= p;
                        }
                    }

                    if (potentialDistLeft < potentialDistRight)
                    {
                        popToLeft.setIsTouchingLeftX(true);
                    }
                    else
                    {
                        popToRight.setIsTouchingRightX(true);
                    }
                } // else per central part
            }
        } // while overpass check
    }

    /**
     * Expands at most one popup, and only in portrait: the first floating popup in map order that
     * has not lost its track.
     */
    public void expandPopups()
    {
        if (m_screenMode == PopupScreenMode.PORTRAIT)
        {
            for (Popup p : m_activePopups.values())
            {
                // Don't expand it if has lost the track.
                if (p.hasLostTrack())
                {
                    continue;
                }

                if (p.isFloatingPopup())
                {
                    p.expand();
                    break;
                }
            }
        }
    }

    /**
     * Collapses every expanded floating popup; popups that are not floating are left unchanged.
     */
    public void contractPopups()
    {
        for (Popup p : m_activePopups.values())
        {
            // Only collapse the expanded popups.
            if (!p.m_isCompact && p.isFloatingPopup())
            {
                p.collapse();
            }
        }
    }

    /**
     * Dismisses every other popup, turns camera tracking off while the panel stays locked, and
     * clears the overlay graphics.
     */
    public void lock(Popup a_popup)
    {
        inactivateAll(a_popup);
        getActivity().setTracking(false); // no tracking when there are
                                          // locked panels
        hideOverlays();
    }

    /**
     * Turns tracking back on; locked popups are dismissed elsewhere.
     */
    public void unlock()
    {
        // re-enable tracking
        getActivity().setTracking(true);
    }

    /**
     * Returns true only if a locked popup was dismissed by the tap.
     */
    public boolean clickOnBackground()
    {
        return (m_activePopups.size() > 0 ? inactivateAllLocked() : false);
    }

    /**
     * Rotates popups, then resolves overlaps along the axis for the current mode. Without rotation
     * support only the vertical pass runs.
     */
    public void updatePopups()
    {
        if(supportsRotation())
        {
            rotatePopups();
            if(m_screenMode == PopupScreenMode.PORTRAIT)
            {
                resolveOverlaps();
            }
            else
            {
                resolveOverlapsRotated();
            }
       }
        else
        {
            resolveOverlaps();
        }
    }

    /**
     * Floating popups follow the device rotation, and any other popup is reset to upright.
     */
    public void rotatePopups()
    {
        if(supportsRotation())
        {
            for (Popup p : m_activePopups.values())
            {
                if(p.isFloatingPopup())
                {
                    p.rotatePopup(m_currentDegrees);
                }
                //should never be a case where a popdown has rotated
                else
                {
                    p.getView().setRotation(0f);
                }
            }
        }
    }

    /**
     * The first track of a popup makes it visible and adds it to history once; every track then
     * re-centres it and rebuilds the layout.
     */
    public void handleTrack(int a_id, PointF centroid)
    {
        Popup popup = getPopup(a_id);
        if (popup != null)
        {
            if (!popup.m_hasBeenTracked)
            {
                popup.getView().setVisibility(View.VISIBLE);
                popup.m_hasBeenTracked = true;
                popup.addToHistory();
            }

            popup.centerPopupTo(centroid);

            updatePopups();
        }
    }

    /**
     * A known popup is hidden after HIDE_POPUP_TIMEOUT, 8000 ms, unless it is tracked again. An
     * unknown id is passed to the OCR bar as a lost noun, brand or model number track.
     */
    public void handleTrackFail(int a_id)
    {
        Popup popup = getPopup(a_id);

        if (popup != null)
        {
            schedHidePopup(popup, HIDE_POPUP_TIMEOUT);
        }
        else
        {
            m_ocrButtonManager.lostNounBrandModelnumTrack(a_id);
        }
    }

    public void hidePopupWithNoDelay(int a_id)
    {
        Popup popup = getPopup(a_id);

        if (popup != null)
        {
            popup.hide(true);
        }
    }

    /**
     * Peak number of active popups since the last collectAndClearMaxPopupNum call; static, so all
     * manager instances share it.
     */
    static private int MAX_POPUPS_SEEN = 0;

    /**
     * Chooses output by text type. Nouns, brands and model numbers go to the OCR bar, not a popup.
     * A model becomes a tracked product popup in portrait, or a locked one in landscape. Phones
     * and URLs get a tracked text popup in portrait or a small tag in landscape. Other types are
     * ignored.
     */
    public void handleTextSuccess(int a_id, PointF a_centroid, String a_result, TextType a_textType,
            String a_title, List<String> a_links)
    {

        if (a_textType == TextType.NOUN || a_textType == TextType.BRAND || a_textType == TextType.MODELNUM)
        {
            m_flowActivity.hideSplashAndItemNotRecognizedIfShowing();
            m_ocrButtonManager.addNounBrandModelnum(a_result, a_id, a_textType);
        }
        else if (a_textType == TextType.MODEL)
        {
            if (m_configOrientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                new AsinTextPopup(this, a_centroid, a_result, a_title, a_links, a_id);
            }
            else
            {
                Popup asinPopup = new AsinTextPopup(m_flowActivity, this, a_centroid, a_result, a_title, a_links, a_id,
                        true, false);
                asinPopup.lock();
            }
        }
        else if (a_textType == TextType.PHONE || a_textType == TextType.URL)
        {
            // In portrait a full text popup (dial or open, edit, details) follows its track and is
            // kept in history. In landscape only a small tag follows it.
            if (m_configOrientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                new OcrPopup(this, a_centroid, a_result, a_textType, a_id, true, true);
            }
            else
            {
                new TextTagPopup(this, a_centroid, a_result, a_textType, a_id);
            }
        }
    }

    /**
     * Both lists go to the OCR bar; no popup is created.
     */
    public void handleFreeText(ArrayList<String> nounsBrandsModelnum, ArrayList<String> a_words, String search_term)
    {
        m_ocrButtonManager.addFreeText(a_words);
        m_ocrButtonManager.addNounsBrandsModelnums(nounsBrandsModelnum);
    }

    /**
     * Creates a contact popup only when none holds the id, tracked in portrait and locked in
     * landscape. Every call then refreshes the contact popup under that id with the card data and
     * records it in history. A different popup type under the id is left unchanged.
     */
    public void handleContactCard(String uniqueId, int a_id, PointF centroid,
            FlowTextCanvasInfo.ContactInfo a_contactCard, int degreesClockwiseToAlign)
    {
        if (getPopup(a_id) == null)
        {
            if (m_configOrientation != Configuration.ORIENTATION_LANDSCAPE)
            {
                new ContactPopup(this, centroid, a_id, uniqueId, a_contactCard, true, true, degreesClockwiseToAlign);
            }
            else
            {
                ContactPopup contactPopup = new ContactPopup(this, centroid, a_id, uniqueId, a_contactCard, true, false,
                        degreesClockwiseToAlign);
                contactPopup.lock();
            }
        }
        Popup tempPopup = getPopup(a_id);
        if (tempPopup != null && tempPopup instanceof ContactPopup)
        {
            ContactPopup contactPopup = (ContactPopup) tempPopup;
            contactPopup.makeActionable(a_contactCard);
            contactPopup.updateView();
            contactPopup.addToHistory();
        }
    }

    public boolean isTrackingText(int a_id)
    {
        return getPopup(a_id) != null;
    }

    public boolean isTrackingAnythingSignificant()
    {
        return (!m_activePopups.isEmpty());
    }

    public void dismissingLockedPopup()
    {
        m_flowActivity.onDismissingLockedPopup();
    }

    /**
     * A null word collection gives the search popup null keywords rather than an empty list.
     */
    public void popupOCRChooser(Collection<String> a_words)
    {
        Collection<OCRTextResult> keywords = null;
        if (a_words != null)
        {
            keywords = makeOCRTextResultCollection(a_words);
        }
        m_flowActivity.showSearchPopup(keywords);
    }

    /**
     * Wraps each word as a noun result with the value -1, in the collection's iteration order;
     * null input gives null.
     */
    private static Collection<OCRTextResult> makeOCRTextResultCollection(Collection<String> a_words)
    {
        ArrayList<OCRTextResult> result;
        if (a_words == null)
        {
            result = null;
        }
        else
        {
            result = new ArrayList<OCRTextResult>();
            for (String word : a_words)
            {
                OCRTextResult res = OCRTextResult.newNounOCRTextResult(word, -1);
                result.add(res);
            }
        }
        return result;
    }

    /**
     * Files the peak popup count into one metric bucket, then resets it. A peak of 3 increments
     * CountMaxPopupsThree, any peak of 8 or more goes to CountMaxPopupsEightPlus, and 0 records
     * nothing.
     */
    public static void collectAndClearMaxPopupNum()
    {
        switch (MAX_POPUPS_SEEN)
        {
            case 0:
                break;
            case 1:
                MManager.incrementCount("CountMaxPopupsOne");
                break;
            case 2:
                MManager.incrementCount("CountMaxPopupsTwo");
                break;
            case 3:
                MManager.incrementCount("CountMaxPopupsThree");
                break;
            case 4:
                MManager.incrementCount("CountMaxPopupsFour");
                break;
            case 5:
                MManager.incrementCount("CountMaxPopupsFive");
                break;
            case 6:
                MManager.incrementCount("CountMaxPopupsSix");
                break;
            case 7:
                MManager.incrementCount("CountMaxPopupsSeven");
                break;
            default:
                break;
        }
        if (MAX_POPUPS_SEEN >= 8)
        {
            MManager.incrementCount("CountMaxPopupsEightPlus");
        }
        MAX_POPUPS_SEEN = 0;
    }

    public void updateMaxPopups()
    {
        MAX_POPUPS_SEEN = Math.max(MAX_POPUPS_SEEN, m_activePopups.size());
    }

    public Collection<OCRTextResult> getLastOcrWords()
    {
        return m_ocrButtonManager.getLastOcrWords();
    }

    public void putBackKeywords(Collection<OCRTextResult> keywords)
    {
        m_ocrButtonManager.putBackKeywords(keywords);
    }

    public void hideOverlays()
    {
        m_overlayManager.clearAndSaveTextGraphics();
    }

    public void setTrackingDots(List<PointF> a_points)
    {
        m_overlayManager.setTrackingDots(a_points);
    }

    /**
     * Text orientation is shown only if OCR has not been disabled.
     */
    public void showTextOrientation()
    {
        if ((m_textOrientationManager != null) && (!m_isOcrDisabled))
        {
            m_textOrientationManager.show();
        }
    }

    public void hideTextOrientation()
    {
        if (m_textOrientationManager != null)
        {
            m_textOrientationManager.hide();
        }
    }

    /**
     * One-way switch; nothing here sets it back to false.
     */
    public void disableOCR()
    {
        m_isOcrDisabled = true;
    }

    private RotoTextView m_rotoTextView;

    /**
     * Returns false while no TTS engine exists, after onPause and before onResume. The listener
     * call needs API level 15.
     */
    @TargetApi(15)
    public boolean setTtsListener(UtteranceProgressListener a_listener)
    {
        boolean result = false;
        if (m_tts != null)
        {
            int res = m_tts.setOnUtteranceProgressListener(a_listener);
            result = (res == TextToSpeech.SUCCESS);
        }
        return result;
    }

    /**
     * Acts as a toggle: if the engine is speaking, it stops and returns false. Otherwise it
     * flushes the queue and speaks the text under the given utterance id, so progress callbacks
     * can be matched to the caller.
     */
    public boolean speakText(String a_id, String a_text)
    {
        boolean result = false;
        if (m_tts != null)
        {
            if (!m_tts.isSpeaking())
            {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, a_id);
                int res = m_tts.speak(a_text, TextToSpeech.QUEUE_FLUSH, params);
                if (res == TextToSpeech.SUCCESS)
                {
                    result = true;
                }
            }
            else
            {
                m_tts.stop();
            }
        }
        return result;
    }

    public void stopSpeaking()
    {
        if (m_tts != null)
        {
            m_tts.stop();
        }
    }

    /**
     * Diffs the new elements against the previous list by id. Previous ids {1,2} and new ids {2,3}
     * hide popup 1 at once, update the text of popup 2 if it is active, and create popup 3 with a
     * fresh random unique id. Active popups with these ids are cast to ContactEntitiesPopup. The
     * new list then becomes the previous one.
     */
    public void updateTextCanvasPopups(ArrayList<FlowTextCanvasElement> a_elements, String layoutText, byte[] image)
    {
        Set<Integer> currentEntityIds = new HashSet<Integer>();
        Set<Integer> updatedEntityIds = new HashSet<Integer>();

        for (FlowTextCanvasElement e : a_elements)
        {
            currentEntityIds.add(e.id);
        }

        for (FlowTextCanvasElement e : tcList)
        {
            if (!currentEntityIds.contains(e.id))
            {
                hidePopupWithNoDelay(e.id);
            }
            else
            {
                updatedEntityIds.add(e.id);
                if (m_activePopups.containsKey(e.id))
                {
                    ContactEntitiesPopup multipleEntityPopup = (ContactEntitiesPopup) m_activePopups.get(e.id);
                    multipleEntityPopup.updateString(e.text);
                }
            }
        }

        for (FlowTextCanvasElement e : a_elements)
        {
            if (!updatedEntityIds.contains(e.id))
            {
                new ContactEntitiesPopup(this, e.centroid, e.text, e.id,
                        e, layoutText, image, UUID.randomUUID().toString());
            }
        }
        tcList = a_elements;
    }

    /**
     * Each element's centroid moves its popup; ids without a popup are ignored by handleTrack.
     */
    public void trackTextCanvasPopups(List<FlowTextCanvasElement> a_elements)
    {
        for (FlowTextCanvasElement e : a_elements)
        {
            handleTrack(e.id, e.centroid);
        }
    }

    /**
     * Schedules the delayed hide for each element's popup, so popups tracked again in time
     * survive, then forgets the element list.
     */
    public void clearAllTextCanvasPopups()
    {
        for (FlowTextCanvasElement e : tcList)
        {
            handleTrackFail(e.id);
        }
        tcList.clear();
    }

    /**
     * Hides each element's popup at once, then forgets the element list.
     */
    public void clearAllTextCanvasPopupsImmediately()
    {
        for (FlowTextCanvasElement e : tcList)
        {
            hidePopupWithNoDelay(e.id);
        }
        tcList.clear();
    }

    /**
     * Tapping the not-recognized message on the stuck-message view opens the help screen.
     */
    @Override
    public void onItemNotRecognizedMessageClick(View a_v)
    {
        m_flowActivity.startActivity(new Intent(m_flowActivity, HelpActivity.class));
    }

}
