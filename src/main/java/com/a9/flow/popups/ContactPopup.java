package com.a9.flow.popups;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.a9.flow.R;
import com.a9.flow.activities.ContactDetailsActivity;
import com.a9.flow.history.HistoryContact;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;

/**
 * Contact popup with separate portrait and landscape field groups. Rotation swaps the groups,
 * resizes the content and shifts the margins so the popup keeps its center on the viewfinder.
 */
public class ContactPopup extends Popup {
	static private String TAG = ContactPopup.class.getSimpleName();

	protected FlowTextCanvasInfo.ContactInfo m_contactInfo;
	protected int m_degreesClockwiseToAlign;
	protected byte [] m_thumbnail;
	protected String m_actionableString;
	protected String m_title;
	protected FlowResultHandler m_textResultHandler;
	protected boolean m_isPortrait = true;
	/**
	 * Starts at -1 so the first rotatePopup call never hits the early return. It also matches none
	 * of the transition pairs, so the layout is taken from the new orientation alone.
	 */
	protected int m_lastDegrees = -1;


	/***
	 * Shared constructor
	 * @param a_manager - Reference to the popup manager
	 * @param a_centroid - Popup location on the viewfinder
	 * @param a_id - Popup id used for popup recycling
	 * @param a_uId - UID retrieved from FSE. Used to uniquely identify a product/barcode/text/www URL/etc.
	 * @param a_contact - Contact info shown in the popup
	 * @param a_addToHistory - Whether the contact is saved to history
	 * @param a_isFloating - Whether this is a floating popup
	 */
	private ContactPopup(final PopupManager a_manager, final PointF a_centroid, int a_id, String a_uId, FlowTextCanvasInfo.ContactInfo a_contact, boolean a_addToHistory, boolean a_isFloating) {
		super(a_manager, a_centroid, a_id, a_uId);
		m_contactInfo = a_contact;
		m_addToHistory = a_addToHistory;
		m_isFloatingPopup = a_isFloating;
		// When saving to history, the content stays hidden behind the progress bar. It is shown
		// only once saveToDatabase has found a thumbnail.
		if ( m_addToHistory ) {
			getViewCache().progressBar.setVisibility(View.VISIBLE);
			getViewCache().popupContent.setVisibility(View.GONE);
		} else {
			getViewCache().popupContent.setVisibility(View.VISIBLE);
			getViewCache().progressBar.setVisibility(View.GONE);
		}
	}
	/***
	 * Constructor for text canvas initialization when tapping on a floating popup
	 * @param a_manager - Reference to the popup manager
	 * @param a_centroid - Popup location on the viewfinder
	 * @param a_id - Popup id used for popup recycling
	 * @param a_uId - UID retrieved from FSE. Used to uniquely identify a product/barcode/text/www URL/etc.
	 * @param a_degreesClockwiseToAlign - Degrees to use in rotating source image for saving to history
	 * */
	public ContactPopup(final PopupManager a_manager, final PointF a_centroid, int a_id, String a_uId, FlowTextCanvasInfo.ContactInfo a_contact, boolean a_addToHistory, boolean a_isFloating, int a_degreesClockwiseToAlign) {
		this(a_manager, a_centroid, a_id, a_uId, a_contact, a_addToHistory, a_isFloating);
		m_degreesClockwiseToAlign = a_degreesClockwiseToAlign;
		// Registered as active only after the rotation degrees are assigned.
		m_manager.setActive(this);
	}
	/***
	 * Constructor for viewing text canvas details activity
	 * @param a_manager - Reference to the popup manager
	 * @param a_centroid - Popup location on the viewfinder
	 * @param a_id - Popup id used for popup recycling
	 * @param a_uId - UID retrieved from FSE. Used to uniquely identify a product/barcode/text/www URL/etc.
	 * @param a_image - Image previously saved to the DB
	 * @param a_actionableText - The string to use in any subsequent actions on this popup
	 * @param a_title - The title used to represent this popup on the shelf
	 * */
	public ContactPopup(final PopupManager a_manager, final PointF a_centroid, int a_id, String a_uId, FlowTextCanvasInfo.ContactInfo a_contact, boolean a_addToHistory, boolean a_isFloating, byte [] a_image, String a_actionableText, String a_title) {
		this(a_manager, a_centroid, a_id, a_uId, a_contact, a_addToHistory, a_isFloating);
		m_thumbnail = a_image;
		m_actionableString = a_actionableText;
		m_title = a_title;
		m_manager.setActive(this);
	}

	@Override
	public void expand() {
		//not implemented;
	}

	@Override
	public void collapse() {
		//not implemented;
	}

