/*
 * Represents a row of the shared products_history table for contact-info scans, and converts the
 * engine's ContactInfo object to and from a versioned JSON string. marshalToString produces the
 * JSON that the row keeps in its text string column. On click, handleOnClick turns that string
 * back into a ContactInfo through unmarshalFromString and sends it to the contact details screen,
 * together with the row id, thumbnail, qrcode and product name. getScanTypeIds reports the one
 * scan type this class handles, and getSortingTitle drops a leading parenthesis so that sorting
 * ignores it.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.content.Intent;

import com.a9.flow.activities.ContactDetailsActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ScanType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database-driven model class, based on ProductHistory, that represents 
 * a product with Contact Info scan type. 
 */
@DatabaseTable(tableName="products_history")
public class HistoryContact extends ProductHistory<HistoryContact> {
    public HistoryContact() throws SQLException {
        super(HistoryContact.class);
    }

    @Override
    protected HistoryContact getModelInstance() {
        return this;
    }
    
    
    @Override
    public String getSortingTitle() {
        String title = this.getTitle();
        // Strips only when the title has at least two characters, so a bare "(" is left as it is.
        // Only the first character is removed, so "(Jane)" sorts as "Jane)".
        if(title != null && title.length() > 1 && "(".equals(title.substring(0, 1))) {
            return this.getTitle().substring(1);
        } else {
            return this.getTitle();
        }
    }

    @Override
    public void handleOnClick(Activity a_baseActivity) {
        MManager.incrementCount("ClickCountContactInfoDetailsFromHistory");
        Intent intent = new Intent(a_baseActivity, ContactDetailsActivity.class);

        // unmarshalFromString returns null for a null string, malformed JSON, a missing field or
        // an unknown version, and in that case the details screen receives null under this key.
        intent.putExtra("arg_contact_info", 
                FlowContactInfoParser.unmarshalFromString(this.getTextString()));
        intent.putExtra("arg_database_id", this.getId());
        intent.putExtra("arg_image", this.getThumbnail());
        intent.putExtra("arg_actionable_string", this.getQrcode());
        intent.putExtra("arg_title", this.getProductName());
        a_baseActivity.startActivity(intent);
    }

    @Override
    public List<Integer> getScanTypeIds() {
        // Capacity 1 matches the single contact-info scan type id added below.
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(ScanType.TEXT_CANVAS_CONTACT_INFO.getId());
        return ids;
    }
    
    /** Helper class to store the ContactInfo object into a db as a JSON string */
    public static class FlowContactInfoParser {
        /**
         * Log tag for the null-string, JSON and unknown-version errors reported by
         * unmarshalFromString.
         */
        private final static String TAG = FlowContactInfoParser.class.getSimpleName();
    
        ///// Common keys /////
        private static final String VERSION_CODE = "version_code";
    
        // Version 1 keys
        private static final int OBJECT_VERSION_CODE = 1;
        /**
         * marshalToString writes these keys and unmarshalFromString reads them back with
         * getString, which requires each key to be present. Renaming one means rows already stored
         * can no longer be parsed.
         */
        private static final String FIRSTNAME = "firstname";
        private static final String MIDDLENAME = "middlename";      
        private static final String LASTNAME = "lastname";     
        /**
         * Unlike the other arrays, phones is stored flat as alternating type and content entries,
         * so element 2k is a type and element 2k+1 is its number.
         */
        private static final String PHONES = "phones";        
        private static final String EMAILS = "emails";          // [] <- placeholder for parsing JSONArray
        private static final String URLS = "urls";              // [] <- placeholder for parsing JSONArray
        private static final String OTHERTEXT = "other_text";   // [] <- placeholder for parsing JSONArray
    
        private static final String ADDR_STREET = "addr_street";
        private static final String ADDR_CITY = "addr_city";
        private static final String ADDR_STATE = "addr_state";
        private static final String ADDR_ZIPCODE = "addr_zipcode";
    
        private static final String COMPANY = "company";
        private static final String DEPARTMENT = "department";
        private static final String JOB_TITLE = "job_title";

        /**
         * Pack the ContactInfo object into a String
         * @param a_contactInfo the ContactInfo object defined in flowengine
         * @return the contact string, represents the ContactInfo object
         */
        public static String marshalToString(FlowTextCanvasInfo.ContactInfo a_contactInfo) {
            JSONObject jsonContactInfo = new JSONObject();
            // Remains the empty string if any put throws JSONException, so callers get either the
            // complete JSON or "", never partial JSON.
            String contactString = "";
    
            try {
                // populate contact information
                jsonContactInfo.put(VERSION_CODE, OBJECT_VERSION_CODE);
                // The name, address, company, department and job-title sub-objects of the input
                // must be non-null here, because only JSONException is caught below.
                jsonContactInfo.put(FIRSTNAME, a_contactInfo.name.firstname);
                jsonContactInfo.put(MIDDLENAME, a_contactInfo.name.middlename);
                jsonContactInfo.put(LASTNAME, a_contactInfo.name.lastname);
                
                JSONArray phones = new JSONArray();
                // Each phone adds two entries, type then content. For example, two phones give the
                // four-element array [type1, number1, type2, number2], which unmarshalFromString
                // reads back two entries at a time.
                for(FlowTextCanvasInfo.ContactInfo.ContactInfoEntity phoneInfo : a_contactInfo.phones) {
                    phones.put(phoneInfo.type);
                    phones.put(phoneInfo.content);
                }
                jsonContactInfo.put(PHONES, phones);
                
                JSONArray emails = new JSONArray();
                // Emails, URLs and other text store only their content, so any type these entities
                // carry is not saved and does not come back when unmarshalling.
                for(FlowTextCanvasInfo.ContactInfo.ContactInfoEntity emailInfo : a_contactInfo.emails) {
                    emails.put(emailInfo.content);
                }
                jsonContactInfo.put(EMAILS, emails);
                
                JSONArray urls = new JSONArray();
                for(FlowTextCanvasInfo.ContactInfo.ContactInfoEntity urlInfo : a_contactInfo.urls) {
                    urls.put(urlInfo.content);
                }
                jsonContactInfo.put(URLS, urls);
                
                JSONArray otherTexts = new JSONArray();
                for(FlowTextCanvasInfo.ContactInfo.ContactInfoEntity otherTextInfo : a_contactInfo.otherText) {
                    otherTexts.put(otherTextInfo.content);
                }
                jsonContactInfo.put(OTHERTEXT, otherTexts);    
                
                // address
                jsonContactInfo.put(ADDR_STREET, a_contactInfo.address.addrStreet);
                jsonContactInfo.put(ADDR_CITY, a_contactInfo.address.addrCity);
                jsonContactInfo.put(ADDR_STATE, a_contactInfo.address.addrState);
                jsonContactInfo.put(ADDR_ZIPCODE, a_contactInfo.address.addrZipCode);    
                
                // work info
                jsonContactInfo.put(COMPANY, a_contactInfo.company.content);
                jsonContactInfo.put(DEPARTMENT, a_contactInfo.department.content);
                jsonContactInfo.put(JOB_TITLE, a_contactInfo.jobTitle.content);    
    
                contactString = jsonContactInfo.toString();
            } catch (JSONException jse) {     
            }
            return contactString;
        }
    
