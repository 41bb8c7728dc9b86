/*
 * Represents a products_history row for contact-entity scans. Its text string column holds
 * versioned JSON containing an HTML layout and a list of typed entities. marshalToString builds
 * that JSON, and setTextString parses it into cached fields as soon as the column is set, so
 * getTitle, getSortingTitle, getEntityList and getFlowableText all read those caches. The title is
 * the entity texts joined by newlines or, when there are no entities, the layout with its HTML
 * stripped. A click passes the entities, layout, thumbnail and row id to the entity details
 * screen.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import com.a9.flow.activities.ContactEntityDetailsActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database-driven model class, based on ProductHistory, that represents 
 * a product with CONTACT_ENTITIES scan type. 
 */
@DatabaseTable(tableName="products_history")
public class HistoryTextCanvas extends ProductHistory<HistoryTextCanvas> {
    private final static String TAG = HistoryTextCanvas.class.getSimpleName();

    /**
     * Raw HTML layout from the "layout" key; it stays null until a version-1 string has been
     * parsed.
     */
    private String m_text;
    /**
     * Built from m_text by getTitle on first need and then reused.
     */
    private Spanned m_displayableText;
    /**
     * Built from m_text by getFlowableText; it is computed again on each call while it is still
     * null.
     */
    private String m_flowableText;
    /**
     * unpackFromJson appends parsed entities here in the order they are stored.
     */
    private List<Pair<TextType, String>> m_entities;

    /**
     * Default constructor, which is required by ORMlite, instantiates the model 
     * instance and initializes the cached fields.
     */
    public HistoryTextCanvas() throws SQLException {
        super(HistoryTextCanvas.class);
        m_text = null;
        m_displayableText = null;
        m_flowableText = null;
        // Starts as an empty list, so unpackFromJson can append to it and getEntityList can
        // iterate it without a null check.
        m_entities = new ArrayList<Pair<TextType, String>>();
    }

    @Override
    protected  HistoryTextCanvas getModelInstance() {
        return this;
    }

    ///////////////////////////////////////////////////////
    // Unique fields/methods for this class
    ///////////////////////////////////////////////////////
    @Override
    public void setTextString(String a_textString) {
        // Stores the raw column value first, then parses it. A null, malformed or unknown-version
        // string leaves the cached fields unchanged.
        super.setTextString(a_textString);
        unpackFromJson(a_textString, this);
    }

    /**
     * Get the text with html tags.
     * @return the raw text that's suitable for passing around compactly
     */
    public String getLayoutText() {
        return m_text;
    }

    /**
     * Turns each cached pair into an engine element and stores the TextType's value as entityType,
     * which is the same form marshalToString writes.
     */
    public List<FlowTextCanvasElement> getEntityList() {
        List<FlowTextCanvasElement> entityList = new ArrayList<FlowTextCanvasElement>();

        for (Pair<TextType, String> ePair : m_entities) {
            FlowTextCanvasElement tce = new FlowTextCanvasElement();
            tce.entityType = ePair.first.getValue();
            tce.text = ePair.second;

            entityList.add(tce);
        }

        return entityList;
    }
    
    @Override
    public void handleOnClick(Activity a_baseActivity) {
        MManager.incrementCount("ClickCountEntitiesDetailsFromHistory");
        Intent intent = new Intent(a_baseActivity, ContactEntityDetailsActivity.class);

        // Copied into an ArrayList so the Serializable putExtra overload can be used, since the
        // List interface itself is not Serializable.
        ArrayList<FlowTextCanvasElement> entityList = new ArrayList<FlowTextCanvasElement>();
        entityList.addAll(getEntityList());
        intent.putExtra("intent_extra_entities", entityList); 
        intent.putExtra("intent_extra_layout_text", getLayoutText()); 
        intent.putExtra("intent_extra_thumbnail", getThumbnail());

        intent.putExtra("intent_extra_id", this.getId());
        a_baseActivity.startActivity(intent);
    }

    @Override
    public String getTitle() {
        StringBuilder textTypeBuilder = new StringBuilder();
        String s;
        
        // Entities take priority over the layout. For example, entities "555-1234" and "Sales"
        // give the two-line title "555-1234\nSales".
        if((m_entities != null) && !m_entities.isEmpty()) {
            for (int i = 0; i < m_entities.size(); i++) {
                if (i != 0) {
                    textTypeBuilder.append("\n");
                }
                textTypeBuilder.append(m_entities.get(i).second);
            }

            s = textTypeBuilder.toString();
        } else if (getLayoutText() == null) {
            s = "";
        } else {
            // strip the HTML tags once and cache the result
            if (m_displayableText == null) {
                // Html.fromHtml runs once; later calls reuse the cached Spanned.
                m_displayableText = Html.fromHtml(getLayoutText());
            }

            if (m_displayableText != null) { 
                s = m_displayableText.toString();
            } else {
                FlowLog.w(TAG, "Failed to strip tags from HTML string");
                s = "";
            }
        }

        return s;
    }
    
    
    