	@SuppressLint("NewApi")
	@Override
	public void rotatePopup(int a_degrees) {
		// Same angle as last time: nothing to resize or refill.
		if (m_lastDegrees == a_degrees) {
			return;
		}

		//determine the orientation of our current view
		boolean isCurrentlyPortrait = a_degrees == 90 || a_degrees == 270 ? false : true;

		// Verification is shown only while the popup is unlocked and still tracked.
		boolean shouldShowVerification = !m_isLocked && !m_hasLostTrack;

		ViewCache viewCache = getViewCache();
		ViewGroup.LayoutParams viewContentLayout = viewCache.popupContent.getLayoutParams();
		Resources res = m_manager.getActivity().getResources();
		int landHeight = (int) res.getDimension(R.dimen.contact_popup_height_landscape);
		int landWidth = (int) res.getDimension(R.dimen.contact_popup_width_landscape);
		int portHeight = (int) res.getDimension(R.dimen.contact_popup_height_portrait);
		int portWidth = (int) res.getDimension(R.dimen.contact_popup_width_portrait);
		View popupView = getView();
		if (viewContentLayout != null && popupView != null) {
			FrameLayout.LayoutParams viewLayout = (FrameLayout.LayoutParams) popupView.getLayoutParams();
			if (viewLayout != null) {

				//pull out the margins in order to "fix" up the views after the rotation
				int marginLeft = viewLayout.leftMargin;
				int marginTop = viewLayout.topMargin;

				// A turn between a portrait angle (0 or 180) and a landscape one (90 or 270) resizes
				// the content and shifts the margins.
				if ((a_degrees == 90 || a_degrees == 270) && (m_lastDegrees == 0 || m_lastDegrees == 180)) {
					//go from portrait to landscape
					viewCache.fieldsPortrait.setVisibility(View.GONE);
					viewCache.fieldsLandscape.setVisibility(View.VISIBLE);
					ItemUtil.ContactInfoLayout.fillView(m_manager.getActivity(), viewCache.fieldsLandscape, m_contactInfo, shouldShowVerification);


					viewContentLayout.height = landHeight;
					viewContentLayout.width = landWidth;
					viewCache.popupContent.setLayoutParams(viewContentLayout);

					//now deal with the margins to fix or "move the popup"
					//store the change to the margins post-rotation for landscape from portrait
					int newWidthMargin = (portWidth - landWidth) / 2;
					int newHeightMargin = (portHeight - landHeight) / 2;

					//use the added margins changes to correctly set the margins
					marginLeft = marginLeft + newWidthMargin;
					marginTop = marginTop + newHeightMargin;

					viewLayout.leftMargin = marginLeft;
					viewLayout.topMargin = marginTop;

					// Margins are measured from the top-left corner, so gravity must be LEFT|TOP
					// for the shift to place the view.
					viewLayout.gravity = Gravity.LEFT | Gravity.TOP;
					popupView.setLayoutParams(viewLayout);
					popupView.setRotation(a_degrees);
				} else if ((a_degrees == 0 || a_degrees == 180) && (m_lastDegrees == 90 || m_lastDegrees == 270)) {
					//go from landscape to portrait
					viewCache.fieldsPortrait.setVisibility(View.VISIBLE);
					viewCache.fieldsLandscape.setVisibility(View.GONE);
					ItemUtil.ContactInfoLayout.fillView(m_manager.getActivity(), viewCache.fieldsPortrait, m_contactInfo, shouldShowVerification);


					viewContentLayout.height = portHeight;
					viewContentLayout.width = portWidth;
					viewCache.popupContent.setLayoutParams(viewContentLayout);

					//now deal with the margins to fix or "move the popup"
					//store the change to the margins post-rotation for portrait from landscape
					int newWidthMargin = (landWidth - portWidth) / 2;
					int newHeightMargin = (landHeight - portHeight) / 2;

					//use the added margins changes to correctly set the margins
					marginLeft = marginLeft + newWidthMargin;
					marginTop = marginTop + newHeightMargin;

					viewLayout.leftMargin = marginLeft;
					viewLayout.topMargin = marginTop;

					viewLayout.gravity = Gravity.LEFT | Gravity.TOP;
					popupView.setLayoutParams(viewLayout);
					popupView.setRotation(a_degrees);
				} else {
					//is current rotation the inverse of last rotation
					if ((a_degrees == 270 && m_lastDegrees == 90) || (a_degrees == 90 && m_lastDegrees == 270)) {
						popupView.setRotation(a_degrees);
					} else {
						// Covers the first call and turns between 0 and 180: size is set from the new
						// orientation, margins are left as they are.
						if(isCurrentlyPortrait) {

							viewCache.fieldsPortrait.setVisibility(View.VISIBLE);
							viewCache.fieldsLandscape.setVisibility(View.GONE);
							ItemUtil.ContactInfoLayout.fillView(m_manager.getActivity(), viewCache.fieldsPortrait, m_contactInfo, shouldShowVerification);

							viewContentLayout.height = portHeight;
							viewContentLayout.width = portWidth;
							viewCache.popupContent.setLayoutParams(viewContentLayout);
						} else {

							viewCache.fieldsPortrait.setVisibility(View.GONE);
							viewCache.fieldsLandscape.setVisibility(View.VISIBLE);
							ItemUtil.ContactInfoLayout.fillView(m_manager.getActivity(), viewCache.fieldsLandscape, m_contactInfo, shouldShowVerification);

							viewContentLayout.height = landHeight;
							viewContentLayout.width = landWidth;
							viewCache.popupContent.setLayoutParams(viewContentLayout);
						}
						popupView.setRotation(a_degrees);
					}
				}
				// Stored only when both layout params exist. Otherwise the next call with the same
				// angle is not skipped and is tried again.
				m_lastDegrees = a_degrees;
				m_isPortrait = isCurrentlyPortrait;
			}
		}
	}

