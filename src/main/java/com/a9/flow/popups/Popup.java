/*
 * Base for popups whose views a PopupManager allocates and places over the visible window, moving
 * them between floating, compact or expanded, and locked states. centerPopupTo records the
 * requested centre in m_actualPos, measures the view, clamps that centre into the window into
 * m_displayPos while setting the edge-touching flags, and writes the result as FrameLayout
 * margins. popUp marks the popup active, re-checks orientation and fills the view; popDown clears
 * the flag, resumes tracking for a locked popup, refreshes the shelf directly or through an
 * animated snapshot, and then frees the view. Subclasses supply the layout, view filling, history
 * entry, snapshot view and rotation policy, and the class also bumps usage counters in MManager.
 */
package com.a9.flow.popups;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a9.flow.R;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogTwoOptions;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;

/**
 * Abstract base class for popups
 */
public abstract class Popup {

	public static final String TAG = "Popup";
	public static final String NO_UID = "GENERATED_DEFAULT_ID";
	/**
	 * Any negative id passed to the constructor, this one included, is replaced by the negated
	 * layout resource id.
	 */
	public static final int NO_ID = -1;

	protected PopupManager m_manager;
	/**
	 * Where the popup is drawn: the requested centre after clamping into the visible window, so it
	 * can differ from m_actualPos.
	 */
	protected PointF m_displayPos;
	/**
	 * Requested centre, kept unclamped so expand, collapse and rotatePopup can re-centre from it
	 * after the view changes size.
	 */
	protected PointF m_actualPos;
	/**
	 * Allocated lazily by getView through the manager and handed back with freeView in popDown.
	 */
	protected View m_view;

	protected int m_id;
	protected String m_uId;

	/**
	 * Set by popUp and setActive, cleared by popDown; lock, unlock, hide and recreate do nothing
	 * while it is false.
	 */
	protected boolean m_isActive;
	protected boolean m_isLocked;
	/**
	 * Starts true and is cleared by lock, expand and lockAndExpand; collapse sets it again.
	 */
	protected boolean m_isCompact;
	/**
	 * Read by popDown to choose the shelf animation, and by subclasses before adding history.
	 */
	protected boolean m_hasBeenTracked = false;
	protected boolean m_hasLostTrack = false;
	protected boolean m_addToHistory = true;
	/**
	 * The four edge flags are rewritten by getXinBounds and getYinBounds on every centring.
	 */
	protected boolean m_isTouchingTopY = false;
	protected boolean m_isTouchingBotY = false;
	protected boolean m_isTouchingRightX = false;
	protected boolean m_isTouchingLeftX = false;
	protected boolean m_isFloatingPopup = false;

	/**
	 * Milliseconds, shared by the scale, translate and combined shelf animations.
	 */
	private static final int ANIMATION_DURATION = 500;

	protected abstract int getLayoutResourceId();

	protected abstract void fillView();

	protected abstract void addToHistory();

	public Popup(PopupManager a_manager) {
		this(a_manager, null, NO_ID, NO_UID);
	}

	public Popup(PopupManager a_manager, PointF a_centroid, int a_id, String a_uId) {
		m_manager = a_manager;

		// Example: layout resource id 0x7f030010 gives the default id -0x7f030010, which keeps the
		// default apart from the non-negative ids callers pass.
		m_id = (a_id < 0) ? getDefaultId() : a_id;
		m_uId = a_uId;

		// The centroid object itself is kept, so later centring writes into the caller's PointF.
		if (a_centroid != null) {
			m_actualPos = a_centroid;
		} else {
			// The point must exist before setActualPos, which writes into it instead of replacing
			// it.
			m_actualPos = new PointF();
			setActualPos(null);
		}

		// A separate point, so clamping the display position never moves the requested centre.
		m_displayPos = new PointF();
		m_displayPos.x = m_actualPos.x;
		m_displayPos.y = m_actualPos.y;
		m_isCompact = true;

		// Counted only for popups built around a recognised centroid, not for loading popups or
		// default-placed ones.
		if (a_centroid != null && !(this instanceof LoadingPopup) && m_manager.getActivity().isFlashOn()) {
			MManager.incrementCount("CountProductRecognizedWithFlash");
		}
	}

	protected int getDefaultId() {
		return getDefaultId(getLayoutResourceId());
	}

