/*
 * Exercises the ProductHistory store of scanned items on a fresh database in each test. Items are
 * added through the static add methods for products, text, contact cards and brands, and read back
 * with getAllItems or getRecentItems. Each result is cast to the HistoryProduct, HistoryText,
 * HistoryContact or HistoryBrand subtype that matches its scan type. Items are then removed or
 * cleared, and the return counts are checked. The last test writes a version 4 table by hand and
 * lets the helper upgrade it on first use.
 */
package com.a9.flow.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo.ContactInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductHistoryTest {

    @Before
    public void forgetHelperOfPreviousTest() throws Exception {
        // Without this, the singleton would keep pointing at the previous test's database rather
        // than at this test's data directory.
        FreshDatabase.forget();
    }

    /**
     * Encodes a blank 4 by 4 ARGB bitmap as a PNG at quality 100, which gives the store a small
     * but valid thumbnail blob.
     */
    private static byte[] thumbnail() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Fails unless the store holds exactly one item, so a leftover or duplicated row is caught
     * here.
     */
    private static ProductHistory<?> onlyItem() throws Exception {
        List<ProductHistory<?>> items = ProductHistory.getAllItems();
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void productIsSavedListedAndRemoved() throws Exception {
        // The ASIN is the key that removeItem uses below.
        Product product = new Product("B000DUNE01");
        BasicProductInfo info = new BasicProductInfo();
        info.setTitle("Dune");
        // This product group id is read back as the readable category "Books".
        info.setProductGroupId("book_display_on_website");
        product.setBasicProduct(info);
        product.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        // The alternate ASINs are stored with the product and come back as a list in the same
        // order.
        ProductHistory.addProduct(product, Arrays.asList("B2", "B3"), ScanType.BARCODE);

        // The first add creates the database file flow_history_db.
        File db = RuntimeEnvironment.getApplication().getDatabasePath("flow_history_db");
        assertTrue(db.exists());
        HistoryProduct item = (HistoryProduct) onlyItem();
        assertEquals("Dune", item.getTitle());
        assertEquals("Books", item.getCategory());
        assertEquals(ScanType.BARCODE, item.getScanType());
        assertEquals(Arrays.asList("B2", "B3"), item.getAlternateAsinsList());
        assertNotNull(item.getProductBitmap());

        // removeItem returns the number of rows it deleted, here 1 for the product's ASIN.
        assertEquals(1, ProductHistory.removeItem("B000DUNE01"));
        assertTrue(ProductHistory.getAllItems().isEmpty());
    }

    @Test
    public void textIsSavedListedAndRemoved() throws Exception {
        // An OCR popup saves a website under its display word, as TEXT_GENERIC.
        ProductHistory.addText("http://example.org", "example.org", TextScanUtil.getTypeString(TextType.URL),
                ScanType.TEXT_GENERIC);

        // The item was saved as TEXT_GENERIC but reads back as TEXT_URL, because its type string
        // is the URL type. The display word becomes both the title and the id, and the full URL is
        // kept as the qrcode.
        HistoryText item = (HistoryText) onlyItem();
        assertEquals(ScanType.TEXT_URL, item.getScanType());
        assertEquals("example.org", item.getTitle());
        assertEquals("Website", item.getTextTypeString());
        assertEquals("http://example.org", item.getQrcode());

        // The text item is removed by its display word, not by its URL.
        assertEquals(1, ProductHistory.removeItem("example.org"));
        assertTrue(ProductHistory.getAllItems().isEmpty());
    }

    @Test
    public void contactIsSavedWithItsWholeContactInfo() throws Exception {
        // Every part of the ContactInfo is filled, so the round trip below shows whether any field
        // is lost.
        ContactInfo info = new ContactInfo();
        info.name.firstname = "Ann";
        info.name.middlename = "B";
        info.name.lastname = "Lee";
        // ContactInfoEntity is an inner class, so each entry is created through its owning info.
        // Phones carry a type and a number; the other entries carry content only.
        info.phones.add(info.new ContactInfoEntity("work", "555-0100"));
        info.phones.add(info.new ContactInfoEntity("fax", "555-0101"));
        info.emails.add(info.new ContactInfoEntity("ann@example.org"));
        info.urls.add(info.new ContactInfoEntity("example.org"));
        info.otherText.add(info.new ContactInfoEntity("Since 1999"));
        info.address.addrStreet = "1 Main St";
        info.address.addrCity = "Springfield";
        info.address.addrState = "OR";
        info.address.addrZipCode = "97477";
        info.company.content = "Acme";
        info.department.content = "Sales";
        info.jobTitle.content = "Manager";

        // The info is marshalled to a string and stored as the item's text. The card id keys the
        // row, and the display name becomes the title.
        ProductHistory.addTextCanvas("card-1", HistoryContact.FlowContactInfoParser.marshalToString(info),
                "MECARD:N:Lee,Ann;;", "Ann Lee", thumbnail(), "Contact", ScanType.TEXT_CANVAS_CONTACT_INFO);

        HistoryContact item = (HistoryContact) onlyItem();
        assertEquals("Ann Lee", item.getTitle());
        assertEquals("Contact", item.getCategory());
        // Unmarshalling the stored text must restore every field, with the two phones in the order
        // they were added.
        ContactInfo back = HistoryContact.FlowContactInfoParser.unmarshalFromString(item.getTextString());
        assertEquals(Arrays.asList("Ann", "B", "Lee"),
                Arrays.asList(back.name.firstname, back.name.middlename, back.name.lastname));
        assertEquals(2, back.phones.size());
        assertEquals(Arrays.asList("work", "555-0100", "fax", "555-0101"), Arrays.asList(back.phones.get(0).type,
                back.phones.get(0).content, back.phones.get(1).type, back.phones.get(1).content));
        assertEquals(Arrays.asList("ann@example.org", "example.org", "Since 1999"), Arrays.asList(
                back.emails.get(0).content, back.urls.get(0).content, back.otherText.get(0).content));
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(back.emails.size(), back.urls.size(), back.otherText.size()));
        assertEquals(Arrays.asList("1 Main St", "Springfield", "OR", "97477"), Arrays.asList(back.address.addrStreet,
                back.address.addrCity, back.address.addrState, back.address.addrZipCode));
        assertEquals(Arrays.asList("Acme", "Sales", "Manager"),
                Arrays.asList(back.company.content, back.department.content, back.jobTitle.content));

        // removeHistoryItems takes a list of ids; removing the single card leaves the store empty.
        ProductHistory.removeHistoryItems(Collections.singletonList("card-1"));
        assertTrue(ProductHistory.getAllItems().isEmpty());
    }

    @Test
    public void brandIsSavedListedAndRemoved() throws Exception {
        // The brand name is stored as the title and is what hasHistoryItem finds; the second
        // argument comes back as the text string.
        ProductHistory.addBrand("Acme", "acme-tools", ScanType.LOGO, thumbnail());

        HistoryBrand item = (HistoryBrand) onlyItem();
        assertEquals("Acme", item.getTitle());
        assertEquals("acme-tools", item.getTextString());
        assertEquals("Brand", item.getCategory());
        assertTrue(ProductHistory.hasHistoryItem("Acme"));

        // clearHistory returns the number of rows it removed, 1 here, and getCount then reads 0.
        assertEquals(1, ProductHistory.clearHistory());
        assertEquals(0, ProductHistory.getCount());
    }

    @Test
    public void recentItemsAreNewestFirstAndCutToTheLimit() throws Exception {
        // The 5 ms sleeps give each add a later timestamp, which fixes the newest-first order.
        ProductHistory.addBrand("Acme", null, ScanType.LOGO, thumbnail());
        Thread.sleep(5);
        ProductHistory.addText("TEL:5550100", "555-0100", "Phone", ScanType.TEXT_GENERIC);
        Thread.sleep(5);
        ProductHistory.addText("hello", "hello", "Text", ScanType.QR_CODE);

        // Asking for 2 of the 3 items returns the two newest: the QR code first, then the phone.
        List<ProductHistory<?>> recent = ProductHistory.getRecentItems(2);

        assertEquals(2, recent.size());
        assertEquals(ScanType.QR_CODE, recent.get(0).getScanType());
        // The phone text was saved as TEXT_GENERIC with type "Phone" and reads back as TEXT_PHONE.
        // Its sorting title is 5550100, the number taken from the TEL: code, not the display form.
        assertEquals(ScanType.TEXT_PHONE, recent.get(1).getScanType());
        assertEquals("5550100", recent.get(1).getSortingTitle());
        // The limit only cuts the returned list; all 3 items are still stored.
        assertEquals(3, ProductHistory.getAllItems().size());
    }

    @Test
    public void editedWebsiteTextStaysAWebsite() throws Exception {
        ProductHistory.addText("http://example.org", "example.org", "Website", ScanType.TEXT_GENERIC);

        ProductHistory.replaceText("example.org", "example.com", "Website");

        HistoryText item = (HistoryText) onlyItem();
        assertEquals("example.com", item.getId());
        assertEquals("http://example.com", item.getQrcode());
        assertEquals(ScanType.TEXT_URL, item.getScanType());
    }

    @Test
    public void version4DatabaseGetsTextStringsOfItsQrCodes() throws Exception {
        // A contact QR code whose raw string serves as both the id and the qrcode, the way a
        // version 4 row holds it.
        String code = "MECARD:N:Lee,Ann;TEL:5550100;;";
        File path = RuntimeEnvironment.getApplication().getDatabasePath("flow_history_db");
        // The databases directory may not exist yet in a fresh test, so it is created before the
        // file is opened.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Only these columns exist in the old table, and no recent_searches table is created here.
        old.execSQL("CREATE TABLE products_history (id VARCHAR, search_type INTEGER, category VARCHAR, "
                + "timestamp DOUBLE PRECISION NOT NULL, has_location INTEGER, location_latitude DOUBLE PRECISION, "
                + "location_longitude DOUBLE PRECISION, asin VARCHAR, alternate_asins VARCHAR, "
                + "product_name VARCHAR, qrcode VARCHAR, thumbnail BLOB, PRIMARY KEY (id))");
        ContentValues row = new ContentValues();
        row.put("id", code);
        row.put("search_type", ScanType.QR_CODE.getId());
        row.put("category", "Contact");
        row.put("timestamp", 1.0e12);
        row.put("qrcode", code);
        old.insert("products_history", null, row);
        // Marking the file as version 4 makes the helper's first open take its upgrade path over
        // this data.
        old.setVersion(4);
        old.close();

        // The helper first opens the file on this read, and the old row must survive as the only
        // item.
        ProductHistory<?> item = onlyItem();
        // After the upgrade, the text string holds the readable form of the QR code, which differs
        // from the raw code.
        assertEquals(ItemUtil.getQRReadableText(code), item.getTextString());
        assertFalse(code.equals(item.getTextString()));
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // The upgrade also creates the recent_searches table, which is looked up by name in
        // sqlite_master.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'recent_searches'", null);
        assertEquals(1, tables.getCount());
        tables.close();
    }
}