	/**
	 * View lookups done once per root view and kept in its tag.
	 */
	protected class ViewCache {

		View view;
		View popupContent;
		View contentHolder;
		View filler;
		View addToContact;
		View progressBar;
		View scrollview;
		ViewGroup fieldsPortrait;
		ViewGroup fieldsLandscape;

		ViewCache(View a_rootView) {
			view = a_rootView;
			popupContent = view.findViewById(R.id.popup_content);
			contentHolder = view.findViewById(R.id.popup_contact_content);
			filler = view.findViewById(R.id.popup_top_filler);
			addToContact = view.findViewById(R.id.btn_add_to_contacts);
			progressBar = view.findViewById(R.id.flow_progress_bar);
			scrollview = view.findViewById(R.id.contact_info_scrollview);
			fieldsPortrait = (ViewGroup) view.findViewById(R.id.contact_scrollview_content_portrait);
			fieldsLandscape = (ViewGroup) view.findViewById(R.id.contact_scrollview_content_landscape);
		}

	}

	/**
	 * Built lazily and stored as the view's tag. Any other object in the tag would fail the cast.
	 */
	protected ViewCache getViewCache() {

		View view = getView();

		ViewCache viewCache = (ViewCache) view.getTag();
		if (viewCache==null) {

			viewCache = new ViewCache(view);
			view.setTag(viewCache);
		}
		return viewCache;
	}

	@Override
	protected View getViewCacheView() {
		return getViewCache().view;
	}

	@Override
	protected void addToHistory() {
		FlowLog.d(TAG, "Saving contact to history");
		saveToDatabase();
	}

	@Override
	public void setHasLostTrack(boolean a_hasLostTrack) {
		super.setHasLostTrack(a_hasLostTrack);
		updateView();
		// Saves on every track update while history saving is on and the popup has been tracked,
		// not only the first time.
		if(m_addToHistory && m_hasBeenTracked) {
			saveToDatabase();
		}
	}