    @Override
    public String getSortingTitle() {
        // Only a phone entity in first position gets digits-only sorting; every other case falls
        // back to the superclass sort key.
        if((m_entities != null) && (m_entities.size() > 0)) {
            Pair<TextType, String> firstElem = m_entities.get(0);
            if(TextType.PHONE.equals(firstElem.first)) {
                return firstElem.second.replaceAll("[^0-9]", "");   //remove non-numeric char 
            }
        }
        
        return super.getSortingTitle();
    }

    public String getFlowableText() {
        String s;
        if (getLayoutText() == null) {
            s = "";
        } else {
            if (m_flowableText == null) {
                // A null result from TextScanUtil is not stored as computed, so the conversion
                // runs again on each call until it returns a value.
                m_flowableText = TextScanUtil.getTextCanvasFlowableText(getLayoutText());
            }

            if (m_flowableText != null) { 
                s = m_flowableText;
            } else {
                s = "";
            }
        }

        return s;
    }


    /** version code to pack and unpack */
    private static final String VERSION_CODE = "version_code";
    /**
     * unpackFromJson and marshalToString share these keys; changing one breaks reading of rows
     * that are already stored.
     */
    private static final int OBJECT_VERSION_CODE = 1;    // version 1
    private static final String LAYOUT = "layout";
    private static final String ENTITIES = "entities";
    private static final String TYPE = "type";
    private static final String TEXT = "text";


    private static void unpackFromJson(String a_jsonString, HistoryTextCanvas item) {
        JSONObject jsonTextCanvas = null;

        if(a_jsonString == null) {
            FlowLog.e(TAG, "String is null");
            return;
        }

        // try to parse out the version code
        int versionCode = 0;
        try {
            jsonTextCanvas = new JSONObject(a_jsonString);
            // A parse failure or a missing version returns early and leaves the item unchanged.
            versionCode = jsonTextCanvas.getInt(VERSION_CODE);
        } catch (JSONException e) {
            FlowLog.e(TAG, e.toString());
            return;
        } 

        // initialize the object based on supported version of entity string
        switch (versionCode) {
        case OBJECT_VERSION_CODE: {
            try {

                // The layout is assigned before the entities are read. If the entity array fails
                // partway, m_text stays set and the entities appended before the bad one remain.
                item.m_text = jsonTextCanvas.getString(LAYOUT);

                JSONArray jsonEntities = jsonTextCanvas.getJSONArray(ENTITIES);

                for (int i = 0; i < jsonEntities.length(); i++) {
                    JSONObject entity = jsonEntities.getJSONObject(i);
                    // Each stored type string is mapped back to a TextType through
                    // TextType.findType.
                    TextType type = TextType.findType(entity.getString(TYPE));
                    String text = entity.getString(TEXT);

                    item.m_entities.add(new Pair<TextType, String>(type, text));
                }
            } catch (JSONException e) {
                FlowLog.e(TAG, e.toString());
            }
        } 
        break;    // case OBJECT_VERSION_CODE:

        default: {
            FlowLog.e(TAG, "No parser for text canvas string version: " + versionCode);
        }
        break;
        }
    } 




    /**
     * Builds {version_code: 1, layout, entities: [{type, text}, …]}, the exact shape
     * unpackFromJson reads. Returns an empty string if any put throws JSONException.
     */
    public static String marshalToString(String a_layout, List<FlowTextCanvasElement> entities) {
        JSONObject jsonParent = new JSONObject();
        String s = "";

        try {

            jsonParent.put(VERSION_CODE, OBJECT_VERSION_CODE);
            jsonParent.put(LAYOUT, a_layout);

            JSONArray jsonEntities = new JSONArray();

            for (FlowTextCanvasElement e : entities) {
                JSONObject eJson = new JSONObject();

                eJson.put(TYPE, e.entityType);
                eJson.put(TEXT, e.text);

                jsonEntities.put(eJson);
            }

            jsonParent.put(ENTITIES, jsonEntities);

            s = jsonParent.toString();
        } catch (JSONException jse) {
        }

        return s;
    }

    @Override
    public List<Integer> getScanTypeIds() {
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(ScanType.CONTACT_ENTITIES.getId());
        return ids;
    }
}