	protected static int getDefaultId(int resourceId) {
		return -resourceId;
	}

	protected View getView() {
		if (m_view == null) {
			m_view = m_manager.allocView(this);
		}

		return m_view;
	}

	/**
	 * In landscape the view is treated as turned a quarter turn, so its on-screen height is its
	 * unrotated width; getViewWidth swaps the same way. Both read laid-out sizes, which are 0
	 * before the first layout pass.
	 */
	protected int getViewHeight() {
		int height;

		switch (m_manager.getScreenMode()) {
			case PORTRAIT:
				height = getView().getHeight();
				break;
			case LANDSCAPE:
				height = getView().getWidth();
				break;
			default:
				height = getView().getHeight();
				break;
		}

		return height;
	}

	protected int getViewWidth() {
		int width;

		switch (m_manager.getScreenMode()) {
			case PORTRAIT:
				width = getView().getWidth();
				break;
			case LANDSCAPE:
				width = getView().getHeight();
				break;
			default:
				width = getView().getWidth();
				break;
		}

		return width;
	}

	public PointF getDisplayPos() {
		return m_displayPos;
	}

	public boolean isTouchingTopY() {
		return m_isTouchingTopY;
	}

	public void setIsTouchingTopY(boolean touchingTopY) {
		m_isTouchingTopY = touchingTopY;
	}

	public boolean isTouchingBotY() {
		return m_isTouchingBotY;
	}

	public void setIsTouchingBotY(boolean touchingBotY) {
		m_isTouchingBotY = touchingBotY;
	}

	public boolean isTouchingRightX() {
		return m_isTouchingRightX;
	}

	public void setIsTouchingRightX(boolean touchingRightX) {
		m_isTouchingRightX = touchingRightX;
	}

	public boolean isTouchingLeftX() {
		return m_isTouchingLeftX;
	}

	public void setIsTouchingLeftX(boolean touchingLeftX) {
		m_isTouchingLeftX = touchingLeftX;
	}

	public boolean isFloatingPopup() {
		return m_isFloatingPopup;
	}

	public void setIsFloatingPopup(boolean a_isFloating) {
		m_isFloatingPopup = a_isFloating;
	}

	/**
	 * Replaces the field with the caller's object, so later clamping writes into that object.
	 */
	public void setDisplayPos(PointF a_displayPos) {
		m_displayPos = a_displayPos;
	}

	public void setDisplayPos(float a_x, float a_y) {
		m_displayPos.x = a_x;
		m_displayPos.y = a_y;
	}

	public void setAddToHistory(boolean a_add_to_history) {
		m_addToHistory = a_add_to_history;
	}

	public void setHasLostTrack(boolean a_hasLostTrack) {
		m_hasLostTrack = a_hasLostTrack;
	}

	public boolean hasLostTrack() {
		return m_hasLostTrack;
	}

	public PointF getActualPos() {
		return m_actualPos;
	}

	/**
	 * Copies the coordinates into the existing point; null means the horizontal middle of the
	 * visible window at y 0, e.g. a bottom-right x of 1080 gives (540, 0).
	 */
	public void setActualPos(PointF a_center) {
		Point windowSize = m_manager.getActivity().getVisibleBotRight();

		if (a_center == null) {
			a_center = new PointF(windowSize.x / 2, 0);
		}

		m_actualPos.x = a_center.x;
		m_actualPos.y = a_center.y;
	}

	/**
	 * Rotates popup around its center.
	 * 
	 * @param degrees
	 *            Degrees to rotate by
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void rotatePopup(int degrees) {
		// Pivoting on the centre keeps the view's middle fixed while it turns; the re-centre then
		// clamps using the new on-screen extent.
		getView().setPivotX(getView().getWidth() / 2);
		getView().setPivotY(getView().getHeight() / 2);
		getView().setRotation(degrees);

		centerPopupTo(m_actualPos.x, m_actualPos.y);
	}

	/**
	 * Center popup to a specified position
	 * 
	 * @param a_center
	 *            Position to center the popup to
	 */
	public void centerPopupTo(PointF a_center) {
		centerPopupTo(a_center.x, a_center.y);
	}