	@Override
	protected void fillView() {
		ViewCache viewCache = getViewCache();
		ViewGroup.LayoutParams viewLayout = viewCache.view.getLayoutParams();
		if (viewLayout != null) {
			viewLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		ViewGroup.LayoutParams viewContentLayout = viewCache.popupContent.getLayoutParams();
		if (viewContentLayout != null) {
			// Refilling always starts from portrait sizes, so updateView below fills the portrait
			// group.
			m_isPortrait = true;
			viewContentLayout.height = (int)m_manager.getActivity().getResources().getDimension(R.dimen.contact_popup_height_portrait);
			// A locked popup uses the generic popup content width instead of the contact one.
			if(m_isLocked) {
				viewContentLayout.width = (int)m_manager.getActivity().getResources().getDimension(R.dimen.popup_content_width);
			} else {
				viewContentLayout.width = (int)m_manager.getActivity().getResources().getDimension(R.dimen.contact_popup_width_portrait);
			}
			viewCache.popupContent.setLayoutParams(viewContentLayout);
		}

		viewCache.scrollview.scrollTo(0,0);
		viewCache.filler.setVisibility(View.GONE);

		// A popup rebuilt from history reuses the saved actionable string and thumbnail. Otherwise
		// both the string and the handler are derived from the contact info.
		if (m_actionableString == null) {
			makeActionable(m_contactInfo);
		} else {
			m_textResultHandler = new FlowResultHandler(m_actionableString, m_thumbnail, m_manager.getActivity());
		}

		updateView();

		viewCache.addToContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_v) {
				// The button does nothing until a result handler exists.
				if (m_textResultHandler != null) {
					FlowLog.d(TAG, m_actionableString);
					// Floating popups report a track failure before the contact action runs.
					if(m_isFloatingPopup) {
						m_manager.handleTrackFail(m_id);
					}
					MManager.incrementCount("ClickCountAddToContacts");
					m_textResultHandler.handleButtonPress(0);
				}

			}
		});
		addOnClickListener();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.popup_contact;
	}

	@Override
	public boolean recreateOnOrientationChange() {
		return false;
	}

	/**
	 * Refills whichever field group matches m_isPortrait; nothing happens when there is no contact
	 * info.
	 */
	public void updateView() {
		if (m_contactInfo != null) {
			ViewCache viewCache = getViewCache();
			boolean shouldShowVerification = !m_isLocked && !m_hasLostTrack;
			if (m_isPortrait) {
				viewCache.fieldsPortrait.setVisibility(View.VISIBLE);
				viewCache.fieldsLandscape.setVisibility(View.GONE);
				ItemUtil.ContactInfoLayout.fillView(m_manager.getActivity(), viewCache.fieldsPortrait, m_contactInfo, shouldShowVerification);
			} else {
				viewCache.fieldsPortrait.setVisibility(View.GONE);
				viewCache.fieldsLandscape.setVisibility(View.VISIBLE);
				ItemUtil.ContactInfoLayout.fillView(m_manager.getActivity(), viewCache.fieldsLandscape, m_contactInfo, shouldShowVerification);
			}
		}
	}

	/**
	 * Replaces the contact and rebuilds its QR code format string. The new handler gets no
	 * thumbnail.
	 */
	public void makeActionable(FlowTextCanvasInfo.ContactInfo a_newInfo) {
		m_contactInfo = a_newInfo;
		m_actionableString = TextScanUtil.makeQRcodeFormat(m_contactInfo);
		m_textResultHandler = new FlowResultHandler(m_actionableString, m_manager.getActivity());
	}

	/**
	 * Runs the save off the UI thread; m_title and m_thumbnail are written there and read in
	 * onPostExecute. m_textResultHandler must already be set by fillView or makeActionable,
	 * because it is dereferenced below.
	 */
	private void saveToDatabase() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				m_title = ItemUtil.getQRReadableText(m_actionableString);
				String flattenString = HistoryContact.FlowContactInfoParser.marshalToString(m_contactInfo);
				// Thumbnail sources in order: the one already held, the engine image rotated by
				// m_degreesClockwiseToAlign, then an existing history entry with the same uid.
				if(m_thumbnail == null) {
					FlowLog.i(TAG, "Getting contact scan thumbnail");
					m_thumbnail = ItemUtil.getThumbnailFromFSE(m_uId, m_degreesClockwiseToAlign);
					if (m_thumbnail == null) {
						ProductHistory<?> item = ProductHistory.getHistoryItem(m_uId);
						if (item != null) {
							m_thumbnail = item.getThumbnail();
						}
					}
				}
				TextScanUtil.saveTextCanvasToDatabase(m_manager.getActivity(), m_uId, flattenString, m_actionableString, m_title, m_textResultHandler.getTypeString(), ScanType.TEXT_CANVAS_CONTACT_INFO, m_thumbnail);
				return null;
			}

			@Override
			protected void onPostExecute(Void voids) {
				// With no thumbnail the progress bar stays up. The shelf is reloaded either way.
				if (m_thumbnail != null) {
					getViewCache().progressBar.setVisibility(View.GONE);
					getViewCache().popupContent.setVisibility(View.VISIBLE);
				}
				m_manager.getActivity().getShelfManager().reloadShelf();
			}
		}.execute();
	}

	/******************************************************
	 *              CLICK UI LISTENERS
	 ******************************************************/

	private void addOnClickListener() {
		getViewCache().contentHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View a_v){
				// Floating popups report a track failure before the details screen opens.
				if (m_isFloatingPopup) {
					m_manager.handleTrackFail(m_id);
				}
				MManager.incrementCount("ClickCountContactInfoDetailsFromOverlay");
				Activity activity = m_manager.getActivity();
				Intent detailsIntent = new Intent(activity, ContactDetailsActivity.class);
				detailsIntent.putExtra("arg_contact_info", m_contactInfo);
				detailsIntent.putExtra("arg_database_id", m_uId);
				detailsIntent.putExtra("arg_image", m_thumbnail);
				detailsIntent.putExtra("arg_actionable_string", m_actionableString);
				detailsIntent.putExtra("arg_title", m_title);
				activity.startActivity(detailsIntent);
			}
		});
		// Taps on either field group are forwarded to the content holder, so they open the same
		// details screen.
		getViewCache().view.findViewById(R.id.contact_scrollview_content_portrait).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_v) {
				getViewCache().contentHolder.performClick();
			}
		});
		getViewCache().view.findViewById(R.id.contact_scrollview_content_landscape).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View a_v) {
				getViewCache().contentHolder.performClick();
			}
		});

	}
}
