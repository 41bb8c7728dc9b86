/*
 * Defines what a sectioned list needs from its data. getView wraps the subclass's row and decides
 * from the SectionIndexer mapping whether the row shows a header. AmazingListView calls
 * getSectionForPosition, getPositionForSection, getSections and configurePinnedHeader to draw the
 * pinned header. Subclasses must keep the two section mappings consistent with each other, because
 * both the row headers and the pinned header depend on them.
 */
package com.a9.flow.thirdparty;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of a sectioned list shown by {@link AmazingListView}. Subclasses supply the rows
 * (getAmazingView), the section of each position (SectionIndexer) and bind the section header of a
 * row and the pinned header at the top of the list.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Builds the row, then shows its section header only when the row is the first of its section.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // getView is final, so every row passes through this header decision. Subclasses build or
        // recycle the row itself in getAmazingView.
        View res = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        // A row shows its header only when its section starts at this position. For example, with
        // section 2 starting at position 7, row 7 shows the header and row 8 does not. A negative
        // section never shows one.
        bindSectionHeader(res, position, section >= 0 && getPositionForSection(section) == position);
        return res;
    }

    /**
     * Paging hook of the list; this list is filled at once, so no page is requested.
     */
    protected abstract void onNextPageRequested(int page);

    /**
     * Shows or hides the section header inside the row view.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Fills the pinned header for the section of the given position. alpha (0-255) fades it while
     * the next section's header pushes it up.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
