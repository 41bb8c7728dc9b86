/*
 * Keeps a horizontal row of recent history items in step with the stored history, and gives each
 * item its own tap and long-press actions. reloadShelf asks HistoryItemLoader for up to 20 items.
 * itemsLoaded then merges them with the existing child views by their Long timestamp tags,
 * inflating missing items and removing stale ones. Each inflated view gets listeners chosen by
 * scan type, and a long press opens a three-option dialog whose remove option deletes the stored
 * item and then drops the view whose id equals the item id's hashCode. setDegrees rotates every
 * child and stores the angle so items added later start at it.
 */
package com.a9.flow.shelf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.BrandDetailsActivity;
import com.a9.flow.activities.ContactDetailsActivity;
import com.a9.flow.activities.ContactEntityDetailsActivity;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.activities.HistoryActivity;
import com.a9.flow.activities.QrcodeDetailsActivity;
import com.a9.flow.activities.ScProductDetailsActivity;
import com.a9.flow.activities.TextDetailsActivity;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogList;
import com.a9.flow.history.HistoryBrand;
import com.a9.flow.history.HistoryContact;
import com.a9.flow.history.HistoryProduct;
import com.a9.flow.history.HistoryScProduct;
import com.a9.flow.history.HistoryText;
import com.a9.flow.history.HistoryTextCanvas;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.flow.util.DimensionUtil;
import com.a9.flow.util.HistoryItemLoader;
import com.a9.flow.util.PhoneNumberUtilsExtended;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextType;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;

import java.util.ArrayList;
import java.util.List;

//Holds logic common to shelf UI operations
public class ShelfManager implements HistoryItemLoader.HistoryItemLoaderListener 
{	
	/**
	 * Tag passed to every FlowLog call in this class.
	 */
	private static final String TAG = ShelfManager.class.getName();
	
	/**
	 * Positions in each long-press dialog's three-entry list; the third entry (cancel) has no
	 * branch in these listeners, so choosing it triggers no action here.
	 */
	private static final int DIALOG_OPTION_DETAILS = 0;
	private static final int DIALOG_OPTION_REMOVE = 1;
		
	/**
	 * Limit passed to the loader and used by trimList; the stored total is also compared with it
	 * to decide whether the history link is appended.
	 */
	private static final int MAX_SHELF_ITEMS = 20;
	
	/**
	 * Owning activity, used for view lookup, inflation, resources, starting activities and showing
	 * or clearing popups.
	 */
	protected FlowActivity m_baseActivity;
	
	/**
	 * Row of item views; each item view carries its timestamp as a Long tag and the hashCode of
	 * its history id as its view id.
	 */
	protected LinearLayout m_shelf;
	/**
	 * Outer shelf view, shown or hidden at the end of itemsLoaded and measured by
	 * subtractShelfFromWindow.
	 */
	protected View m_shelfLayout;
	/**
	 * m_shelfParent and m_emptyShelf are swapped by toggleShelfView, so exactly one of them is
	 * visible after each change.
	 */
	protected View m_shelfParent;
	protected View m_emptyShelf;
	
	/**
	 * Compared with the landscape constant in subtractShelfFromWindow; being an Integer, it must
	 * hold a value before that call, because unboxing null throws NullPointerException.
	 */
	protected Integer m_orientation;
	
	/**
	 * Read only at the end of itemsLoaded, so a change takes effect on the next load.
	 */
	protected boolean m_isShowing = true;
	
	/**
	 * The only write in this class is the reset in resetVTO.
	 */
	protected boolean m_didVTOUpdate = false;
	
	/**
	 * Current rotation of the items; new items jump to it through a zero-length animation, and
	 * setDegrees animates from it.
	 */
	private int m_degrees = 0;
	
	/**
	 * Null until onResume runs, since only onResume assigns it.
	 */
	protected ShelfHorizontalScrollView m_shelfScrollView;
	