        /**
         * Un-pack the String back to the ContactInfo object
         * @param a_contactString the ContactInfo object in string format
         * @return the ContactInfo object, or null if the string can't be parsed
         */
        public static FlowTextCanvasInfo.ContactInfo unmarshalFromString(String a_contactString) {
            FlowTextCanvasInfo.ContactInfo contactInfo;
            JSONObject jsonContactInfo = null;
            
            // Try to parse version code information for the JSON object
            int versionCode = 0;
            try {
                // A null string is logged and returns null before any JSON parsing is attempted.
                if(a_contactString == null) {
                    FlowLog.e(TAG, "String is null");
                    return null;
                }
                
                // Malformed JSON, or a version_code that is missing or not numeric, throws here,
                // and the method returns null.
                jsonContactInfo = new JSONObject(a_contactString);
                versionCode = jsonContactInfo.getInt(VERSION_CODE);
            } catch (JSONException e) {
                FlowLog.e(TAG, e.toString());
                return null;
            }
    
            // Parsing is chosen by the stored version. Only version 1 has a parser; any other
            // value, including a stored 0, falls through to default and returns null.
            switch (versionCode) {
                case OBJECT_VERSION_CODE: {
                    contactInfo = new FlowTextCanvasInfo.ContactInfo();
                    try {
                        // populate the name data structure
                        contactInfo.name.firstname = jsonContactInfo.getString(FIRSTNAME);
                        contactInfo.name.middlename = jsonContactInfo.getString(MIDDLENAME);
                        contactInfo.name.lastname = jsonContactInfo.getString(LASTNAME);
    
                        // populate address
                        contactInfo.address.addrStreet = jsonContactInfo.getString(ADDR_STREET);
                        contactInfo.address.addrCity = jsonContactInfo.getString(ADDR_CITY);
                        contactInfo.address.addrState = jsonContactInfo.getString(ADDR_STATE);
                        contactInfo.address.addrZipCode = jsonContactInfo.getString(ADDR_ZIPCODE);
    
                        // populate company info
                        contactInfo.company.content = jsonContactInfo.getString(COMPANY);
                        contactInfo.department.content = jsonContactInfo.getString(DEPARTMENT);
                        contactInfo.jobTitle.content = jsonContactInfo.getString(JOB_TITLE);
    
                        // populate arrays, note that phone element takes two entries of data
                        JSONArray jsonPhones = jsonContactInfo.getJSONArray(PHONES);
                        // Steps by two to read each type and content pair; a length of 4 visits i
                        // = 0 and i = 2. With an odd length, the final getString(i+1) throws and
                        // the whole result becomes null.
                        for(int i = 0; i < jsonPhones.length(); i += 2) {
                            // ContactInfoEntity is an inner class, so it is created through the
                            // contactInfo instance that will own it.
                            contactInfo.phones.add(contactInfo.new ContactInfoEntity(jsonPhones.getString(i),
                                    jsonPhones.getString(i+1)));
                        }
                        
                        JSONArray jsonEmails = jsonContactInfo.getJSONArray(EMAILS);
                        for(int i = 0; i < jsonEmails.length(); ++i) {
                            contactInfo.emails.add(contactInfo.new ContactInfoEntity(jsonEmails.getString(i)));
                        }
    
                        JSONArray jsonUrls = jsonContactInfo.getJSONArray(URLS);
                        for(int i = 0; i < jsonUrls.length(); ++i) {
                            contactInfo.urls.add(contactInfo.new ContactInfoEntity(jsonUrls.getString(i)));
                        }
    
                        JSONArray jsonOtherText = jsonContactInfo.getJSONArray(OTHERTEXT);
                        for(int i = 0; i < jsonOtherText.length(); ++i) {
                            contactInfo.otherText.add(contactInfo.new ContactInfoEntity(jsonOtherText.getString(i)));
                        }                
                    } catch (JSONException e) {
                        FlowLog.e(TAG, e.toString());
                        contactInfo = null;
                    }    
                } 
                break;     // case OBJECT_VERSION_CODE
    
            default: {
                FlowLog.e(TAG, "No parser for contact string version: " + versionCode);
                contactInfo = null;
                break;
            }
            }
    
            return contactInfo;
        }
    }


}