	/**
	 * Center popup to a specified position
	 * 
	 * @param a_x
	 *            X pixel value of position to center popup to
	 * @param a_y
	 *            Y pixel value of position to center popup to
	 */
	public void centerPopupTo(float a_x, float a_y) {
		m_actualPos.x = a_x;
		m_actualPos.y = a_y;

		// Every mode other than portrait takes the rotated path.
		if (m_manager.getScreenMode() == PopupManager.PopupScreenMode.PORTRAIT) {
			centerPopupToNormally(a_x, a_y);
		} else {
			centerPopupToRotated(a_x, a_y);
		}
	}

	/**
	 * Center popup to a specified position (for portrait mode)
	 * 
	 * @param a_x
	 *            X pixel value of position to center popup to
	 * @param a_y
	 *            Y pixel value of position to center popup to
	 */
	public void centerPopupToNormally(float a_x, float a_y) {
		Point windowTopLeft = m_manager.getActivity().getVisibleTopLeft();
		Point windowBotRight = m_manager.getActivity().getVisibleBotRight();
		// The view is measured before its measured size is read, so the size is current even when
		// no layout pass has run yet.
		measureInWindow(windowBotRight.x - windowTopLeft.x);
		int halfWidth = getView().getMeasuredWidth() / 2;
		int halfHeight = getView().getMeasuredHeight() / 2;

		// The return values go unused: both helpers write m_displayPos and the touching flags
		// themselves.
		getXinBounds(a_x, halfWidth, windowTopLeft.x, windowBotRight.x);
		getYinBounds(a_y, halfHeight, windowTopLeft.y, windowBotRight.y);

		View view = getView();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		// Margins place the top-left corner half a size back from the clamped centre, e.g. centre
		// (300, 200) and a measured 200x100 view give margins 200 and 150.
		lp.leftMargin = (int) (m_displayPos.x - halfWidth);
		lp.topMargin = (int) (m_displayPos.y - halfHeight);
		lp.gravity = (Gravity.LEFT | Gravity.TOP);

		view.setLayoutParams(lp);
	}

	/**
	 * Center popup to a specified position (for landscape mode)
	 * 
	 * @param a_x
	 *            X pixel value of position to center popup to
	 * @param a_y
	 *            Y pixel value of position to center popup to
	 */
	public void centerPopupToRotated(float a_x, float a_y) {

		Point windowTopLeft = m_manager.getActivity().getVisibleTopLeft();
		Point windowBotRight = m_manager.getActivity().getVisibleBotRight();
		measureInWindow(windowBotRight.x - windowTopLeft.x);
		// For clamping, the on-screen horizontal half-extent is half the measured height, because
		// the view is shown turned a quarter turn.
		int halfWidth = getView().getMeasuredHeight() / 2;
		int halfHeight = getView().getMeasuredWidth() / 2;

		getXinBounds(a_x, halfWidth, windowTopLeft.x, windowBotRight.x);
		getYinBounds(a_y, halfHeight, windowTopLeft.y, windowBotRight.y);

		View view = getView();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		// Margins still use the unrotated box, centred on the display point; rotation about the
		// view's centre then keeps that point as the on-screen centre.
		lp.leftMargin = (int) (m_displayPos.x - halfHeight);
		lp.topMargin = (int) (m_displayPos.y - halfWidth);
		lp.gravity = (Gravity.LEFT | Gravity.TOP);

		view.setLayoutParams(lp);
	}

	/**
	 * Measures the view as its frame lays it out with no margins: before its first layout pass it
	 * has no size, and after one only the width that its margins left it.
	 */
	private void measureInWindow(int a_windowWidth) {
		ViewGroup.LayoutParams lp = getView().getLayoutParams();
		// With zero padding, a MATCH_PARENT width becomes exactly the window width, WRAP_CONTENT
		// at most that width, and a fixed width stays as it is; the height is left unbounded so
		// content decides it.
		getView().measure(ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(a_windowWidth, MeasureSpec.EXACTLY), 0, lp.width),
				ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
	}

	/**
	 * The right edge is checked before the left, so a popup wider than the window ends up against
	 * the left edge with both flags set; e.g. window 0..1080, half-width 600, x 500 goes to 480,
	 * then to 600.
	 */
	private float getXinBounds(float a_x, int a_halfWidth, int a_windowLeftX, int a_windowRightX) {
		if (a_halfWidth + a_x > a_windowRightX) {
			m_isTouchingRightX = true;
			a_x = a_windowRightX - a_halfWidth;
		} else {
			m_isTouchingRightX = false;
		}

		if (a_x < a_halfWidth + a_windowLeftX) {
			m_isTouchingLeftX = true;
			a_x = a_halfWidth + a_windowLeftX;
		} else {
			m_isTouchingLeftX = false;
		}

		m_displayPos.x = a_x;

		return a_x;
	}

