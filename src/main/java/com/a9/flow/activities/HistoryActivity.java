/*
 * Shows the stored scan history as a sectioned list, reloading it from the history store each time
 * the screen resumes and regrouping it by date, scan type, category or first letter of the sorting
 * title. The loader calls itemsLoaded, which keeps the list and passes it to sortAndDisplayList.
 * That method sorts m_productList in place, cuts it into header/item groups and builds a fresh
 * SectionHistoryAdapter, which reads those groups by flat position. A long press starts a
 * contextual action mode in which taps toggle ids in m_selectedItemIds; delete removes items on a
 * background task and then reloads, and onPause drops the adapter and lists so the next resume
 * rebuilds them.
 */
package com.a9.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogList;
import com.a9.flow.dialog.DialogTwoOptions;
import com.a9.flow.history.HistoryTextCanvas;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.thirdparty.AmazingAdapter;
import com.a9.flow.thirdparty.AmazingListView;
import com.a9.flow.util.DimensionUtil;
import com.a9.flow.util.HistoryItemLoader;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Receives loaded items through the HistoryItemLoaderListener callback. The adapter, list and
 * group fields below stay null until the first load, and onPause sets most of them back to null.
 */
public class HistoryActivity extends FlowBaseActivity implements HistoryItemLoader.HistoryItemLoaderListener {
    protected static final String TAG = "HistoryActivity";

    protected SectionHistoryAdapter m_adapter;
    protected AmazingListView m_listViewHistory;

    /**
     * Flat list of loaded items. Each grouping method reorders it in place before splitting it
     * into runs, so its order always follows the last sort applied.
     */
    protected List<ProductHistory<?>> m_productList;
    /**
     * Pairs of a header string and the items under it, in display order; the header already
     * includes the item count. The adapter reads these through its own reference, taken when it is
     * constructed.
     */
    protected List<Pair<String, List<ProductHistory<?>>>> m_productGroups;
    /**
     * Null until a sort is first applied; sortAndDisplayList maps null to DATE, so the first load
     * shows date groups.
     */
    protected SortType m_sortType;
    protected static final int DIALOG_OPTION_DETAILS = 0;

    protected static final int DIALOG_OPTION_REMOVE = 1;

    /**
     * The declared order matters: popupSort indexes values() by the clicked dialog row, so these
     * entries must stay in the same order as the four dialog labels. Each id equals the entry's
     * ordinal.
     */
    protected enum SortType {
        DATE(0), SEARCH_TYPE(1), CATEGORY(2), ALPHABETICAL(3);

        private SortType(int pos) {
            this.id = pos;
        }

        final int id;
    }

    /**
     * Ids of items picked in action mode. When the mode ends, the field gets a new empty set
     * instead of having this one cleared.
     */
    private HashSet<String> m_selectedItemIds = new HashSet<String>();
    /**
     * Non-null only while the contextual action mode is active. Tap handling, row highlighting and
     * selection all branch on it.
     */
    private ActionMode m_actionMode;

