/*
 * Carries the state of one tracked text canvas, identified three ways: an int id, a text canvas id
 * string and a unique id, all fixed at construction. Elements, layout text, image, centroid and
 * rotation are filled in later, through the setters and the live element list. ContactInfo, the
 * decoded card, is Parcelable so it can travel between Android components, and its writeToParcel
 * and private Parcel constructor must handle the fields in exactly the same order.
 */
package com.valrorel.android.engine.library.objectinfo;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A text canvas the engine tracks: its entities, the layout text, the frame image and, once
 * decoded, the contact card read from it.
 */
public class FlowTextCanvasInfo {

    private int mId;
    private String mTextCanvasId;
    private String mUniqueId;
    /**
     * The getter returns this live list, so callers add elements to it directly rather than
     * through a setter.
     */
    private ArrayList<FlowTextCanvasElement> mElements = new ArrayList<FlowTextCanvasElement>();
    /**
     * Starts empty rather than null.
     */
    private String mLayoutText = "";
    private byte[] mImage;
    private ContactInfo mContactInfo;
    private PointF mCentroid;
    /**
     * Stays 0 until set.
     */
    private int mDegreesClockwiseToAlign;

    public FlowTextCanvasInfo(int id, String textCanvasId, String uniqueId) {
        mId = id;
        mTextCanvasId = textCanvasId;
        mUniqueId = uniqueId;
    }

    public int getId() { return mId; }

    public String getTextCanvasId() { return mTextCanvasId; }

    public String getUniqueId() { return mUniqueId; }

    public ArrayList<FlowTextCanvasElement> getElements() { return mElements; }

    public String getLayoutText() { return mLayoutText; }

    public void setLayoutText(String layoutText) { mLayoutText = layoutText; }

    public byte[] getImage() { return mImage; }

    public void setImage(byte[] image) { mImage = image; }

    public ContactInfo getContactInfo() { return mContactInfo; }

    public void setContactInfo(ContactInfo contactInfo) { mContactInfo = contactInfo; }

    public PointF getCentroid() { return mCentroid; }

    public void setCentroid(PointF centroid) { mCentroid = centroid; }

    public int getDegreesClockwiseToAlign() { return mDegreesClockwiseToAlign; }

    public void setDegreesClockwiseToAlign(int degrees) { mDegreesClockwiseToAlign = degrees; }

    /**
     * A contact card read from a text canvas. Every sub-object exists from construction on and
     * every string starts as "", so readers never meet null.
     */
    public static class ContactInfo implements Parcelable {

        public Name name = new Name();
        public Address address = new Address();
        /**
         * These use the one-argument constructor, which leaves type as "".
         */
        public ContactInfoEntity company = new ContactInfoEntity("");
        public ContactInfoEntity department = new ContactInfoEntity("");
        public ContactInfoEntity jobTitle = new ContactInfoEntity("");
        public List<ContactInfoEntity> phones = new ArrayList<ContactInfoEntity>();
        public List<ContactInfoEntity> emails = new ArrayList<ContactInfoEntity>();
        public List<ContactInfoEntity> urls = new ArrayList<ContactInfoEntity>();
        public List<ContactInfoEntity> otherText = new ArrayList<ContactInfoEntity>();

        public ContactInfo() {
        }

        public static class Name {
            public String firstname = "";
            public String middlename = "";
            public String lastname = "";
            public boolean isVerified;
        }

        public static class Address {
            public String addrStreet = "";
            public String addrCity = "";
            public String addrState = "";
            public String addrZipCode = "";
            public boolean isVerified;
        }

        /**
         * An inner, not static, class: each entity needs an enclosing ContactInfo, which is why
         * only instance methods can construct one.
         */
        public class ContactInfoEntity {
            public String type = "";
            public String content = "";
            public boolean isVerified;

            public ContactInfoEntity(String content) {
                this.content = content;
            }

            public ContactInfoEntity(String type, String content) {
                this.type = type;
                this.content = content;
            }
        }

        @Override
        public int describeContents() {
            // 0 means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name.firstname);
            dest.writeString(name.middlename);
            dest.writeString(name.lastname);
            // A boolean goes out as the int 1 or 0, and any non-zero value reads back as true.
            dest.writeInt(name.isVerified ? 1 : 0);
            dest.writeString(address.addrStreet);
            dest.writeString(address.addrCity);
            dest.writeString(address.addrState);
            dest.writeString(address.addrZipCode);
            dest.writeInt(address.isVerified ? 1 : 0);
            writeEntity(dest, company);
            writeEntity(dest, department);
            writeEntity(dest, jobTitle);
            writeEntities(dest, phones);
            writeEntities(dest, emails);
            writeEntities(dest, urls);
            writeEntities(dest, otherText);
        }

        /**
         * Can be static because it only reads an existing entity; the order type, content,
         * verified flag is the order readEntity expects.
         */
        private static void writeEntity(Parcel dest, ContactInfoEntity e) {
            dest.writeString(e.type);
            dest.writeString(e.content);
            dest.writeInt(e.isVerified ? 1 : 0);
        }

        private static void writeEntities(Parcel dest, List<ContactInfoEntity> list) {
            // The count comes first so readEntities knows how many entities follow; an empty list
            // writes just 0.
            dest.writeInt(list.size());
            for (ContactInfoEntity e : list) {
                writeEntity(dest, e);
            }
        }

        /**
         * Java evaluates arguments left to right, so the first string read becomes type and the
         * second content, matching writeEntity.
         */
        private ContactInfoEntity readEntity(Parcel in) {
            ContactInfoEntity e = new ContactInfoEntity(in.readString(), in.readString());
            e.isVerified = in.readInt() != 0;
            return e;
        }

        /**
         * Appends to the list passed in, which the field initializer has already created empty.
         */
        private void readEntities(Parcel in, List<ContactInfoEntity> list) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                list.add(readEntity(in));
            }
        }

        /**
         * Field initializers run before this body, so name and address already exist to be filled,
         * while the three single entities are replaced by new ones read from the parcel.
         */
        private ContactInfo(Parcel in) {
            // Reads in exactly writeToParcel's order; moving a read or a write on one side alone
            // shifts every later value into the wrong field.
            name.firstname = in.readString();
            name.middlename = in.readString();
            name.lastname = in.readString();
            name.isVerified = in.readInt() != 0;
            address.addrStreet = in.readString();
            address.addrCity = in.readString();
            address.addrState = in.readString();
            address.addrZipCode = in.readString();
            address.isVerified = in.readInt() != 0;
            company = readEntity(in);
            department = readEntity(in);
            jobTitle = readEntity(in);
            readEntities(in, phones);
            readEntities(in, emails);
            readEntities(in, urls);
            readEntities(in, otherText);
        }

        /**
         * Android's Parcelable mechanism rebuilds instances through this static CREATOR field,
         * which calls the private constructor.
         */
        public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
            @Override
            public ContactInfo createFromParcel(Parcel in) {
                return new ContactInfo(in);
            }

            @Override
            public ContactInfo[] newArray(int size) {
                return new ContactInfo[size];
            }
        };
    }
}
