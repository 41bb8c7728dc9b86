/*
 * Mutable holder for one recognised word: its text, the batch id it expires with, and whether it
 * is a noun, brand, model number or free text. The static factories fix the type;
 * reconstructOCRTextResult builds one with the default id for callers that have no batch id.
 */
package com.a9.flow.ocrbar;

public class OCRTextResult {
    /**
     * -1 is negative, so such results sort after positive ids in OCRButtonManager, and it equals
     * that manager's put-back noun id.
     */
    public static final int DEFAULT_OCR_RESULT_ID = -1;
    
    /**
     * OCRButtonManager uses this text as the map key and removes entries by it; changing it after
     * insertion leaves the key as it was.
     */
    private String m_text;
    private int m_id;
    private OCRTextResultType m_type;

    public enum OCRTextResultType {
        NOUN,
        BRAND,
        MODELNUM,
        FREE_TEXT
    }

    public OCRTextResult(String a_text, int a_id, OCRTextResultType a_type) {
        m_text = a_text;
        m_id = a_id;
        m_type = a_type;
    }

    public static OCRTextResult newBrandOCRTextResult(String a_text, int a_id) {
        return new OCRTextResult(a_text, a_id, OCRTextResultType.BRAND);
    }

    public static OCRTextResult newNounOCRTextResult(String a_text, int a_id) {
        return new OCRTextResult(a_text, a_id, OCRTextResultType.NOUN);
    }

    public static OCRTextResult newModelnumOCRTextResult(String a_text, int a_id) {
        return new OCRTextResult(a_text, a_id, OCRTextResultType.MODELNUM);
    }

    public static OCRTextResult newFreeTextOCRTextResult(String a_text, int a_id) {
        return new OCRTextResult(a_text, a_id, OCRTextResultType.FREE_TEXT);
    }

    public static OCRTextResult reconstructOCRTextResult(String a_text, OCRTextResultType a_type) {
        return new OCRTextResult(a_text, DEFAULT_OCR_RESULT_ID, a_type);
    }

    /**
     * @return the text
     */
    public String getText() {
        return m_text;
    }

    /**
     * @param a_text
     *            the text to set
     */
    public void setText(String a_text) {
        this.m_text = a_text;
    }

    /**
     * @return the id
     */
    public int getId() {
        return m_id;
    }

    /**
     * @param a_id
     *            the id to set
     */
    public void setId(int a_id) {
        // OCRButtonManager reassigns ids this way when putting results back, which moves them into
        // another removal batch and sort group.
        this.m_id = a_id;
    }
    /**
     * @return the type
     */
    public OCRTextResultType getType() {
        return m_type;
    }

    /**
     * @param a_type
     *            the type to set
     */
    public void setType(OCRTextResultType a_type) {
        this.m_type = a_type;
    }
}