	/**
	 * As in getXinBounds, the bottom is checked before the top, so the top edge wins when the
	 * popup is taller than the window.
	 */
	private float getYinBounds(float a_y, int a_halfHeight, int a_windowTopY, int a_windowBotY) {
		if (a_halfHeight + a_y > a_windowBotY) {
			m_isTouchingBotY = true;
			a_y = a_windowBotY - a_halfHeight;
		} else {
			m_isTouchingBotY = false;
		}

		if (a_y < a_halfHeight + a_windowTopY) {
			m_isTouchingTopY = true;
			a_y = a_halfHeight + a_windowTopY;
		} else {
			m_isTouchingTopY = false;
		}

		m_displayPos.y = a_y;

		return a_y;
	}

	/**
	 * Retrieve the size of the popup in pixels
	 * 
	 * @return Viewable dimensions of the popup
	 */
	public Point getSize() {
		int width = getViewWidth();
		int height = getViewHeight();

		return new Point(width, height);
	}

	public void hide(boolean fast) {
		if (isActive()) {
			m_manager.setInactive(this, fast);
		}
	}

	/**
	 * Recreate the element of the popup
	 */
	protected void recreate() {
		// After the manager re-adds the popup, lock re-applies the locked layout to the new view;
		// lock does nothing if the popup did not become active again.
		if (isActive()) {
			hide(true);
			m_manager.removeView(this);
			m_manager.setActive(this);

			if (m_isLocked) {
				lock();
			}
		}
	}

	/**
	 * Lock the popup to visible display
	 */
	public void lock() {
		// Compact and floating are cleared before fillView so the full content is built; centring
		// comes after showCloseButton, which replaces the layout params that center then edits.
		if (isActive()) {
			m_isLocked = true;
			m_isFloatingPopup = false;
			m_isCompact = false;
			fillView();
			showCloseButton();
			center();
			m_manager.lock(this);
		}
	}

	/**
	 * Lock the popup for audio to visible display
	 */
	public void lockForAudio() {
		// Unlike lock, the compact state and content are left as they are, and the view is added
		// to the parent before the manager locks it.
		if (isActive()) {
			m_isLocked = true;
			m_isFloatingPopup = false;
			showCloseButton();
			center();
			m_manager.addPopupToParentView(this);
			m_manager.lock(this);
		}
	}

