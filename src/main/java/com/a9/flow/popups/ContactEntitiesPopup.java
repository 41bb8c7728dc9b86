/*
 * Lists contact entities found in recognised text and opens a details screen for them. One
 * constructor takes a list of entities and no position; the other takes a single entity at a
 * centroid and marks the popup floating and not compact. fillView fills a ContactListView from
 * whichever source is set and wires the details button, which sends the entities, layout text,
 * thumbnail and item id to the details activity. expand and collapse only show or hide that
 * button.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;

import com.a9.flow.R;
import com.a9.flow.activities.ContactEntityDetailsActivity;
import com.a9.flow.metrics.MManager;
import com.a9.flow.ocrbar.ContactListView;
import com.a9.flow.util.TextType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.ArrayList;

/**
 * Popup listing contact entities found in text
 */
public class ContactEntitiesPopup extends Popup {

    private Activity m_activity;
    private ArrayList<FlowTextCanvasElement> m_entities;
    private FlowTextCanvasElement m_singleEntity;
    private String                      m_layoutText;
    private byte[]                      m_thumbnail;
    private String                      m_itemId;

    /**
     * Create a contact popup which is not associated closely with the popups on the screen
     */
    public ContactEntitiesPopup(PopupManager a_manager, ArrayList<FlowTextCanvasElement> a_entities, String layoutText, byte[] image, String id) {
        super(a_manager);
        m_entities = a_entities;
        m_activity = a_manager.getActivity();
        m_layoutText = layoutText;
        m_thumbnail = image;
        m_itemId = id;

        a_manager.setActive(this);
    }

    public ContactEntitiesPopup(PopupManager a_manager, PointF centroid, String a_text, int a_id, FlowTextCanvasElement a_entity, String layoutText, byte[] image, String id) {
        super(a_manager, centroid, a_id,"Popup_" + a_text);
        m_singleEntity = a_entity;
        m_isFloatingPopup = true;
        m_activity = a_manager.getActivity();
        m_layoutText = layoutText;
        m_thumbnail = image;
        m_itemId = id;

        m_isCompact = false;

        a_manager.setActive(this);
    }

    /**
     * Makes this the active popup and also locks it, which the constructors do not do.
     */
    public void activate() {
        m_manager.setActive(this);
        lock();
    }

    /**
     * Convenience method for accessing the views of this popup.
     */
    protected ViewCache getViewCache() {
        View v = getView();
        ViewCache vc = (ViewCache)v.getTag();
        if (vc == null) {
            vc = new ViewCache();
            v.setTag(vc);
        }
        return vc;
    }

    private class ViewCache {
        View view = ContactEntitiesPopup.this.getView();
        ContactListView contactListView = (ContactListView) view.findViewById(R.id.contact_entities);
        View viewDetailsButton = view.findViewById(R.id.view_details);

        ViewCache() {
            contactListView.setActivity(m_activity);
        }
    }

    @Override
    protected void fillView() {
        ViewCache vc = getViewCache();
        vc.contactListView.removeAllItems();
        // A null list falls back to the single entity, so one of the two must be set or this
        // throws.
        if (m_entities != null) {
            for (FlowTextCanvasElement tce : m_entities) {
                // Each entity's type is mapped through TextType.findType, and the floating flag is
                // passed on to every row.
                vc.contactListView.addItem(tce.text, TextType.findType(tce.entityType), this.m_isFloatingPopup);
            }
        } else {
            vc.contactListView.addItem(m_singleEntity.text, TextType.findType(m_singleEntity.entityType), this.m_isFloatingPopup);
        }

        vc.viewDetailsButton.setVisibility(View.VISIBLE);
        vc.viewDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MManager.incrementCount("ClickCountEntitiesDetailsFromOverlay");
                Intent i = new Intent(m_activity, ContactEntityDetailsActivity.class);
                ArrayList<FlowTextCanvasElement> entities = new ArrayList<FlowTextCanvasElement>();
                // An empty list also falls to the single-entity branch; if that is null too, an
                // empty list is sent.
                if (m_entities != null && m_entities.size() > 0) {
                    entities = m_entities;
                } else if (m_singleEntity != null){ // copy only type, id and text of the single entity
                    FlowTextCanvasElement element = new FlowTextCanvasElement();
                    element.entityType = m_singleEntity.entityType;
                    element.id = m_singleEntity.id;
                    element.text = m_singleEntity.text;
                    entities.add(element);
                }
                i.putExtra("intent_extra_entities", entities);
                i.putExtra("intent_extra_layout_text", m_layoutText);
                i.putExtra("intent_extra_thumbnail", m_thumbnail);
                i.putExtra("intent_extra_id", m_itemId);

                m_activity.startActivity(i);
            }
        });
    }

    public void updateString(String text) {
        ViewCache vc = getViewCache();
        // Passes the new text to the list view; getViewCache needs the view to exist already.
        vc.contactListView.updateItem(text);
    }

    @Override
    public void expand() {
        ViewCache vc = getViewCache();
        // Expanding only shows the details button; the listed entities are unchanged.
        vc.viewDetailsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void collapse() {
        ViewCache vc = getViewCache();
        vc.viewDetailsButton.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.popup_contact_entities;
    }

    @Override
    protected void addToHistory() {

    }

    /**
     * This popup is not recreated when the orientation changes
     */
    @Override
    public boolean recreateOnOrientationChange() {
        return false;
    }

    /**
     * @see com.a9.flow.popups.Popup#getViewCacheView()
     */
    @Override
    protected View getViewCacheView() {
        return getViewCache().view;
    }

}
