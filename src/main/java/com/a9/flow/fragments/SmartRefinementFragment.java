/*
 * Shows a department picker as an always-expanded list and reports the picked department to the
 * host activity. The host must implement OnRefinementSelectedListener and calls
 * doRefinementsLookup; the asynchronous reply arrives in onCompleted or onError. onCompleted uses
 * the children of the "Departments" entry as groups. When that list is empty or not yet loaded,
 * fillView falls back to the "Department" refinement of the host's search response. Both paths put
 * an unnamed, id-less entry first that stands for all departments. A tap goes through
 * handleRefinementClick, which stores mCurrentSelection, redraws the checkmarks and passes a
 * PISASearchRefinementValue to the host, or null for all departments.
 */
package com.a9.flow.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.pisa.PISAManager;
import com.a9.pisa.search.PISASearchRefinement;
import com.a9.pisa.search.PISASearchRefinementValue;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.PISASmartRefinementsRequest;
import com.a9.pisa.search.PISASmartRefinementsResponse;
import com.a9.pisa.search.PISASmartRefinementsResponse.SmartRefinement;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * The smart refinements flow fragment.
 */
public class SmartRefinementFragment extends Fragment implements
        PISAResultSubscriber<PISASmartRefinementsResponse> {
    private static final String TAG = SmartRefinementFragment.class.getSimpleName();
    /**
     * Host activity, set in onAttach and cleared in onDetach; fillView and handleRefinementClick
     * call it without a null check, so they rely on the fragment being attached.
     */
    private OnRefinementSelectedListener mCallback;
    private static final String DEPARTMENTS = "Departments";
    public static final String SMART_REF_ID = "node";
    /**
     * Groups shown in the list, with the all-departments entry at index 0. It is null until a
     * lookup or the fallback fills it, which makes onCreateView take the fallback path.
     */
    private List<PISASmartRefinementsResponse.SmartRefinement> mDepartments = null;
    /**
     * Selection drawn with a checkmark; null means all departments.
     */
    private PISASearchRefinementValue mCurrentSelection = null;
    /**
     * Refinement id put on every selection: "node" for smart refinements, or the id of the search
     * response's "Department" refinement once the fallback list is shown.
     */
    private String mRefinementIdString = SMART_REF_ID;

    /**
     * Contract the host activity must meet: it receives the picked refinement and supplies the
     * search response that the fallback list is built from.
     */
    public interface OnRefinementSelectedListener {
        public void onRefinementSelected(PISASearchRefinementValue selectedRefinement);

        public PISASearchResponse getSearchResponse();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast on attach: a host without the interface makes the fragment throw here,
            // with a message naming the activity, instead of failing later at the first callback.
            mCallback = (OnRefinementSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + OnRefinementSelectedListener.class.getSimpleName());
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so a detached fragment does not keep it.
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_smart_refinements,
                container, false);
        // mDepartments is null on a first creation, so this shows the search-response fallback or
        // the empty message; a recreated view shows the groups already loaded.
        fillView(view, mDepartments);
        return view;
    }

    /**
     * Starts the asynchronous request with this fragment as subscriber, so the answer comes back
     * through onCompleted or onError.
     */
    public void doRefinementsLookup(Context context, String searchTerms) {
        PISAManager pisaManager = PISAManager.getInstance(context);
        pisaManager.sendSmartRefinementsRequest(this,
                new PISASmartRefinementsRequest(searchTerms));
    }

    @Override
    public void onError(Exception e) {
        FlowLog.e(TAG, e.toString());
        // Only hides the spinner and list and shows the no-refinements message; groups loaded
        // earlier stay in mDepartments.
        showErrorMessage();
    }

    @Override
    public void onCompleted(PISASmartRefinementsResponse result) {
        // Stays null unless a "Departments" entry is found, which routes every failed case to the
        // onError call below.
        List<PISASmartRefinementsResponse.SmartRefinement> departments = null;
        if (result != null && result.getRefinements() != null) {
            List<PISASmartRefinementsResponse.SmartRefinement> refinements = result
                    .getRefinements();
            for (PISASmartRefinementsResponse.SmartRefinement r : refinements) {
                // Make sure we have the top level departments listing
                if (DEPARTMENTS.equalsIgnoreCase(r.getName())) {
                    // The first entry named "Departments", ignoring case, wins; its children
                    // become the groups. If none matches, this response has no departments, and
                    // an earlier list is not shown again.
                    departments = r.getChildren();
                    break;
                }
            }
        } else {
            onError(new Exception("No smart refinements."));
        }

        if (departments == null) {
            onError(new Exception("No departments found under smart refinements."));
        } else {
            mDepartments = departments;
            // Smart refinement selections are sent with the "node" id, replacing any id set
            // earlier by the fallback list.
            mRefinementIdString = SMART_REF_ID;
            SmartRefinement allDepts = new SmartRefinement();
            // The children list from the response is kept and changed in place: the
            // all-departments entry goes to index 0, so 3 departments become 4 groups.
            mDepartments.add(0, allDepts);
            // getView() is null when the reply arrives before the view exists or after it is gone;
            // fillView then does nothing, and a later onCreateView shows mDepartments.
            fillView(getView(), mDepartments);
        }
    }

    private void showErrorMessage() {
        View view = getView();
        if (view != null) {
            // Same three views that fillView toggles; nothing happens if the view does not exist.
            view.findViewById(R.id.flow_progress_bar).setVisibility(View.GONE);
            view.findViewById(R.id.no_refinements_message).setVisibility(View.VISIBLE);
            view.findViewById(R.id.refinements_listview).setVisibility(View.GONE);
        }
    }

    /**
     * Converts a PISASearchResponse into a list of PISASmartRefinementsResponse.SmartRefinement
     * objects to be displayed in the UI.
     *
     * @return true if refinements have been found, false otherwise.
     */
    public boolean showBackupRefinements(PISASearchResponse response, View view) {
        boolean refinementsFound = false;
        List<PISASearchRefinementValue> refinements = null;
        String refId = null;
        // A null response, or one without refinements, leaves mDepartments and the screen
        // untouched and reports false.
        if (response == null || response.getRefinement() == null || response.getRefinement().size() <= 0) {
            return false;
        }

        for (PISASearchRefinement r : response.getRefinement()) {
            // Matches "Department" exactly and case-sensitively, unlike the "Departments" match in
            // onCompleted; the first match wins.
            if ("Department".equals(r.getName())) {
                refinements = r.getValues();
                refId = r.getId();
                break;
            }
        }

        if (refinements != null && refinements.size() != 0) {
            // Capacity counts the all-departments entry added at index 0. Each value becomes a
            // childless group carrying its name and id, so this list only produces group clicks.
            mDepartments = new ArrayList<PISASmartRefinementsResponse.SmartRefinement>(
                    refinements.size() + 1);

            for (PISASearchRefinementValue value : refinements) {
                PISASmartRefinementsResponse.SmartRefinement sr = new SmartRefinement();
                sr.setName(value.getName());
                sr.setEntityId(value.getId());
                mDepartments.add(sr);
            }
            // Selections from this list carry the search response's own refinement id instead of
            // "node".
            mRefinementIdString = refId;
            SmartRefinement allDepts = new SmartRefinement();
            mDepartments.add(0, allDepts);
            // The list passed in has at least two entries, so fillView takes its list branch and
            // does not call back into this method.
            fillView(view, mDepartments);
            refinementsFound = true;
        }

        return refinementsFound;

    }

    /**
     * Fills out the view with the list of smart refinements in the departments[*] section of the responses.
     */
    private void fillView(View view, List<PISASmartRefinementsResponse.SmartRefinement> departments) {
        if (view != null) {
            view.findViewById(R.id.flow_progress_bar).setVisibility(View.GONE);

            if (departments != null && !departments.isEmpty()) {
                view.findViewById(R.id.no_refinements_message).setVisibility(View.GONE);
                view.findViewById(R.id.refinements_listview).setVisibility(View.VISIBLE);
                ExpandableListView listview = (ExpandableListView) view
                        .findViewById(R.id.refinements_listview);
                // The adapter holds this list itself, not a copy, so changes to its entries, like
                // the name set in getGroupView, show in the rows.
                final SmartRefinementsAdapter adapter = new SmartRefinementsAdapter(departments);
                listview.setAdapter(adapter);
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listview.expandGroup(i, false); // keep every group expanded
                }

                listview.setOnChildClickListener(new OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                            int childPosition, long id) {
                        // Child rows exist only under groups with children, so getChild returns a
                        // refinement here, not null.
                        SmartRefinement refinement = (SmartRefinement) adapter.getChild(
                                groupPosition, childPosition);

                        SmartRefinement parentRefinement = (SmartRefinement) adapter
                                .getGroup(groupPosition);
                        // The bar name joins group and child: a group "Books" with child "Fiction"
                        // gives "Books > Fiction".
                        handleRefinementClick(refinement, parentRefinement.getName() + " > "
                                + refinement.getName(),
                                (ViewGroup)v.findViewById(R.id.refinement_title_holder));
                        return true;
                    }
                });
                listview.setOnGroupClickListener(new OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                            int groupPosition, long id) {
                        // Group taps select the group itself, and returning true stops the list
                        // from collapsing it. The all-departments group has a null entity id, so
                        // tapping it clears the selection.
                        SmartRefinement refinement = (SmartRefinement) adapter
                                .getGroup(groupPosition);
                        handleRefinementClick(refinement, refinement.getName(),
                                (ViewGroup)v.findViewById(R.id.refinement_title_holder));
                        return true;
                    }

                });
            } else {
                FlowLog.w(TAG, "No smart refinement results");
                // Reached on first creation and when no groups came back. The host's search
                // response supplies the list instead, and the empty message shows only if that
                // response has none.
                if (!showBackupRefinements(mCallback.getSearchResponse(), view)) {
                    view.findViewById(R.id.no_refinements_message).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.refinements_listview).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the current refinement selection to be displayed in the UI as such.
     * Note that this is the simplified {@link PISASearchRefinementValue} instead of a
     * {@link PISASmartRefinementsResponse.SmartRefinement}.
     */
    public void setCurrentSelection(PISASearchRefinementValue refinement) {
        // Only stores the value; rows show it the next time they are drawn, for example after
        // handleRefinementClick invalidates the list.
        mCurrentSelection = refinement;
    }

    private void handleRefinementClick(SmartRefinement refinement, String refinementBarName,
            ViewGroup view) {
        // Stays null for the all-departments entry, and null is what the host then receives.
        PISASearchRefinementValue pisaRef = null;
        // All departments has a null entityId, so if we have an entityId, add it
        // as a refinement
        if (refinement.getEntityId() != null) {
            pisaRef = new PISASearchRefinementValue();
            pisaRef.setName(refinementBarName);
            pisaRef.setRefinementId(mRefinementIdString);
            pisaRef.setId(refinement.getEntityId());
            try {
                // The redirect id must parse and be non-zero: "0" keeps the entity id, "123"
                // replaces it, and "abc" throws and is caught below.
                if (refinement.getRedirectNodeId() != null
                        && Integer.valueOf(refinement.getRedirectNodeId()) != 0) {
                    // Use the redirected node ID if we have it
                    pisaRef.setId(refinement.getRedirectNodeId());
                }
            } catch (NumberFormatException nfe) {
                // non-numeric redirect id, keep the entity id
            }
        }
        // Set before the rebind so the redrawn rows check the new selection; the host is told
        // last.
        mCurrentSelection = pisaRef;
        ExpandableListView listview = (ExpandableListView) getView().findViewById(R.id.refinements_listview);
        // Rebind the rows so the checkmarks follow the new selection.
        listview.invalidateViews();
        mCallback.onRefinementSelected(pisaRef);
    }

    /**
     * Adapter for displaying a list of refinements from
     * PISASmartRefinementsResponse.
     */
    private class SmartRefinementsAdapter extends BaseExpandableListAdapter {
        /**
         * The list given to the constructor; index 0 is the all-departments entry in both callers.
         */
        private List<PISASmartRefinementsResponse.SmartRefinement> mRefinements = null;

        SmartRefinementsAdapter(List<PISASmartRefinementsResponse.SmartRefinement> refinements) {
            mRefinements = refinements;
        }

        @Override
        public int getGroupCount() {
            return mRefinements.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose children are null counts as having none, so it shows no child rows.
            return mRefinements.get(groupPosition).getChildren() == null ? 0 : mRefinements.get(
                    groupPosition).getChildren().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mRefinements.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mRefinements.get(groupPosition).getChildren() == null ? null : mRefinements.get(
                    groupPosition).getChildren().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0 and hasStableIds is false, so the list relies on positions, not ids.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Used for both group and child rows, whose layouts share the refinement_title and
         * refinement_checkmark ids.
         */
        private void fillRow(View row, SmartRefinement refinement) {
            TextView tv = (TextView) row.findViewById(R.id.refinement_title);
            tv.setText(refinement.getName());

            String entityId = refinement.getEntityId();
            // A null selection is "All departments". A row is checked when its entity id, or the
            // redirect node id that handleRefinementClick selects instead, equals the selection's
            // id, or when both are null ("All departments").
            String selectedId = mCurrentSelection == null ? null : mCurrentSelection.getId();
            if(entityId != null && (entityId.equals(selectedId)
                    || (selectedId != null && selectedId.equals(refinement.getRedirectNodeId())))) {
                row.findViewById(R.id.refinement_checkmark).setVisibility(View.VISIBLE);
            } else if(entityId == null && selectedId == null){
                row.findViewById(R.id.refinement_checkmark).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(R.id.refinement_checkmark).setVisibility(View.GONE);
            }
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.refinement_list_item, parent, false);
            }

            SmartRefinement refinement = (SmartRefinement) getGroup(groupPosition);
            // With no selection, drawing the all-departments group replaces null with an empty
            // value, and fillRow then compares rows against that value's id.
            if(mCurrentSelection == null && refinement.getEntityId() == null){
                mCurrentSelection = new PISASearchRefinementValue();
                // Default nulled value for "All departments"
            }

            // The all-departments entry has no name and gets one built from the all_prefix and
            // departments strings the first time it is drawn. The name stays on the shared object,
            // so handleRefinementClick later uses it as the bar name.
            if (refinement.getName() == null) {
                refinement.setName(getString(R.string.all_prefix) + " " + getString(R.string.departments));
            }

            fillRow(row, refinement);
            return row;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Child rows use their own layout but are filled by the same fillRow.
                row = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.refinement_child_list_item, parent, false);
            }
            SmartRefinement refinement = (SmartRefinement) getChild(groupPosition, childPosition);
            fillRow(row, refinement);
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child click listener set in fillView to fire.
            return true;
        }

    }
}
