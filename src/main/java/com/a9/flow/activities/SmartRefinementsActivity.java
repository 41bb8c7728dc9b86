/*
 * Shows the departments that smart refinements return for a search string and opens a refined
 * search for the one tapped. onCreate reads the search string and brand filter from the intent and
 * starts the load, and onCompleted builds an expandable list from the children of the
 * "Departments" group, with an all-departments entry placed first. A tap on a group or child puts
 * a checkmark on its row, stores that row in mCurrentSelection with the entity id as its tag, and
 * starts RefinementSearchActivity. When rows are bound again, the adapter compares each entry with
 * that tag to decide which rows show the checkmark.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.util.MenuUtil;
import com.a9.pisa.PISAManager;
import com.a9.pisa.search.PISASmartRefinementsRequest;
import com.a9.pisa.search.PISASmartRefinementsResponse;
import com.a9.pisa.search.PISASmartRefinementsResponse.SmartRefinement;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.List;

public class SmartRefinementsActivity extends FlowAsyncLoadActivity implements PISAResultSubscriber<PISASmartRefinementsResponse> {

	private static final String TAG = SmartRefinementsActivity.class.getSimpleName();

	public static final String INTENT_EXTRA_REFINEMENT_STRING = "intent_extra_refinement";
	public static final String INTENT_EXTRA_REFINEMENT_BRAND_FILTER = "intent_extra_brand_filter";

	/**
	 * Title holder of the row tapped last. It is null until the first tap, so at first no row is
	 * checked.
	 */
	private ViewGroup mCurrentSelection = null;

	/**
	 * Search string from the intent, used as the screen title, the request text and the search
	 * terms passed on.
	 */
	private String mBrandString = null;

	/**
	 * Optional brand filter, passed unchanged to the refined search and possibly null.
	 */
	private String mBrandFilter = null;
	
	// this string represents the name of a smart refinement group
	private static final String DEPARTMENTS = "Departments";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		mBrandString = extras.getString(SmartRefinementsActivity.INTENT_EXTRA_REFINEMENT_STRING);
		MenuUtil.goHomeIfExtraIsNull(this, mBrandString);

		setTitle(mBrandString);

		mBrandFilter = extras.getString(INTENT_EXTRA_REFINEMENT_BRAND_FILTER);

		startLoad();
	}

	@Override
	protected void startLoad() {
		super.startLoad();

		// The response arrives in onCompleted or onError, because this activity is passed as the
		// subscriber.
		PISAManager.getInstance(this).sendSmartRefinementsRequest(this, new PISASmartRefinementsRequest(mBrandString));
	}

	@Override
	public void onError(Exception e) {
		FlowLog.e(TAG, e.toString());
		handleError();
	}

	@Override
	public void onCompleted(PISASmartRefinementsResponse result) {
		stopProgress();

		// The layout is set only once a response arrives, so every findViewById below has to come
		// after this call.
		setContentView(R.layout.activity_smart_refinements);

		if ((result != null) && (result.getRefinements() != null)) {
			
			// Get all top-level refinements
			List<SmartRefinement> refinements = result.getRefinements();
			List<SmartRefinement> departments = null;
			
			// Look for the "Departments" top-level refinement group. If it's not there, we don't know what to show, so handle error.
			for (SmartRefinement r : refinements) {
				// Group names match without regard to case, and only the first matching group is
				// used.
				if (DEPARTMENTS.equalsIgnoreCase(r.getName())) {
					departments = r.getChildren();
					break;
				}
			}
			if (departments == null) {
				FlowLog.w(TAG, "No departments found under smart refinements.");
				handleError();
				return;
			}

			// Add the "All Departments" item at the beginning of this list
			SmartRefinement allDepts = new SmartRefinement();
			allDepts.setName(getString(R.string.all_prefix) + " " + getString(R.string.departments));
			// Inserting at index 0 moves every department down by one, so group position 0 is
			// always the all-departments entry. The list returned by getChildren is changed in
			// place.
			departments.add(0, allDepts);
			
			// Set up the list view
			ExpandableListView listview = (ExpandableListView) findViewById(R.id.refinements_listview);

			// Set the adapter
			final SmartRefinementsAdapter adapter = new SmartRefinementsAdapter(departments);
			listview.setAdapter(adapter);

			// Expand all groups
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				// Every group starts expanded, and false turns off the expand animation.
				listview.expandGroup(i, false);
			}

			// Set listeners for clicks
			listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					SmartRefinement refinement = (SmartRefinement) adapter.getChild(groupPosition, childPosition);
					SmartRefinement parentRefinement = (SmartRefinement) adapter.getGroup(groupPosition);
					// The name passed on joins the group and the child, for example "Books >
					// Fiction".
					handleRefinementClick(refinement, parentRefinement.getName() + " > " + refinement.getName(), (ViewGroup) v.findViewById(R.id.refinement_title_holder));
					return true;
				}
			});

			listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					SmartRefinement refinement = (SmartRefinement) adapter.getGroup(groupPosition);
					handleRefinementClick(refinement, refinement.getName(), (ViewGroup) v.findViewById(R.id.refinement_title_holder));
					// Returning true consumes the tap, so the list does not collapse or expand the
					// group and the groups stay as expanded above.
					return true;
				}
			});
		}
		else {
			FlowLog.e(TAG, "No smart refinement results");
			findViewById(R.id.no_refinements_message).setVisibility(View.VISIBLE);
		}
	}

	private void handleRefinementClick(SmartRefinement refinement, String refinementBarName, ViewGroup view) {
		// Clears the checkmark on the previously chosen row before marking the new one, so only
		// that row shows it.
		if (mCurrentSelection != null) {
			mCurrentSelection.findViewById(R.id.refinement_checkmark).setVisibility(View.GONE);
		}

		mCurrentSelection = view;
		mCurrentSelection.findViewById(R.id.refinement_checkmark).setVisibility(View.VISIBLE);
		mCurrentSelection.setTag(refinement.getEntityId());
		// The row cleared above may have been recycled for another entry meanwhile, so every row
		// is bound again and fillRow checks only the selected entry.
		((ExpandableListView) findViewById(R.id.refinements_listview)).invalidateViews();

		Intent intent = new Intent(this, RefinementSearchActivity.class);

		intent.putExtra("intent_extra_search_terms", mBrandString);
		intent.putExtra("intent_extra_brand_filter", mBrandFilter);
		// The entity id is the default target, and the redirect node id below replaces it when it
		// can be used.
		intent.putExtra("intent_extra_refinement_id", refinement.getEntityId());

		try {
			// Integer.valueOf throws on a non-numeric id, which is caught below, so the entity id
			// stays. For example, "0" keeps the entity id while "1234" replaces it.
			if ((refinement.getRedirectNodeId() != null) && (Integer.valueOf(refinement.getRedirectNodeId()) != 0)) {
				intent.putExtra("intent_extra_refinement_id", refinement.getRedirectNodeId());
			}
		}
		catch (NumberFormatException nfe) {
			// continue
		}

		intent.putExtra("intent_extra_refinement_name", refinementBarName);

		startActivity(intent);
	}

	private class SmartRefinementsAdapter extends BaseExpandableListAdapter {

		private List<SmartRefinement> mRefinements = null;

		SmartRefinementsAdapter(List<SmartRefinement> refinements) {
			mRefinements = refinements;
		}

		@Override
		public int getGroupCount() {
			return mRefinements.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Entries with null children report zero, so such a group shows no child rows.
			return (mRefinements.get(groupPosition).getChildren() == null) ? 0 : mRefinements.get(groupPosition).getChildren().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mRefinements.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (mRefinements.get(groupPosition).getChildren() == null) ? null : mRefinements.get(groupPosition).getChildren().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Every group and child id is 0 and hasStableIds is false, so the list cannot tell
			// rows apart by id.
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

		private void fillRow(View row, SmartRefinement refinement) {
			((TextView) row.findViewById(R.id.refinement_title)).setText(refinement.getName());
			String entityId = refinement.getEntityId();
			// The tag was set from getEntityId, so equals compares two entity id strings; a null tag
			// is the "All Departments" entry.
			if ((mCurrentSelection != null) && ((entityId != null) ? entityId.equals(mCurrentSelection.getTag()) : (mCurrentSelection.getTag() == null))) {
				row.findViewById(R.id.refinement_checkmark).setVisibility(View.VISIBLE);
			}
			else {
				row.findViewById(R.id.refinement_checkmark).setVisibility(View.GONE);
			}

		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// A recycled convertView is reused, and fillRow sets both the title and the
				// checkmark, so nothing from its earlier entry shows.
				row = LayoutInflater.from(SmartRefinementsActivity.this).inflate(R.layout.refinement_list_item, parent, false);
			}
			SmartRefinement refinement = (SmartRefinement) getGroup(groupPosition);
			fillRow(row, refinement);

			return row;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Child rows use their own layout, which still needs the refinement_title and
				// refinement_checkmark ids for fillRow and refinement_title_holder for the click
				// handler.
				row = LayoutInflater.from(SmartRefinementsActivity.this).inflate(R.layout.refinement_child_list_item, parent, false);
			}
			SmartRefinement refinement = (SmartRefinement) getChild(groupPosition, childPosition);
			fillRow(row, refinement);

			return row;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, or the child click listener is never called.
			return true;
		}

	}
}