	/**
	 * Makes the close button dismiss without the fast path, and gives the view a fixed popup width
	 * with wrapped height, which drops earlier margins and gravity.
	 */
	private void showCloseButton() {
		View closeButton = getView().findViewById(R.id.popup_close);
		if (closeButton != null) {
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide(false);
				}
			});
			getView().setLayoutParams(
					new FrameLayout.LayoutParams((int) getView().getResources().getDimension(R.dimen.popup_width),
							FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {
			FlowLog.e(TAG, "Shouldn't happen! From: " + m_uId);
		}

		View filler = getView().findViewById(R.id.popup_top_filler);
		if (filler != null) {
			filler.setVisibility(View.VISIBLE);
		} else {
			FlowLog.e(TAG, "Shouldn't happen! From: " + m_uId);
		}
	}

	/**
	 * Unlock the popup and hide its close button
	 */
	public void unlock() {
		// Only the close button is hidden here; the top filler and the fixed width set by
		// showCloseButton stay.
		if (isActive()) {
			m_isLocked = false;

			View closeButton = getView().findViewById(R.id.popup_close);

			if (closeButton != null) {
				closeButton.setVisibility(View.GONE);
			}

			m_manager.unlock();
		}
	}

	/**
	 * Lock the popup, expanding it first if it is floating
	 */
	public void lockAndExpand() {
		// A floating popup is dismissed on the fast path, so the shelf reloads at once, and is
		// popped up again as expanded and non-floating before being locked.
		if (m_isFloatingPopup) {
			popDown(true);

			m_isCompact = false;
			m_isFloatingPopup = false;

			popUp();
		}
		lock();
	}

	/**
	 * Lock the popup without any X displayed
	 */
	public void lockWithoutX() {
		// Leaves the close button and layout untouched; the manager deactivates the other popups,
		// tracking stops and the overlays are hidden.
		if (isActive()) {
			m_isLocked = true;
			m_manager.inactivateAll(this);
			m_manager.getActivity().setTracking(false);
			m_manager.hideOverlays();
		}
	}

	protected void popUp() {
		// The active flag is set first because checkRotation may call recreate, which only acts on
		// an active popup.
		m_isActive = true;

		checkRotation();

		View view = getView();

		fillView();

		// hide close button while unlocked
		if (!m_isLocked) {
			View closeButton = view.findViewById(R.id.popup_close);

			if (closeButton != null) {
				closeButton.setVisibility(View.GONE);
			}
		}

		if (m_isFloatingPopup) {
			MManager.incrementCount("CountTotalPopups");
		}

		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	protected void popDown(boolean fast) {
		m_isActive = false;

		// Dismissing a locked popup resumes the tracking that locking stopped.
		if (m_isLocked) {
			m_manager.getActivity().setTracking(true);
			m_manager.dismissingLockedPopup();
		}

		// Fast, locked or never-tracked popups skip the animation and refresh the shelf at once.
		if (fast || m_isLocked || !m_hasBeenTracked) {
			reloadShelf();
		} else {
			animateToShelf();
		}

		// Freed last, after animateToShelf has copied the snapshot view into a bitmap.
		m_manager.freeView(this);
	}

	protected void animateToShelf() {
		try {
			// The snapshot is copied into a bitmap on the manager's popdown frame, so the
			// animation keeps running after the real view is freed; with no snapshot view the
			// shelf is not reloaded here.
			View viewCache = getViewCacheView();

			if (viewCache != null) {
				final FrameLayout popupFrame = m_manager.getPopdownView(this);
				ImageView popupFrameImageView = new ImageView(m_manager.getActivity());
				viewCache.setDrawingCacheEnabled(true);
				Bitmap bm = Bitmap.createBitmap(viewCache.getDrawingCache());
				viewCache.setDrawingCacheEnabled(false);
				popupFrameImageView.setImageBitmap(bm);
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				popupFrame.addView(popupFrameImageView, lp);

				// get pixel values of shelf
				int toY = m_manager.getActivity().findViewById(R.id.shelf_holder).getTop()
						+ m_manager.getActivity().getResources()
								.getDimensionPixelSize(R.dimen.shelf_thumbnail_width) / 2;
				// toY is the top of the shelf holder plus half a thumbnail width; the start point
				// depends on how the popup is turned.
				int fromX;
				int fromY;

				// Each case picks where the unrotated top-left corner lands after turning; e.g. at
				// 90 a view at left 100, top 200, size 300x100 starts at (300, 100), the top-right
				// of the turned box.
				if (m_manager.supportsRotation()) {
					switch (m_manager.getDegrees()) {
						case 0:
							fromX = viewCache.getLeft();
							fromY = viewCache.getTop();
							break;
						case 90:
							fromX = viewCache.getRight() - viewCache.getWidth() / 2 + viewCache.getHeight() / 2;
							fromY = viewCache.getTop() + viewCache.getHeight() / 2 - viewCache.getWidth() / 2;
							break;
						case 180:
							fromX = viewCache.getRight();
							fromY = viewCache.getBottom();
							break;
						case 270:
							fromX = viewCache.getLeft() + viewCache.getWidth() / 2 - viewCache.getHeight() / 2;
							fromY = viewCache.getBottom() - viewCache.getHeight() / 2 + viewCache.getWidth() / 2;
							break;
						default:
							fromX = viewCache.getLeft();
							fromY = viewCache.getTop();
							break;
					}
				} else {
					fromX = viewCache.getLeft();
					fromY = viewCache.getTop();
				}

				TranslateAnimation translateAnim = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE,
						0f, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);

				// Scales from the top-left to a quarter of the width and three tenths of the
				// height while moving toward x 0.
				ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.25f, 1, 0.3f);
				AnimationSet animSet = new AnimationSet(true);
				// Keeps the last frame visible until the end listener clears the frame.
				animSet.setFillAfter(true);

				translateAnim.setDuration(ANIMATION_DURATION);
				scaleAnim.setDuration(ANIMATION_DURATION);
				animSet.setDuration(ANIMATION_DURATION);

				animSet.addAnimation(scaleAnim);
				animSet.addAnimation(translateAnim);
				animSet.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						reloadShelf();
						popupFrame.removeAllViews();
					}
				});
				popupFrame.startAnimation(animSet);
			}
		} catch (Exception e) {
			// Any failure still refreshes the shelf, so dismissal never leaves it stale.
			FlowLog.e(TAG, "Error animating to shelf : " + e);
			reloadShelf();
		}
	}

	protected abstract View getViewCacheView();

	protected void onResume() {
	}

	protected void onPause() {
	}

	public void onConfigurationChanged(final Configuration newConfig) {
		checkRotation();
	}

	/**
	 * The first call only records the orientation in a view tag; a later mismatch stores the new
	 * value, then wraps recreate in the subclass's save and restore hooks. The Integer tag is
	 * unboxed for the comparison.
	 */
	private void checkRotation() {
		if (recreateOnOrientationChange()) {
			final Configuration configuration = m_manager.getActivity().getResources().getConfiguration();

			final View view = getView();

			final Integer value = (Integer) view.getTag(R.id.orientation);
			if (value == null) {
				view.setTag(R.id.orientation, configuration.orientation);
			} else if (value != configuration.orientation) {
				view.setTag(R.id.orientation, configuration.orientation);

				final Object savedState = beforeRotationChanged();
				recreate();
				afterRotationChanged(savedState);
			}
		}

	}

	/**
	 * Determine if any changes should recreate the view
	 * 
	 * @return True if the view should be recreated with orientation change
	 */
	public abstract boolean recreateOnOrientationChange();

	public boolean isActive() {
		return m_isActive;
	}

	public void setActive(boolean active) {
		m_isActive = active;
	}

	public boolean isLocked() {
		return m_isLocked;
	}

	protected Object beforeRotationChanged() {
		return null;
	}

	protected void afterRotationChanged(final Object savedState) {
	}

	public boolean isSearchPopup() {
		return false;
	}

	protected void handlePISAError() {
		// Tracking is paused while the dialog is up and resumes on any option or on dismiss;
		// option 0 also opens the system settings. If the activity is finishing, no dialog is
		// shown and tracking stays paused.
		final FlowActivity activity = m_manager.getActivity();
		activity.setTracking(false);
		if (!activity.isFinishing()) {
			DialogTwoOptions dialog = new DialogTwoOptions(activity, activity.getString(R.string.networkError),
					activity.getString(R.string.networkCheckConnectivity), activity.getString(R.string.ok));
			dialog.setDescription(activity.getString(R.string.serverError));
			dialog.setDismissOnClickOutside(false);
			dialog.setDialogListener(new DialogBase.CustomDialogListener() {
				@Override
				public void itemClicked(int position_clicked) {
					if (position_clicked == 0) {
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						m_manager.getActivity().startActivity(intent);
					}
					activity.setTracking(true);
				}
			});
			dialog.setDialogOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.setTracking(true);
				}

			});
			dialog.show();
		}
	}

	/**
	 * Center the popup horizontally at the top of the view
	 */
	public void center() {
		// Overrides the margins set by centring, pinning the popup to the top middle of its frame.
		View view = getView();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();

		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		view.setLayoutParams(lp);
	}

	protected void reloadShelf() {
		m_manager.getActivity().getShelfManager().reloadShelf();
	}

	/**
	 * Content size changes with the compact state, so the view is refilled and re-centred on the
	 * requested centre.
	 */
	public void expand() {
		m_isCompact = false;
		fillView();
		centerPopupTo(m_actualPos.x, m_actualPos.y);
	}

	public void collapse() {
		m_isCompact = true;
		fillView();
		centerPopupTo(m_actualPos.x, m_actualPos.y);
	}

	public void incrementClickToDetails() {
		// Locked popups count as locked details; otherwise the count depends on the manager's
		// rotation, and 180 degrees counts nothing.
		if (this.isLocked()) {
			MManager.incrementCount("CountLockedDetails");
		} else {

			switch (m_manager.getDegrees()) {
				case 0:
					MManager.incrementCount("CountTrackingDetailsPortrait");
					break;
				case 90:
					MManager.incrementCount("CountTrackingDetailsLeftLandscape");
					break;
				case 270:
					MManager.incrementCount("CountTrackingDetailsRightLandscape");
				default:
					break;
			}
		}
	}
}