	/**
	 * Constructor.
	 * @param base
	 */
	public ShelfManager(FlowActivity base)
	{
		// The lookups below need the activity's content view to be set already, or findViewById
		// returns null.
		m_baseActivity = base;
		
		m_shelf = (LinearLayout) base.findViewById(R.id.item_history_shelf);
		m_shelfLayout = base.findViewById(R.id.shelf);
		m_shelfParent = base.findViewById(R.id.item_history_shelf_parent);
		m_emptyShelf = base.findViewById(R.id.empty_shelf_placeholder);
	}
	
	
	public void onResume()
	{
		// The shelf is reloaded before the scroll listeners are wired, so a failure to wire them
		// still leaves a filled shelf.
		reloadShelf();
	    
	    try
	    {
	    	// Same view id as m_shelfParent; if that view is not a ShelfHorizontalScrollView the
	    	// cast throws, the catch below only logs it, and the shelf works without the tracking
	    	// pause.
	    	m_shelfScrollView = (ShelfHorizontalScrollView) m_baseActivity.findViewById(R.id.item_history_shelf_parent);
	    
			m_shelfScrollView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any of these touch actions turns tracking off and starts the scroll view's
					// scroller task, which reports back through onScrollStopped.
					if(event.getAction() == MotionEvent.ACTION_DOWN 
							|| event.getAction() == MotionEvent.ACTION_SCROLL 
							|| event.getAction() == MotionEvent.ACTION_MOVE 
							|| event.getAction() == MotionEvent.ACTION_UP)
					{
						m_baseActivity.setTracking(false);
						m_shelfScrollView.startScrollerTask();
					}
					// Returning false leaves the event unconsumed, so the scroll view still
					// scrolls and child items still receive their clicks.
					return false;
				}
				
			});
			
			m_shelfScrollView.setOnScrollStoppedListener(new ShelfHorizontalScrollView.OnScrollStoppedListener(){
	
				@Override
				public void onScrollStopped() {
					// Tracking is requested back through setTrackingIfNoPopups when scrolling
					// ends, undoing the setTracking(false) made on touch.
					m_baseActivity.setTrackingIfNoPopups(true);
				}
				
			});
	    } 
	    catch(ClassCastException exception)
	    {
	    	FlowLog.w(TAG, "Unable to set listeners for scroll view");
	    }
	}
	
	/**
	 * Takes effect when itemsLoaded next runs, not immediately.
	 */
	public void setIsShowing(boolean a_isShowing)
	{
		m_isShowing = a_isShowing;
	}
	
	/**
	 * Reset the shelf with the most recent 20 items from the database.
	 */
	public void reloadShelf()
	{
		// This object is the listener, so the loaded items arrive in itemsLoaded.
		new HistoryItemLoader().loadItems(MAX_SHELF_ITEMS, this);
	}
	
	/**
	 * Loading of the 20 most recent items from the DB has finished. They are 
	 * given to us sorted by timestamp in ascending order (most recent last).
	 * We will make the decision as to which items actually need to be UI updated
	 * and then do it.
	 */
	@Override
	public void itemsLoaded(List<ProductHistory<?>> a_items)
	{
		// Any exception in the merge or the visibility step is logged and leaves the shelf as far
		// as it got.
		try
		{
			// add the most recent item to the front
			int i_dbItemIndex = a_items.size() - 1;
			// since we iterate in reverse through the list, we must also start at its end
			int i_shelfIndex = m_shelf.getChildCount() - 1;
			
			// two sorted lists--each item from the DB should have a corresponding item on the shelf.
			// make sure this is the case; if an item is found missing, add it in the appropriate spot.
			// repeat until we run out of items to compare and/or add to the shelf
			while (i_dbItemIndex >= 0 || i_shelfIndex >= 0)
			{
				if (i_shelfIndex < 0)
				{
					// we've reached the front of the shelf list too soon, there are more DB items.  Add remaining
					// DB items to the front of the shelf.
					addItemToFrontOfShelfFromDatabase(a_items.get(i_dbItemIndex));
					--i_dbItemIndex;
					continue;
				}
				if (i_dbItemIndex < 0)
				{
					// we're at the front of the DB list and there are more items in the shelf.  Remove these
					// leftover shelf items until we match up with a corresponding item
					m_shelf.removeViewAt(i_shelfIndex);
					--i_shelfIndex;
					continue;
				}
				
				// Example: stored timestamps [10,30] and shelf tags [10,20,30]; 30 matches 30 and
				// both indexes step; then stored 10 meets shelf 20, so 20 is removed; then 10
				// matches 10 and the loop ends with the shelf holding [10,30], index for index
				// like the list.
				Long curItemId = Long.valueOf((long) a_items.get(i_dbItemIndex).getTimestamp());
				// Long.equals is false for a null tag or a tag of another type, so such a view is
				// removed like a stale item.
				Long curShelfId = (Long)m_shelf.getChildAt(i_shelfIndex).getTag();
				
				// maybe we don't even have to compare, since timestamp uniquely identifies--it wouldn't be possible for them to differ.
				// just in case, we compare for sanity
				if (curItemId.equals(curShelfId))
				{
					// db item and shelf item match, just move past both
					--i_dbItemIndex;
					--i_shelfIndex;
				}
				else
				{
					// item is no longer in the DB. delete from shelf
					m_shelf.removeViewAt(i_shelfIndex);
					// The stored index is not moved here, so the same stored item is next compared
					// with the next shelf view toward index 0.
					--i_shelfIndex;
				}
			}
			
			// check toggle
			toggleShelfView();
			
			try
			{
				// The link is appended after the merge, so it sits at the last index; it has its
				// own try so an error here does not skip the visibility step below.
				if ((int) ProductHistory.getCount() > MAX_SHELF_ITEMS)
				{
					addHistoryLinkToShelf();
				}
			}
			catch (Exception ex)
			{
				FlowLog.e(TAG, "Error adding link to history in shelf");
			}
	        
	        if (m_isShowing) 
	        {
	        	// INVISIBLE keeps the layout's space, so subtractShelfFromWindow still subtracts
	        	// the shelf's size while it is hidden.
	        	m_shelfLayout.setVisibility(View.VISIBLE);
	        }
	        else 
	        {
	        	FlowLog.i(TAG, "Hiding the Shelf");
	        	m_shelfLayout.setVisibility(View.INVISIBLE);
	        }
		}
		catch (Exception ex)
		{
			FlowLog.e(TAG, "Error loading history items for shelf", ex);
		}
	}
	
	/**
	 * Builds a weight-1 icon with 3dp margins on all sides; a scan type matching none of these
	 * branches yields an ImageView with no image.
	 */
	private ImageView getShelfIcon(ScanType a_scanType)
	{
		ImageView shelfIcon = new ImageView(m_baseActivity);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.weight = 1;
		int margin = DimensionUtil.getPixelsFromDip(m_baseActivity, 3);
		lParams.leftMargin = margin;
		lParams.rightMargin = margin;
		lParams.bottomMargin = margin;
		lParams.topMargin = margin;
		shelfIcon.setLayoutParams(lParams);
		if (ScanType.isContactScan(a_scanType))
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_business_card);
		}
		else if (a_scanType == ScanType.TEXT_PHONE)
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_phone);
		}
		else if (a_scanType == ScanType.QR_CODE)
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_qr_code);
		}
		else if (a_scanType == ScanType.TEXT_URL)
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_url);
		}
		
		return shelfIcon;
	}
	
	/**
	 * Same layout as the ScanType overload; only PHONE, URL and EMAIL get an image, and any other
	 * text type gives a blank icon.
	 */
	private ImageView getShelfIcon(TextType a_textType)
	{
		ImageView shelfIcon = new ImageView(m_baseActivity);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.weight = 1;
		int margin = DimensionUtil.getPixelsFromDip(m_baseActivity, 3);
		lParams.leftMargin = margin;
		lParams.rightMargin = margin;
		lParams.bottomMargin = margin;
		lParams.topMargin = margin;
		shelfIcon.setLayoutParams(lParams);
		if (a_textType == TextType.PHONE)
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_phone);
		}
		else if (a_textType == TextType.URL)
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_url);
		}
		else if (a_textType == TextType.EMAIL)
		{
			shelfIcon.setImageResource(R.drawable.icn_shelf_type1_email);
		}
		
		return shelfIcon;
	}
	
	/**
	 * Add a single History Item to the front of the shelf.
	 * @param a_item
	 */
	private void addItemToFrontOfShelfFromDatabase(ProductHistory<?> a_item) {
		//Create new shelf item
	    View shelfItem = m_baseActivity.getLayoutInflater().inflate(R.layout.shelf_item, m_shelf, false);
		
	    // Keep track of a timestamp so we can sort items correctly when they're added asynchronously
		shelfItem.setTag(Long.valueOf((long) a_item.getTimestamp()));
		
		// We want to be able to remove this item without clearing all the pop-ups or reloading the entire shelf, so we set the id for lookup
		shelfItem.setId(a_item.getId().hashCode());
		
		// setViewImage fills the thumbnail first; the branches below then restyle it, and the text
		// branch clears its bitmap.
		ImageView shelfItemImageFull = (ImageView) shelfItem.findViewById(R.id.shelf_thumbnail);
		a_item.setViewImage(shelfItemImageFull);
		
		LinearLayout shelfIconsLayout = (LinearLayout) shelfItem.findViewById(R.id.shelf_icon_container);
        
		TextView shelfText = (TextView) shelfItem.findViewById(R.id.shelf_item_text);
		
		// The title is the default label; the branches below may replace it with a formatted phone
		// number or a contact name, and it is written to the text view after every branch,
		// including those that hide that view.
		String displayText = a_item.getTitle();
		ScanType scanType = a_item.getScanType();
		
		// Scan-type checks run in this order and the first match wins; each cast assumes the
		// item's class fits its scan type, and a mismatch throws into itemsLoaded's catch.
		if (ScanType.isProductScan(scanType)) 
		{
			HistoryProduct product = (HistoryProduct) a_item;
			
			shelfItemImageFull.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int padding = m_baseActivity.getResources().getDimensionPixelSize(R.dimen.shelf_item_thumbnail_padding);
			shelfItemImageFull.setPadding(padding, padding, padding, padding);
			
			shelfText.setVisibility(View.GONE);
			
			shelfIconsLayout.setVisibility(View.GONE);
			
			// The values are captured by the listeners now, so later changes to the history object
			// do not reach them.
			addProductListeners(shelfItem, product.getAsin(), product.getTitle(), product.getAlternateAsinsList(), product.getScanType(), product.getQueryString(), product.getQueryId());
		} 
		else if(ScanType.isScProductScan(scanType)) 
		{
			HistoryScProduct product = (HistoryScProduct) a_item;
			
			shelfItemImageFull.setBackgroundColor(m_baseActivity.getResources().getColor(android.R.color.black));
			
			shelfText.setText(product.getTitle());
			
			addScProductListeners(shelfItem, product);
		} 
		else if(ScanType.isTextScan(scanType))
		{
			HistoryText textItem = (HistoryText) a_item;
			
			// Text items get one icon picked by scan type.
			shelfIconsLayout.addView(getShelfIcon(a_item.getScanType()));
			shelfIconsLayout.setVisibility(View.VISIBLE);
			
			// getQrcode is passed as the text and getTextString as the readable text;
			// addTextListeners picks the long-press dialog from the scan type.
			addTextListeners(shelfItem, textItem.getQrcode(), textItem.getTextString(), textItem.getTextTypeString(), a_item.getScanType());

	        // Phone formatting applies to TEXT_PHONE scans, and to QR codes whose text type string
	        // resolves to PHONE.
	        if (a_item.getScanType() == ScanType.TEXT_PHONE) 
	        {
	            displayText = PhoneNumberUtilsExtended.getShelfFormat(displayText);
	        }
	        else if (a_item.getScanType() == ScanType.QR_CODE)
	        {
	        	if (TextType.findType(textItem.getTextTypeString()) == TextType.PHONE)
	        	{
	        		displayText = PhoneNumberUtilsExtended.getShelfFormat(displayText);
	        	}
	        }

	        // Clears whatever bitmap setViewImage set, so text items show only their icon and
	        // label.
	        shelfItemImageFull.setImageBitmap(null);
		} 
		else if (ScanType.isContactScan(scanType))
		{
			HistoryContact historyContact = (HistoryContact)a_item;

			shelfIconsLayout.addView(getShelfIcon(a_item.getScanType()));
			shelfIconsLayout.setVisibility(View.VISIBLE);
			
			// May yield null; in that case the title stays as the label and
			// addContactInfoListeners attaches no listeners.
			FlowTextCanvasInfo.ContactInfo contactInfo = HistoryContact.FlowContactInfoParser.unmarshalFromString(historyContact.getTextString());
			
			// Example: firstname "F" with lastname "L" gives "F\nL"; a null lastname gives just
			// "F"; a null or empty firstname keeps the title.
			if (contactInfo != null && contactInfo.name.firstname != null && !contactInfo.name.firstname.isEmpty())
			{
				StringBuilder sb = new StringBuilder();
				sb.append(contactInfo.name.firstname);
				if (contactInfo.name.lastname != null)
				{
					sb.append("\n").append(contactInfo.name.lastname);
				}
				displayText = sb.toString();
			}
			
			addContactInfoListeners(shelfItem, historyContact, contactInfo);
		}
		else if (ScanType.isContactEntitiesScan(scanType))
		{
			HistoryTextCanvas canvas = (HistoryTextCanvas)a_item;
			shelfIconsLayout.setVisibility(View.VISIBLE);
			
			// Tracks types already given an icon; entities PHONE, URL, PHONE produce two icons,
			// phone then URL, in first-seen order.
			List<TextType> textTypesUsed = new ArrayList<TextType>();
			List<FlowTextCanvasElement> entities = canvas.getEntityList();
			for (FlowTextCanvasElement entity : entities)
			{
				TextType textType = TextType.findType(entity.entityType);
				if (!textTypesUsed.contains(textType))
				{
					textTypesUsed.add(textType);
					shelfIconsLayout.addView(getShelfIcon(textType));
				}
			}
			
			// Only a canvas holding exactly one phone entity shows that number; any other canvas
			// keeps its title.
			if (entities.size() == 1 && entities.get(0).entityType.equals(TextType.PHONE.getValue()))
			{
				displayText = PhoneNumberUtilsExtended.getShelfFormat(entities.get(0).text);
			}
			
			addTextCanvasListeners(shelfItem, canvas);
		}
		else if (ScanType.isBrandScan(scanType))
		{
			HistoryBrand historyBrand = (HistoryBrand)a_item;

			// Styled like product items: padded, centered thumbnail with the label and icons
			// hidden.
			shelfItemImageFull.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int padding = m_baseActivity.getResources().getDimensionPixelSize(R.dimen.shelf_item_thumbnail_padding);
			shelfItemImageFull.setPadding(padding, padding, padding, padding);
			
			shelfText.setVisibility(View.GONE);
			
			shelfIconsLayout.setVisibility(View.GONE);
			
			addBrandListeners(shelfItem, historyBrand);
		}
		
		shelfText.setText(displayText);
		
		// Inserting at index 0 means the item added last in one merge ends up at index 0.
		m_shelf.addView(shelfItem, 0);
		// A zero-length rotation from m_degrees to m_degrees sets the new item to the shelf's
		// current angle at once.
		rotateShelfItem(shelfItem, m_degrees, m_degrees, 0);
	}
	
	
	private void rotateShelfItem(View a_shelfItem, float a_fromDegrees, float a_toDegrees, int a_duration)
	{
		// The pivot is the view's center; setFillAfter keeps the end angle after the animation
		// finishes instead of snapping back.
		RotateAnimation animRotate = new RotateAnimation(a_fromDegrees, a_toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animRotate.setDuration(a_duration);
		animRotate.setFillAfter(true);
		
		a_shelfItem.startAnimation(animRotate);
	}
	
	private void addHistoryLinkToShelf()
	{
		// This view gets no tag or id here, unlike the item views.
		View historyShelfIcon = m_baseActivity.getLayoutInflater().inflate(R.layout.shelf_item_show_history, m_shelf, false);
		
		historyShelfIcon.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View a_v)
				{
					MManager.incrementCount("ClickCountShelfToHistory");
					// Counts the tap before opening HistoryActivity.
					m_baseActivity.startActivity(new Intent(m_baseActivity, HistoryActivity.class));
				}
			}
		);
		
		m_shelf.addView(historyShelfIcon);
	}
	
	/**
	 * Tap shows the product popup; long press offers details, remove or cancel; the same view is
	 * returned.
	 */
	protected View addProductListeners (View imgView, final String ASIN, final String productTitle, final List<String> alternateAsins,
	        						    final ScanType source, final String a_queryString, final String a_queryId) {
	  imgView.setOnClickListener(new View.OnClickListener () {
	    @Override
	    public void onClick(View v) {
	      MManager.incrementCount("ClickCountProductOverlayShelf");
	      MManager.addRelevanceEvent("ClickCountProductOverlayShelf", ASIN, a_queryId);
	      RefMarker.logRefMarkerByScanType (source);
	      m_baseActivity.popupAndLockAsin(ASIN, alternateAsins, a_queryString, -1, source, a_queryId);
	    }
	  });
	  
	  imgView.setLongClickable(true);
	  imgView.setOnLongClickListener(new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
	      // Entry order must match DIALOG_OPTION_DETAILS and DIALOG_OPTION_REMOVE.
	      final String[] product_dialog_items = {m_baseActivity.getString(R.string.dialogProductDetails), 
	                                             m_baseActivity.getString(R.string.dialogRemove), 
	                                             m_baseActivity.getString(R.string.dialogCancel)};
	      DialogList dialog = new DialogList(m_baseActivity, productTitle, product_dialog_items);
	      dialog.setDialogListener(new DialogBase.CustomDialogListener() {
	        @Override
	        public void itemClicked(int position_clicked) {
	          if(position_clicked == DIALOG_OPTION_DETAILS) {
	            MManager.incrementCount("ClickCountDetailpage");
	            RefMarker.logRefMarkerByScanType (source);
	            RefMarker.logListClickPosition (position_clicked);
	            AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(m_baseActivity, ASIN);
	          }
	          else if (position_clicked == DIALOG_OPTION_REMOVE) {
	              // Removal is keyed by ASIN, so the shelf view disappears only if ASIN.hashCode()
	              // equals the view id set from the item's getId().hashCode().
	              deleteItemFromDatabase(ASIN);
	          }
	        }
	      });
	      dialog.setDismissOnClickOutside(true);
	      dialog.show();
	      // Returning true consumes the long press, so Android does not also fire the tap
	      // listener.
	      return true;
	    }
	  });
	  return imgView;
	}
	
	/**
	 * Same tap and long-press pattern as products, but details open ScProductDetailsActivity with
	 * the product's fields.
	 */
	private void addScProductListeners (View imgView, final HistoryScProduct product) {
	  imgView.setOnClickListener(new View.OnClickListener () {
	    @Override
	    public void onClick(View v) {
	      MManager.incrementCount("ClickCountSupplementalCatalogOverlayShelf");
	      RefMarker.logRefMarkerByScanType (ScanType.SUPPLEMENTAL_CATALOG);
	      m_baseActivity.popupAndLockScProduct(product, -1);
	    }
	  });
	  
	  imgView.setLongClickable(true);
	  imgView.setOnLongClickListener(new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
	      final String[] product_dialog_items = {m_baseActivity.getString(R.string.dialogProductDetails), 
	                                             m_baseActivity.getString(R.string.dialogRemove), 
	                                             m_baseActivity.getString(R.string.dialogCancel)};
	      DialogList dialog = new DialogList(m_baseActivity, product.getProductName(), product_dialog_items);
	      dialog.setDialogListener(new DialogBase.CustomDialogListener() {
	        @Override
	        public void itemClicked(int position_clicked) {
	          if(position_clicked == DIALOG_OPTION_DETAILS) {
	            Intent intent = new Intent(m_baseActivity, ScProductDetailsActivity.class);
	            // The extra keys are plain string literals that the receiving activity must read
	            // under the same names.
	            intent.putExtra("intent_extra_sku", product.getId());
	            intent.putExtra("intent_extra_barcode", product.getBarcode());
	            intent.putExtra("intent_extra_title", product.getProductName());
	            intent.putExtra("intent_extra_brand", product.getBrand());
	            intent.putExtra("intent_extra_thumbnail", product.getThumbnail());
	            RefMarker.logRefMarkerByScanType (ScanType.SUPPLEMENTAL_CATALOG);
	            RefMarker.logListClickPosition (position_clicked);
	            m_baseActivity.startActivity(intent);
	          }
	          else if (position_clicked == DIALOG_OPTION_REMOVE) {
	              deleteItemFromDatabase(product.getId());
	          }
	        }
	      });
	      dialog.setDismissOnClickOutside(true);
	      dialog.show();
	      return true;
	    }
	  });
	}

	/**
	 * Tap shows the text popup, counting QR taps; a QR long press uses the raw text as its id,
	 * while other text uses readableText as both id and dialog title.
	 */
	protected View addTextListeners (View imgView, final String text, final String readableText, final String textTypeString, final ScanType source) {
	  imgView.setOnClickListener(new View.OnClickListener () {
	    @Override
	    public void onClick(View v) {
	      if (source == ScanType.QR_CODE) {
	        MManager.incrementCount("ClickCountQROverlayShelf");
	      }
	      m_baseActivity.popupAndLockText (text, readableText, textTypeString, source, -1);
	    }
	  });
	    
	  imgView.setLongClickable(true);
	  
	  View.OnLongClickListener longListener = null;
	  if (source == ScanType.QR_CODE) {
	    longListener = getQrOnLongClickListener(text, readableText);
	  }
	  else {
	    longListener = getTextOnLongClickListener(readableText, readableText);
	  }
	  imgView.setOnLongClickListener(longListener);
	    
	  return imgView;
	}
	
	/**
	 * Tap shows every entity in one popup and does nothing when a_canvas is null; long press
	 * offers details, remove or cancel.
	 */
	protected View addTextCanvasListeners(View a_imgView, final HistoryTextCanvas a_canvas)
	{
		a_imgView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) 
			{
				if (a_canvas != null) 
				{
					MManager.incrementCount("ClickCountEntitiesOverlayShelf");
					// The cast requires getEntityList to return an ArrayList at run time, or it
					// throws ClassCastException.
					m_baseActivity.showMultipleEntityPopup ((ArrayList<FlowTextCanvasElement>)a_canvas.getEntityList(), a_canvas.getLayoutText(), a_canvas.getThumbnail(), a_canvas.getId());
			    }
			}
		});
		    
		a_imgView.setLongClickable(true);
		a_imgView.setOnLongClickListener
		(
			new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v) 
				{
					final String[] product_dialog_items = {m_baseActivity.getString(R.string.contactDetails), 
			                m_baseActivity.getString(R.string.dialogRemove), 
			                m_baseActivity.getString(R.string.dialogCancel)};
					
					DialogList dialog = new DialogList(m_baseActivity, a_canvas.getTitle(), product_dialog_items);
					dialog.setDialogListener
					(
						new DialogBase.CustomDialogListener()
						{
							@Override
							public void itemClicked(int position_clicked) 
							{
								if(position_clicked == DIALOG_OPTION_DETAILS) 
								{
									Intent intent = new Intent(m_baseActivity, ContactEntityDetailsActivity.class);
									
									// Copied into an ArrayList so putExtra takes it as a
									// Serializable whatever list type getEntityList returns.
									ArrayList<FlowTextCanvasElement> entities = new ArrayList<FlowTextCanvasElement>();
									entities.addAll(a_canvas.getEntityList());
									intent.putExtra("intent_extra_entities", entities);
									intent.putExtra("intent_extra_id", a_canvas.getId());
									intent.putExtra("intent_extra_layout_text", a_canvas.getLayoutText());
									intent.putExtra("intent_extra_thumbnail", a_canvas.getThumbnail());
									
									m_baseActivity.startActivity(intent);
								} 
								else if (position_clicked == DIALOG_OPTION_REMOVE) 
								{
									deleteItemFromDatabase(a_canvas.getId());
								}
							}
						}
					);
					
					dialog.setDismissOnClickOutside(true);
					dialog.show();
					return true;
				}
			}
		);
	
		return a_imgView;
	}

	/**
	 * When contactInfo is null, only an error is logged and no listeners are attached, so that
	 * item has no tap or long-press actions, including remove.
	 */
	protected View addContactInfoListeners(View a_imgView, final HistoryContact a_canvas, final FlowTextCanvasInfo.ContactInfo contactInfo)
	{
		if (contactInfo == null)
		{
			FlowLog.e(TAG, "Cannot parse contact info from database");
		}
		else
		{
			a_imgView.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) 
				{
					MManager.incrementCount("ClickCountContactInfoOverlayShelf");
					m_baseActivity.popupAndLockContact(contactInfo, a_canvas);
				}
			});
			    
			a_imgView.setLongClickable(true);
			a_imgView.setOnLongClickListener
			(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v) 
					{
						final String[] dialogItems = {m_baseActivity.getString(R.string.contactDetails), 
				                m_baseActivity.getString(R.string.dialogRemove), 
				                m_baseActivity.getString(R.string.dialogCancel)};
						
						DialogList dialog = new DialogList(m_baseActivity, a_canvas.getTitle(), dialogItems);
						dialog.setDialogListener
						(
							new DialogBase.CustomDialogListener()
							{
								@Override
								public void itemClicked(int position_clicked) 
								{
									if(position_clicked == DIALOG_OPTION_DETAILS)
									{
										Intent intent = new Intent(m_baseActivity, ContactDetailsActivity.class);
										
										intent.putExtra("arg_image", a_canvas.getThumbnail());
										intent.putExtra("arg_actionable_string", a_canvas.getQrcode());
										intent.putExtra("arg_database_id", a_canvas.getId());
										intent.putExtra("arg_title", a_canvas.getTitle());
										// The parsed contactInfo is passed on, so the details
										// screen does not parse the string again.
										intent.putExtra("arg_contact_info", contactInfo);
											
										m_baseActivity.startActivity(intent);
									} 
									else if (position_clicked == DIALOG_OPTION_REMOVE) 
									{
										deleteItemFromDatabase(a_canvas.getId());
									}
								}
							}
						);
						
						dialog.setDismissOnClickOutside(true);
						dialog.show();
						return true;
					}
				}
			);
		}
	
		return a_imgView;
	}
	
	/**
	 * Tap shows the brand popup and logs a ref marker; long press offers details, remove or
	 * cancel.
	 */
	protected View addBrandListeners(View a_imgView, final HistoryBrand a_brand)
	{
		a_imgView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (a_brand != null) 
				{
					MManager.incrementCount("ClickCountBrandOverlayShelf");
					m_baseActivity.popupAndLockBrand (a_brand);
					RefMarker.logRefMarkerForBrand (false, 0);
			    }
			}
		});
	
		a_imgView.setLongClickable(true);
		a_imgView.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v) 
				{
					final String[] product_dialog_items = {m_baseActivity.getString(R.string.brandDetails), 
		                                                   m_baseActivity.getString(R.string.dialogRemove), 
		                                                   m_baseActivity.getString(R.string.dialogCancel)};
					
					DialogList dialog = new DialogList(m_baseActivity, a_brand.getTitle(), product_dialog_items);
					dialog.setDialogListener(new DialogBase.CustomDialogListener() 
					{
						@Override
						public void itemClicked(int position_clicked) 
						{
							if(position_clicked == DIALOG_OPTION_DETAILS) 
							{
			                    final Intent intent = new Intent(m_baseActivity, BrandDetailsActivity.class);
			                  	intent.putExtra("intent_extra_brand_string", a_brand.getId());
			                  	intent.putExtra("intent_extra_brand_filter", a_brand.getTextString());
			                  	intent.putExtra("intent_extra_thumbnail", a_brand.getThumbnail());
			                  	// position_clicked is always DIALOG_OPTION_DETAILS (0) in this
			                  	// branch.
			                  	RefMarker.logRefMarkerForBrand (false, position_clicked);
			                  	m_baseActivity.startActivity(intent);
			        		}
							else if (position_clicked == DIALOG_OPTION_REMOVE) 
							{
								deleteItemFromDatabase(a_brand.getId());
							}
						}
					});
							
					dialog.setDismissOnClickOutside(true);
					dialog.show();
					return true;
				}
			}
		);
		
		return a_imgView;
	}
	
	/**
	 * Builds the long-press dialog for non-QR text; details start TextDetailsActivity with the id
	 * under a key taken from a string resource.
	 */
	private View.OnLongClickListener getTextOnLongClickListener(final String a_historyId, String title) {
	  View.OnLongClickListener listener = new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
	      final String[] text_dialog_items = {m_baseActivity.getString(R.string.dialogTextDetails), 
	                                          m_baseActivity.getString(R.string.dialogRemove), 
	                                          m_baseActivity.getString(R.string.dialogCancel)};
	      DialogList dialog = new DialogList(m_baseActivity, title, text_dialog_items);
	      dialog.setDialogListener(new DialogBase.CustomDialogListener() {
	        @Override
	        public void itemClicked(int position_clicked) {
	          if(position_clicked == DIALOG_OPTION_DETAILS) {
	            MManager.incrementCount("ClickCountTextdetailpage");
	            final Intent intent = new Intent(m_baseActivity, TextDetailsActivity.class);
	            intent.putExtra(m_baseActivity.getString(R.string.extraString), a_historyId);
	            m_baseActivity.startActivity(intent);
	          }
	          else if (position_clicked == DIALOG_OPTION_REMOVE) {
	            deleteItemFromDatabase(a_historyId);
	          }
	        }
	      });
	      dialog.setDismissOnClickOutside(true);
	      dialog.show();
	      return true;
	    }
	  };
	  return listener;
	}
	
	/**
	 * QR version of the text dialog: same options and removal, but details start
	 * QrcodeDetailsActivity under the extraQR key.
	 */
	private View.OnLongClickListener getQrOnLongClickListener(final String a_historyId, String title) {
	  View.OnLongClickListener listener = new View.OnLongClickListener() {
	    @Override
	    public boolean onLongClick(View v) {
	      final String[] qr_dialog_items = {m_baseActivity.getString(R.string.dialogQRDetails), 
	                                        m_baseActivity.getString(R.string.dialogRemove), 
	                                        m_baseActivity.getString(R.string.dialogCancel)};
	      DialogList dialog = new DialogList(m_baseActivity, title, qr_dialog_items);
	      dialog.setDialogListener(new DialogBase.CustomDialogListener() {
	        @Override
	        public void itemClicked(int position_clicked) {
	          if(position_clicked == DIALOG_OPTION_DETAILS) {
	            MManager.incrementCount("ClickCountQrdetailpage");
	            final Intent intent = new Intent(m_baseActivity, QrcodeDetailsActivity.class);
	            intent.putExtra(m_baseActivity.getString(R.string.extraQR), a_historyId);
	            m_baseActivity.startActivity(intent);
	          }
	          else if (position_clicked == DIALOG_OPTION_REMOVE) {
	            deleteItemFromDatabase(a_historyId);
	          }
	        }
	      });
	      dialog.setDismissOnClickOutside(true);
	      dialog.show();
	      return true;
	    }
	  };
	  return listener;
	}
	
	protected void deleteItemFromDatabase(String a_id)
	{
	  // Popups are cleared before removal, even if the removal then fails.
	  m_baseActivity.clearPopups();
	  try
	  {
	    // The stored item is removed first; if that throws, the view stays and only an error is
	    // logged.
	    ProductHistory.removeItem(a_id);
	    removeShelfItemIfExists(a_id);
	  }
	  catch (Exception ex)
	  {
	    FlowLog.e(TAG, "Error deleting product from database", ex);
	  }
	}
	
	protected void trimList() {
	  // Removes the last child until at most 20 remain; with 23 children the last 3 go.
	  while (m_shelf.getChildCount() > MAX_SHELF_ITEMS) {
	    m_shelf.removeViewAt(m_shelf.getChildCount()-1);
	  }
	}
	
	protected void removeShelfItemIfExists(String a_id)
	{
	  // Views are matched by the id's hashCode, so one item can be removed without a reload; only
	  // the first match is removed, and visibility is rechecked only when something was removed.
	  for (int i = 0; i < m_shelf.getChildCount(); ++i)
	  {
	    if (m_shelf.getChildAt(i).getId() == a_id.hashCode())
	    {
	      m_shelf.removeViewAt(i);
	      toggleShelfView();
	      break;
	    }
	  }
	}
	
	protected void clearShelf() {
	  // Removes children from index 0 until none are left, then shows the empty placeholder.
	  while (m_shelf.getChildCount() != 0) {
	    m_shelf.removeViewAt(0);
	  }
	  
	  toggleShelfView();
	}
	
	public Point subtractShelfFromWindow (Point windowSize) {
	  // Returns a new Point and leaves the input unchanged; for example, a 1280x720 landscape
	  // window with a 200px-wide shelf gives (1080,720), and a 720x1280 portrait window with a
	  // 150px-tall shelf gives (720,1130).
	  return m_orientation == Configuration.ORIENTATION_LANDSCAPE ? new Point(windowSize.x - m_shelfLayout.getWidth(), windowSize.y) : new Point(windowSize.x, windowSize.y - m_shelfLayout.getHeight());
	}
	
	// toggles the visibility between the shelf or a zero history placeholder
	private void toggleShelfView()
	{
		// Counts every child, including the history link, so a shelf holding only the link still
		// counts as non-empty.
		if (m_shelf.getChildCount() == 0)
		{
			m_emptyShelf.setVisibility(View.VISIBLE);
			m_shelfParent.setVisibility(View.GONE);
		}
		else
		{
			m_emptyShelf.setVisibility(View.GONE);
			m_shelfParent.setVisibility(View.VISIBLE);
		}
	}
	
	public void resetVTO () {
	  m_didVTOUpdate = false;
	}
	
	public void setDegrees(int a_degreesCounterClockwise)
	{
		// 270 becomes -90 so a turn from 0 takes the short 90-degree path; for example, m_degrees
		// 0 and input 270 animate 0 to -90 over 200 ms, while other values such as 90 pass
		// unchanged.
		final int convertedDeg = a_degreesCounterClockwise == 270 ? -90 : a_degreesCounterClockwise;
		for (int i = 0; i < m_shelf.getChildCount(); i++)
		{
			View child = m_shelf.getChildAt(i);
			// Each child animates from the stored angle, not from any angle a running animation
			// has reached.
			rotateShelfItem(child, m_degrees, convertedDeg, 200);
		}
		
		// Stored after the loop so items added later start at the new angle.
		m_degrees = convertedDeg;
		m_shelf.invalidate();
	}
}