    /**
     * Asks for confirmation and, on OK, deletes in the background. An empty set returns at once
     * with no dialog. Only choice 0, the OK button, acts; any other choice closes the dialog with
     * nothing changed.
     */
    private void deleteItems(final HashSet<String> a_ids) {
        if (a_ids.size() == 0) return;
        String dialogTitle;
        // One id uses the singular title; more than one fills the selection count into the plural
        // format string.
        if (a_ids.size() == 1) {
            dialogTitle = getResources().getString(R.string.delete_history_dialog_title_singular);
        } else {
            dialogTitle = String.format(getResources().getString(R.string.delete_history_dialog_title), m_selectedItemIds.size());
        }
        DialogTwoOptions dialog = new DialogTwoOptions(this, dialogTitle, getResources().getString(R.string.ok),
                getResources().getString(R.string.dialogCancel));
        dialog.setDialogListener(new DialogBase.CustomDialogListener() {

            @Override
            public void itemClicked(int position_clicked) {
                switch (position_clicked) {
                case 0:
                    // The set is captured before finish(), because ending the action mode runs
                    // onDestroyActionMode, which points m_selectedItemIds at a new, empty set. The
                    // background task keeps this reference, and the count of listed items, read
                    // here before a pause or reload drops or replaces the adapter.
                    final HashSet<String> idsToRemove = m_selectedItemIds;
                    final int listedCount = m_adapter.getCount();
                    MManager.incrementCount("ClickCountHistoryBulkDelete");
                    MManager.setValueForCount("CountHistoryItemsBulkDeleted", idsToRemove.size());
                    m_actionMode.finish();
                    AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... a_params) {
                            try {
                                // When the selection covers every listed item, the whole history
                                // is cleared in one call instead of removing ids one by one. For
                                // example, 12 selected of 12 listed clears all, while 11 of 12
                                // removes just those 11.
                                if (idsToRemove.size() == listedCount) {
                                    ProductHistory.clearHistory();
                                } else {
                                    ProductHistory.removeHistoryItems(idsToRemove);
                                }
                                return true;
                            } catch (Exception e) {
                                FlowLog.e(TAG, "Cannot delete history items", e);
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            if (success) {
                                Toast.makeText(HistoryActivity.this, R.string.delete_history_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(HistoryActivity.this, R.string.delete_history_failed, Toast.LENGTH_SHORT).show();
                            }
                            // Runs on the UI thread after the background work, so the list is
                            // rebuilt from what the store now holds.
                            reloadFromHistoryDb();
                        }
                    };
                    deleteTask.execute();
                    break;
                default:
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts an asynchronous load whose results come back through itemsLoaded. Each call builds a
     * new loader.
     */
    private void reloadFromHistoryDb() {
        HistoryItemLoader loader = new HistoryItemLoader();
        loader.loadItems(-1, this);
    }

    /**
     * Toggles the item's id in the selection. Removing the last id ends the action mode instead,
     * which resets the selection and reloads, so the title and background are not updated in that
     * case.
     */
    private void actionModeSelectItem(ProductHistory<?> a_item, View a_view) {
        if (m_selectedItemIds.contains(a_item.getId())) {
            m_selectedItemIds.remove(a_item.getId());
            if (m_selectedItemIds.size() == 0) {
                m_actionMode.finish();
                return;
            }
        } else {
            m_selectedItemIds.add(a_item.getId());
        }
        updateContextMenuTitle();
        setItemBackground(a_item, a_view);
    }

    /**
     * Title is the count followed by the localized word; for example, three selected ids give "3 "
     * plus that string.
     */
    private void updateContextMenuTitle() {
        m_actionMode.setTitle(m_selectedItemIds.size() + " "
                + getResources().getString(R.string.selected));
    }

    /**
     * Rows are recycled, so the background is set on both branches. A row is highlighted only
     * while action mode is on and its id is selected; colour 0 clears the highlight to
     * transparent.
     */
    private void setItemBackground(ProductHistory<?> a_item, View a_view) {
        if (m_actionMode != null && m_selectedItemIds.contains(a_item.getId())) {
            a_view.findViewById(R.id.history_row_content).setBackgroundColor(
                    getResources().getColor(R.color.flow_selector));
        } else {
            a_view.findViewById(R.id.history_row_content).setBackgroundColor(0);
        }
    }

    /**
     * Only sets the layout and wires the long-press listener. The list contents arrive later,
     * through the reload started in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ListView list = (ListView) findViewById(R.id.productHistoryList);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a_adapter, View a_view,
                    int a_position, long a_id) {
                boolean handled = false;
                ProductHistory<?> historyItem = (ProductHistory<?>) a_adapter
                        .getItemAtPosition(a_position);
                // A long press starts the mode only when none is active and the position holds an
                // item; during the mode it returns false and short taps do the toggling.
                // m_actionMode must be set before actionModeSelectItem, which calls setTitle on
                // it.
                if (historyItem != null && m_actionMode == null) {
                    FlowLog.i(TAG, "Start action mode");
                    m_actionMode = startSupportActionMode(new HistoryActionModeCallback());
                    actionModeSelectItem(historyItem, a_view);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Reloads every time the screen comes back, which also rebuilds the adapter and lists that
     * onPause dropped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadFromHistoryDb();
    }

    /**
     * Releases the adapter's group list and activity reference and detaches it from the list view.
     * The selection set and action mode are left as they are.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (m_adapter != null) {
            m_adapter.all = null;
            m_adapter.rootActivity = null;
            m_adapter = null;
        }
        if (m_listViewHistory != null) {
            m_listViewHistory.setAdapter(null);
        }

        m_productList = null;
        m_productGroups = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the sort item is handled here; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.action_sort:
            popupSort();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called by the loader. The progress bar is hidden in every case. An empty list still goes
     * through sortAndDisplayList, which shows the no-items view, while a null result sends the
     * user to FlowActivity with CLEAR_TOP.
     */
    @Override
    public void itemsLoaded(List<ProductHistory<?>> historyItems) {
        findViewById(R.id.flow_progress_bar).setVisibility(View.GONE);
        m_productList = historyItems;
        if (m_productList != null) {
            sortAndDisplayList(m_sortType);
        } else {
            Intent intent = new Intent(this, FlowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Offers the four sorts in SortType order. The clicked row index is used directly as the enum
     * ordinal, so row 2 selects CATEGORY after its metric is counted.
     */
    private void popupSort() {
        String[] product_dialog_items = new String[4];
        product_dialog_items[0] = getString(R.string.history_sort_date);
        product_dialog_items[1] = getString(R.string.history_sort_source);
        product_dialog_items[2] = getString(R.string.history_sort_category);
        product_dialog_items[3] = getString(R.string.history_sort_alphabetically);

        DialogList dialog = new DialogList(this, getString(R.string.history_sort),
                product_dialog_items);
        dialog.setDialogListener(new DialogBase.CustomDialogListener() {

            @Override
            public void itemClicked(int position_clicked) {
                switch (position_clicked) {
                case 0:
                    MManager.incrementCount("CountHistorySortDate");
                    break;
                case 1:
                    MManager.incrementCount("CountHistorySortSearchType");
                    break;
                case 2:
                    MManager.incrementCount("CountHistorySortCategory");
                    break;
                case 3:
                    MManager.incrementCount("CountHistorySortAZ");
                    break;

                }
                sortAndDisplayList(SortType.values()[position_clicked]);
            }

        });
        dialog.show();
    }

    protected void sortAndDisplayList(SortType a_sortType) {
        // The chosen sort is stored even when no list is loaded yet, so the next itemsLoaded
        // applies it.
        m_sortType = a_sortType == null ? SortType.DATE : a_sortType;
        if (m_productList == null) return;
        if (m_productList.isEmpty()) {
            findViewById(R.id.history_no_items).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.history_no_items).setVisibility(View.GONE);
        }
        // Each call rebuilds the groups and then a new adapter, because the adapter captures
        // m_productGroups when it is created.
        m_productGroups = getProductGroups();

        // Looked up again and given a freshly inflated pinned header on each call; onPause uses
        // this field to detach the adapter.
        m_listViewHistory = (AmazingListView) findViewById(R.id.productHistoryList);
        m_listViewHistory.setPinnedHeaderView(LayoutInflater.from(this).inflate(
                R.layout.flow_list_header, m_listViewHistory, false));
        // Read before the new adapter replaces the old one, so the scroll position survives a
        // re-sort or reload.
        final int position = m_listViewHistory.getFirstVisiblePosition();
        m_adapter = new SectionHistoryAdapter(this);
        m_listViewHistory.setAdapter(m_adapter);
        m_listViewHistory.setSelection(position);
    }

    /**
     * Dispatches on m_sortType, which sortAndDisplayList sets to a non-null value before calling
     * this.
     */
    protected List<Pair<String, List<ProductHistory<?>>>> getProductGroups() {

        if (m_sortType == SortType.DATE) {
            return getProductDateGroups();
        } else if (m_sortType == SortType.CATEGORY) {
            return getProductCategoryGroups();
        } else if (m_sortType == SortType.ALPHABETICAL) {
            return getProductTitleGroups();
        } else if (m_sortType == SortType.SEARCH_TYPE) {
            return getProductSearchTypeGroups();
        }
        return null;
    }

    /**
     * Newest first, then adjacent items with equal getMonthDayYear strings form one group. For
     * example, three items with one label followed by one item with another give two headers,
     * ending "(3 items)" and "(1 item)".
     */
    protected List<Pair<String, List<ProductHistory<?>>>> getProductDateGroups() {

        // Sort by scanDate, decreasing
        Collections.sort(m_productList, new Comparator<ProductHistory<?>>() {
            @Override
            public int compare(ProductHistory<?> lhs, ProductHistory<?> rhs) {
                // Returns 1 when rhs is newer, so newer items sort ahead. Comparing values instead
                // of subtracting them keeps the result from overflowing.
                return rhs.getTimestamp() > lhs.getTimestamp() ? 1 : rhs.getTimestamp() < lhs
                        .getTimestamp() ? -1 : 0;
            }
        });

        // Separate out into date
        List<Pair<String, List<ProductHistory<?>>>> data_list = new ArrayList<Pair<String,List<ProductHistory<?>>>>();
        // Run-length grouping: the outer loop opens a group with the item at i, and the inner loop
        // takes following items while their key equals the header. i ends on the first item of the
        // next group. Equal keys must sit next to each other, which the sort above arranges.
        int i = 0;
        while (i < m_productList.size()) {
            ProductHistory<?> historyItem = m_productList.get(i);
            String header = historyItem.getMonthDayYear();

            List<ProductHistory<?>> currentGroupList = new ArrayList<ProductHistory<?>>();
            currentGroupList.add(historyItem);
            ++i;
            while (i < m_productList.size()
                    && header.equals(m_productList.get(i).getMonthDayYear())) {
                ProductHistory<?> item = m_productList.get(i);
                currentGroupList.add(item);
                ++i;
            }

            data_list.add(new Pair<String, List<ProductHistory<?>>>(
                    getFullHeader(header, currentGroupList.size()), currentGroupList));
        }

        return data_list;
    }

    /**
     * Sorts by category with both sides upper-cased in the US locale. Grouping then uses exact
     * string equality, so only identical category strings share a header.
     */
    protected List<Pair<String, List<ProductHistory<?>>>> getProductCategoryGroups() {
        // Sort by item category A-Z
        Collections.sort(m_productList, new Comparator<ProductHistory<?>>() {
            @Override
            public int compare(ProductHistory<?> lhs, ProductHistory<?> rhs) {
                return lhs.getCategory().toUpperCase(Locale.US)
                        .compareTo(rhs.getCategory().toUpperCase(Locale.US));
            }
        });

        // Separate out into categories
        List<Pair<String, List<ProductHistory<?>>>> data_list = new ArrayList<Pair<String, List<ProductHistory<?>>>>();
        int i = 0;
        while (i < m_productList.size()) {
            ProductHistory<?> historyItem = m_productList.get(i);
            String header = historyItem.getCategory();

            List<ProductHistory<?>> currentGroupList = new ArrayList<ProductHistory<?>>();
            currentGroupList.add(historyItem);
            ++i;
            while (i < m_productList.size() && header.equals(m_productList.get(i).getCategory())) {
                ProductHistory<?> item = m_productList.get(i);
                currentGroupList.add(item);
                ++i;
            }

            data_list.add(new Pair<String, List<ProductHistory<?>>>(getFullHeader(header,
                    currentGroupList.size()), currentGroupList));
        }

        return data_list;
    }

    /**
     * Sorts by getSortingTitle with case-sensitive String.compareTo, then groups by its first
     * character.
     */
    protected List<Pair<String, List<ProductHistory<?>>>> getProductTitleGroups() {
        // Sort alphabetically
        Collections.sort(m_productList, new Comparator<ProductHistory<?>>() {
            @Override
            public int compare(ProductHistory<?> lhs, ProductHistory<?> rhs) {
                return lhs.getSortingTitle().compareTo(rhs.getSortingTitle());
            }
        });

        // Separate out into A, B, C, etc.
        List<Pair<String, List<ProductHistory<?>>>> data_list = new ArrayList<Pair<String, List<ProductHistory<?>>>>();
        int i = 0;
        while (i < m_productList.size()) {
            ProductHistory<?> historyItem = m_productList.get(i);
            // The header is only the first character; "Apple" and "Avocado" share "A", giving "A
            // (2 items)". A null or empty sorting title falls under an empty header.
            String header = (historyItem.getSortingTitle() != null && !historyItem.getSortingTitle()
                    .isEmpty()) ? historyItem.getSortingTitle().substring(0, 1) : "";
            List<ProductHistory<?>> currentGroupList = new ArrayList<ProductHistory<?>>();
            currentGroupList.add(historyItem);
            ++i;
            while (i < m_productList.size()) {
                historyItem = m_productList.get(i);
                String nextHeader = (historyItem.getSortingTitle() != null && !historyItem
                        .getSortingTitle().isEmpty()) ? historyItem.getSortingTitle().substring(0,
                        1) : "";
                if (header.equals(nextHeader)) {
                    currentGroupList.add(historyItem);
                    ++i;
                } else {
                    break;
                }
            }

            data_list.add(new Pair<String, List<ProductHistory<?>>>(getFullHeader(header,
                    currentGroupList.size()), currentGroupList));
        }

        return data_list;
    }

    /**
     * Orders by the scan type's display string, then newest first within each type. Groups use
     * that same string, so scan types with the same display string share one section.
     */
    protected List<Pair<String, List<ProductHistory<?>>>> getProductSearchTypeGroups() {
        // Sort by search type A-Z, then most recent first in each category
        Collections.sort(m_productList, new Comparator<ProductHistory<?>>() {
            /**
             * @return a negative integer if {@code lhs < rhs}, 0 if {@code lhs == rhs}, and a
             *         positive value if {@code lhs > rhs}
             */
            @Override
            public int compare(ProductHistory<?> lhs, ProductHistory<?> rhs) {
                int result = -1;
                int strCompLhsRhs = ScanType.getScanTypeString(lhs.getScanType()).compareTo(
                        ScanType.getScanTypeString(rhs.getScanType()));
                if (strCompLhsRhs < 0) {
                    result = -1;
                } else if (strCompLhsRhs > 0) {
                    result = 1;
                } else {
                    // Widened to long before subtracting so the difference cannot overflow. A
                    // positive difference means rhs is newer, and returning 1 puts lhs after it.
                    long timestampDiff = (long) rhs.getTimestamp() - (long) lhs.getTimestamp();
                    if (timestampDiff < 0L) {
                        result = -1;
                    } else if (timestampDiff > 0L) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
                return result;
            }
        });

        // Separate out into search types
        List<Pair<String, List<ProductHistory<?>>>> data_list = new ArrayList<Pair<String, List<ProductHistory<?>>>>();
        int i = 0;
        while (i < m_productList.size()) {
            ProductHistory<?> historyItem = m_productList.get(i);
            String header = ScanType.getScanTypeString(historyItem.getScanType());
            List<ProductHistory<?>> currentGroupList = new ArrayList<ProductHistory<?>>();
            currentGroupList.add(historyItem);
            ++i;
            while (i < m_productList.size()
                    && header.equals(ScanType.getScanTypeString(m_productList.get(i).getScanType()))) {
                ProductHistory<?> item = m_productList.get(i);
                currentGroupList.add(item);
                ++i;
            }

            data_list.add(new Pair<String, List<ProductHistory<?>>>(getFullHeader(header,
                    currentGroupList.size()), currentGroupList));
        }

        return data_list;
    }

    /**
     * Adds the count to the header, singular only for exactly one: "Books" with 1 gives "Books (1
     * item)", with 3 "Books (3 items)". Every group starts with one item, so size is never 0 here.
     */
    protected String getFullHeader(String header, int size) {
        return header + " (" + size + ((size > 1) ? " items" : " item") + ")";
    }

    /**
     * Presents the groups as one flat list. Position p maps to group i at offset p minus the total
     * size of the groups before i. Headers do not take positions of their own.
     */
    protected class SectionHistoryAdapter extends AmazingAdapter {
        /**
         * The initializer runs when the adapter is created and copies the outer reference at that
         * moment. Later assignments to m_productGroups do not reach this adapter.
         */
        List<Pair<String, List<ProductHistory<?>>>> all = m_productGroups;
        Activity rootActivity;

        public SectionHistoryAdapter(Activity rootActivity) {
            super();
            this.rootActivity = rootActivity;
        }

        public List<Pair<String, List<ProductHistory<?>>>> getAll() {
            return all;
        }

        /**
         * Sum of all group sizes, with no positions added for headers.
         */
        @Override
        public int getCount() {
            int res = 0;
            for (int i = 0; i < all.size(); i++) {
                res += all.get(i).second.size();
            }
            return res;
        }

        /**
         * Walks the groups keeping c as the flat index of each group's first item. With sizes 3
         * and 2, position 4 lands in group 1 at offset 4 - 3 = 1; a position past the end returns
         * null.
         */
        @Override
        public ProductHistory<?> getItem(int position) {
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (position >= c && position < c + all.get(i).second.size()) {
                    return all.get(i).second.get(position - c);
                }
                c += all.get(i).second.size();
            }
            return null;
        }

        /**
         * The flat position serves as the id, so an item's id changes when the list is re-sorted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * No paging: all items come from a single load.
         */
        @Override
        protected void onNextPageRequested(int page) {
        }

        /**
         * Shows the header text of this position's section when asked to, and hides the header
         * view otherwise.
         */
        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            if (displaySectionHeader) {
                view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
                lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
            } else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        /**
         * Reuses convertView when one is given. Only newly inflated rows get the click listener,
         * which reads the item from the view tag, so setTag here keeps recycled rows pointing at
         * their current item.
         */
        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;

            ProductHistory<?> historyItem = getItem(position);
            if (res == null) {
                LayoutInflater inflater = getLayoutInflater();
                res = inflater.inflate(R.layout.history_row, parent, false);
                res.setOnClickListener(new HistoryItemOnClickListener());
            }
            historyItem.setListPosition(position);
            res.setTag(historyItem);
            if (historyItem != null) {
                setItemBackground(historyItem, res);
                ImageView iv = ((ImageView) res.findViewById(R.id.history_image));
                historyItem.setViewImage(iv);

                TextView name = ((TextView) res.findViewById(R.id.history_title));
                name.setText(historyItem.getTitle());

                TextView subtitle = ((TextView) res.findViewById(R.id.history_short));
                subtitle.setText(historyItem.getCategory());

                // The icon container is cleared and hidden on every bind because rows are
                // recycled; only the branches below show it again.
                ViewGroup shelfIconsLayout = ((ViewGroup) res
                        .findViewById(R.id.history_icons_container));
                shelfIconsLayout.setVisibility(View.GONE);
                shelfIconsLayout.removeAllViews();

                ScanType scanType = historyItem.getScanType();

                // Contact scans get a single icon for the scan type.
                if (ScanType.isContactScan(scanType)) {
                    shelfIconsLayout.addView(getShelfIcon(scanType));
                    shelfIconsLayout.setVisibility(View.VISIBLE);
                } else if (ScanType.isContactEntitiesScan(scanType)) {
                    HistoryTextCanvas historyCanvas = (HistoryTextCanvas) historyItem;
                    shelfIconsLayout.setVisibility(View.VISIBLE);
                    List<TextType> textTypes = new ArrayList<TextType>();
                    for (FlowTextCanvasElement entity : historyCanvas.getEntityList()) {
                        TextType textType = TextType.findType(entity.entityType);
                        if (!textTypes.contains(textType)) {
                            textTypes.add(textType);
                            shelfIconsLayout.addView(getShelfIcon(textType));
                        }
                    }
                } else if (ScanType.isTextScan(scanType)) {
                    shelfIconsLayout.addView(getShelfIcon(scanType));
                    shelfIconsLayout.setVisibility(View.VISIBLE);

                    // Text scans show a plain white image instead of a thumbnail
                    iv.setImageBitmap(null);
                    iv.setBackgroundColor(getResources().getColor(R.color.flow_white));
                }
            }
            return res;
        }

        /**
         * Builds a weighted wrap-content icon with 3 dp margins on each side. A scan type that
         * matches no branch returns an image view with no image set.
         */
        private ImageView getShelfIcon(ScanType scanType) {
            ImageView imageView = new ImageView(rootActivity);

            android.view.ViewGroup.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) params).weight = 1.0f;
            ((LinearLayout.LayoutParams) params).setMargins(DimensionUtil.getPixelsFromDip(rootActivity, 3),
                    DimensionUtil.getPixelsFromDip(rootActivity, 3),
                    DimensionUtil.getPixelsFromDip(rootActivity, 3),
                    DimensionUtil.getPixelsFromDip(rootActivity, 3));

            imageView.setLayoutParams(params);

            if (ScanType.isContactScan(scanType)) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_business_card);
            } else if (scanType == ScanType.TEXT_PHONE) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_phone);
            } else if (scanType == ScanType.QR_CODE) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_qr_code);
            } else if (scanType == ScanType.TEXT_URL) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_url);
            }

            return imageView;
        }

        /**
         * Same layout as the scan-type overload. Only PHONE, URL and EMAIL text types get an
         * image.
         */
        private ImageView getShelfIcon(TextType textType) {
            ImageView imageView = new ImageView(rootActivity);

            android.view.ViewGroup.LayoutParams params;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) params).weight = 1.0f;
            ((LinearLayout.LayoutParams) params).setMargins(DimensionUtil.getPixelsFromDip(rootActivity, 3),
                    DimensionUtil.getPixelsFromDip(rootActivity, 3),
                    DimensionUtil.getPixelsFromDip(rootActivity, 3),
                    DimensionUtil.getPixelsFromDip(rootActivity, 3));

            imageView.setLayoutParams(params);

            if (textType == TextType.PHONE) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_phone);
            } else if (textType == TextType.URL) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_url);
            } else if (textType == TextType.EMAIL) {
                imageView.setImageResource(R.drawable.icn_shelf_type1_email);
            }

            return imageView;
        }

        /**
         * Sets the header to the text of the section at position. Alpha shifted left 24 bits is
         * ORed into the background and text colours, placing it in their top byte.
         */
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView) header;
            lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
            lSectionHeader.setBackgroundColor(alpha << 24
                    | (getResources().getColor(R.color.flow_list_header_bg)));
            lSectionHeader.setTextColor(alpha << 24 | (lSectionHeader.getCurrentTextColor()));
        }

        /**
         * Clamps section into 0..size-1, then returns the flat index of that section's first item.
         * Sizes 3 and 2 give 0 for section 0 and 3 for section 1; with no groups it returns 0.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section < 0)
                section = 0;
            if (section >= all.size())
                section = all.size() - 1;
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (section == i) {
                    return c;
                }
                c += all.get(i).second.size();
            }
            return 0;
        }

        /**
         * Inverse of getPositionForSection: returns the index of the group that holds position, or
         * -1 when position is past the end.
         */
        @Override
        public int getSectionForPosition(int position) {
            int c = 0;
            for (int i = 0; i < all.size(); i++) {
                if (position >= c && position < c + all.get(i).second.size()) {
                    return i;
                }
                c += all.get(i).second.size();
            }
            return -1;
        }

        /**
         * Header strings in group order, including the item counts added by getFullHeader.
         */
        @Override
        public String[] getSections() {
            String[] res = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                res[i] = all.get(i).first;
            }
            return res;
        }
    }

    /**
     * Outside action mode, a tap lets the item handle itself; inside it, the tap toggles the
     * item's selection. Views without a tag are ignored.
     */
    private class HistoryItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View a_view) {
            ProductHistory<?> historyItem = (ProductHistory<?>) a_view.getTag();
            if (historyItem != null) {
                if (m_actionMode == null) {
                    historyItem.handleOnClick(HistoryActivity.this);
                } else {
                    actionModeSelectItem(historyItem, a_view);
                }
            }
        }
    }

    /**
     * Drives the contextual bar opened by a long press. Ending it reloads the list and resets the
     * selection.
     */
    private class HistoryActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.history_context_menu, menu);
            // Stored here too, so m_actionMode is set as soon as the mode is created and the title
            // can be set from it.
            m_actionMode = mode;
            updateContextMenuTitle();
            return true;

        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing is changed when the mode is shown again, so false is returned.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
            // The dialog's OK handler later takes m_selectedItemIds as it is at that moment, not
            // the set passed in here.
            case R.id.action_delete:
                deleteItems(m_selectedItemIds);
                break;
            case R.id.action_select_all:
                // Adds the id of every listed item, and the set absorbs duplicates.
                // notifyDataSetChanged then rebinds rows so setItemBackground highlights them, and
                // the title shows the new count.
                for (int i = 0; i < m_adapter.getCount(); i++) {
                    m_selectedItemIds.add(m_adapter.getItem(i).getId());
                }
                m_adapter.notifyDataSetChanged();
                updateContextMenuTitle();
                break;
            default:
                FlowLog.i(TAG, "default action");
                handled = false;
                break;
            }
            return handled;

        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The reload rebinds rows after m_actionMode is null, so highlights disappear.
            reloadFromHistoryDb();
            m_actionMode = null;
            m_selectedItemIds = new HashSet<String>();
        }
    }
}
