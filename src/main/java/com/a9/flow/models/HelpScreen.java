/*
 * Holds the pair of resource ids for one help page. Both are set once in the constructor and are
 * only read afterwards, through the two getters.
 */
package com.a9.flow.models;

/**
 * One help page: its text (a string resource) and its picture (a drawable resource).
 */
public class HelpScreen {

    private final int m_textId;
    private final int m_imageId;

    public HelpScreen(int a_textId, int a_imageId) {
        m_textId = a_textId;
        m_imageId = a_imageId;
    }

    public int getTextId() {
        return m_textId;
    }

    public int getImageId() {
        return m_imageId;
    }
}
