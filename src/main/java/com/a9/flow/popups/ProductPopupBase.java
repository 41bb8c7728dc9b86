/*
 * Builds and refreshes a product popup's content from a looked-up Product. The lookup callbacks
 * onProductReady, onError and onProductNotFound, together with fillView, put the popup into one of
 * three states: busy spinner, error text, or filled product. Those states are tracked in m_busy,
 * m_error and m_productShowing, so a later refill reproduces the same state. fillProduct picks a
 * compact or detailed layout; both share fillBasic, fillPrice and fillSoldBy, and the detailed
 * path also wires the buy button, error reporting, media and the query row. Alternates are looked
 * up separately by setAlternateAsins and drawn once both they and the product are present,
 * whichever arrives last. Widgets are found once per view and kept in a ViewCache stored as that
 * view's tag, and the audio and video controllers are stopped, paused and resumed with the popup.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.activities.AlternatesActivity;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.av.AudioController;
import com.a9.flow.av.VideoController;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.product.FlowProduct;
import com.a9.flow.product.FlowProductListListener;
import com.a9.flow.product.FlowProductListLookup;
import com.a9.flow.product.FlowProductLookupListener;
import com.a9.flow.product.Stars;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.pisa.PISAManager;
import com.a9.pisa.details.PISAMediaRequest;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.Media;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.search.models.OffersSummary;
import com.a9.pisa.subscriber.PISAResultSubscriber;
import com.a9.pisa.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a product popup: the window showing product information.
 */
abstract public class ProductPopupBase extends Popup implements FlowProductLookupListener
{
    /** The m_asin of the product represented by this ProductPopup. */
    protected String m_asin;
    /** The product information. */
    protected Product m_productInfo;
    
    /**
     * Text the popup was raised for; when non-empty it is shown in the query row and, on click,
     * split into words for the OCR chooser.
     */
    protected String m_queryString;
    
    /** Alternate matching products and their ASINs. */
    protected List<Product> m_alternateProducts;
    /**
     * Full list of alternate ASINs as last given to setAlternateAsins. Only a capped prefix is
     * looked up, but the whole list sets the count in the label and is handed to the alternates
     * screen.
     */
    protected List<String> alternateAsins;

    /** QueryId for analytics */
    protected String m_queryId;

    /** Set when busy. */
    protected boolean m_busy;
    
    /** Set if there's an error. */
    protected boolean m_error;
    /** Description of the error. */
    protected String m_errorMessage = "";
    
    /** Set if the product is showing. */
    protected boolean m_productShowing = false;

	/**
	 * Larger of the alternate image width and height in pixels, passed to the image loader as the
	 * size bound for alternates without a thumbnail.
	 */
	private int altImageDimension;

	private static final String TAG = "ProductPopupBase";
	
	/** A holder for all of the fun widgets. */
	protected class ViewCache
	{
	    /**
	     * Must stay the first field: initializers run in textual order and every lookup below
	     * reads this view.
	     */
	    View view = ProductPopupBase.this.getView();
		
		/**
		 * All field initializers, including view and busyAnimation, have run before this body
		 * starts, so both are ready here.
		 */
		ViewCache()
		{
		    // A linear interpolator keeps the busy animation at a constant rate instead of easing
		    // at each end of a cycle.
		    busyAnimation.setInterpolator(new LinearInterpolator());
		    queryStringView = view.findViewById(R.id.popup_product_text_query);
		    queryStringViewSelectable=view.findViewById(R.id.product_popup_query_layout);
		    queryString = (TextView)view.findViewById(R.id.product_popup_query_string);
		    queryStringViewCompact =  view.findViewById(R.id.product_popup_query_layout_compact);
		    queryStringCompact = (TextView)view.findViewById(R.id.product_popup_query_string_compact);
		}
		
		/**
		 * Holds the product content; busy() and setError() hide it with INVISIBLE rather than
		 * GONE, so it keeps its space in the layout.
		 */
		View main = view.findViewById(R.id.product_popup_main);
		TextView title = (TextView) view.findViewById(R.id.product_popup_title);
		View rating_row = view.findViewById(R.id.product_popup_rating_row);
		Stars rating = (Stars) view.findViewById(R.id.product_popup_rating);
		TextView reviews = (TextView) view.findViewById(R.id.product_popup_reviews);
		ImageView image = (ImageView) view.findViewById(R.id.product_popup_image);
		View product = view.findViewById(R.id.product_popup_product);
		/**
		 * Shown only while the popup is locked; fillProduct toggles it on each fill.
		 */
		View filler = view.findViewById(R.id.popup_top_filler);

		View priceRow = view.findViewById(R.id.product_popup_price_row);
		TextView priceLabel = (TextView) view.findViewById(R.id.product_popup_price_label);
		TextView price = (TextView) view.findViewById(R.id.product_popup_price);
		
		/**
		 * Shown only for a supported, priced product with a basic offer listing whose
		 * isEligibleForPrimeShipping flag is set; otherwise hidden, and the shipping cost may
		 * appear instead.
		 */
		View prime = view.findViewById(R.id.product_popup_prime);
		
		View shippingRow = view.findViewById(R.id.product_popup_shipping_row);
		TextView shipping = (TextView) view.findViewById(R.id.product_popup_shipping);
		TextView usedAndNew = (TextView) view.findViewById(R.id.product_popup_used_and_new);
		TextView soldBy = (TextView) view.findViewById(R.id.product_popup_sold_by);
		
		/**
		 * Visible only in the detailed layout; the compact fill and busy() both hide it.
		 */
		View detailedView = view.findViewById(R.id.product_detailed);
		/**
		 * Cast to Button when the detailed fill sets its text, so the layout view with this id
		 * must be a Button.
		 */
		View buyNow = view.findViewById(R.id.product_popup_buy_now);
		/**
		 * Hidden at the start of each detailed fill and shown only once the error-reporting
		 * listener has been attached.
		 */
		ViewGroup reportErrorContainer = (ViewGroup) view.findViewById(R.id.product_popup_error_reporting);
		
		TextView alternateLabel = (TextView) view.findViewById(R.id.product_popup_alternate_label);
		LinearLayout alternatesBox =
		    (LinearLayout) view.findViewById(R.id.product_popup_alternates_box);
		/**
		 * The first child is kept across refills; showAlternates removes only the children from
		 * index 1 onward before adding rows.
		 */
		LinearLayout alternateList =
	        (LinearLayout) view.findViewById(R.id.product_popup_alternate_list);
		
		View busy = view.findViewById(R.id.flow_progress_bar);
		TextView error = (TextView) view.findViewById(R.id.product_popup_error);
		ViewGroup media = (ViewGroup) view.findViewById(R.id.product_popup_media);
		/**
		 * One Animation per cache: busy() restarts it, and unbusy() and popDown() clear it.
		 */
		Animation busyAnimation = AnimationUtils.loadAnimation(ProductPopupBase.this.m_manager.getActivity(), R.anim.busy);
		
		// Query string views for the detailed and compact layouts
		View queryStringView;
		View queryStringViewSelectable;
		TextView queryString;
		
		View queryStringViewCompact;
		TextView queryStringCompact;
		
	}
    
    /**
     * Creates a new instance of ProductPopupBase. Sub-classes should explicitly
     * call this constructor before creating their own content.
     * @param a_manager The manager which requested the popup.
     * @param a_centroid The center of what's being highlighted in screen coordinates.
     * @param a_id The unique id for the new popup.
     * @param a_uId Uniqueness id to distinguish multiple nearly-identical requests.
     */
    public ProductPopupBase(PopupManager a_manager, PointF a_centroid, int a_id, String a_uId)
    {
    	super(a_manager, a_centroid, a_id, a_uId);

    	// The max of width and height gives one bound for image loading; for example, 60 by 80 px
    	// yields 80.
    	altImageDimension = Math.max(a_manager.getActivity().getResources().getDimensionPixelSize(R.dimen.product_popup_alt_image_width), a_manager.getActivity().getResources().getDimensionPixelSize(R.dimen.product_popup_alt_image_height));    
    }

    /**
     * Gets (and builds if necessary) the view cache. 
     * @return The cache.
     */
    protected ViewCache getViewCache()
    {
        View view = getView();
        // The cache lives in the view's tag, so a new view starts with no tag and gets a fresh
        // cache, while later calls on the same view reuse its widgets. The cast assumes nothing
        // else stores a tag on this view.
        ViewCache viewCache = (ViewCache) view.getTag();
        if (viewCache == null)
        {
            viewCache = new ViewCache();
            view.setTag(viewCache);
        }
        return viewCache;
    }
    
    @Override
    protected View getViewCacheView() {
    	// Builds the cache first if needed, then returns the view it captured.
    	return getViewCache().view;
    }

    @Override
    protected int getLayoutResourceId() 
    {
    	// ViewCache looks up its widgets in this layout, so the ids it uses must exist here.
    	return R.layout.popup_product;
    }
    
    /**
     * Fills the popup when the product info is ready.
     */
    @Override
    public void onProductReady(Product productInfo)
    {
        // A null product counts as a catalog miss: it is metered and shown as the no-products
        // error, and m_productInfo keeps its earlier value.
        if (productInfo == null)
        {
            MManager.incrementCount("ImageCatalogFail");
            setError(m_manager.getActivity().getResources().getString(R.string.no_products_found));
            return;
        }
        m_productInfo = productInfo;
        fillProduct(productInfo);
        // Set before drawing alternates so that alternates arriving later through
        // setAlternateAsins' listener are drawn at once.
        m_productShowing = true;
        // Alternates that arrived before the product were stored but not drawn; they are drawn
        // now.
        if (m_alternateProducts != null)
        {
        	showAlternates();
        }
        // Runs last, so main is revealed only after it has been filled.
        unbusy();
    }

    /**
     * Handles an error during the product search.
     */
	@Override
	public void onError(Exception e) 
	{
		// Errors that arrive after a product is already stored are only logged; before that, the
		// popup is hidden and handlePISAError takes over.
		FlowLog.e(TAG, "onError " + e);
		if (m_productInfo == null)
		{
			hide(true);
			handlePISAError();
		}
	}

	/**
	 * Handles the case where the specified product was not found.
	 */
    @Override
    public void onProductNotFound(FlowProductNotFoundInfo a_flowProductNotFoundInfo) 
    {
    	String not_found = null;
    	Activity activity = m_manager.getActivity();
		// Only barcode and ASIN requests get a message, filled with the barcode or ASIN that
		// missed. Any other request type returns without touching the popup.
		switch (a_flowProductNotFoundInfo.getRequestType())
		{
		case BARCODE:
			not_found = activity.getResources().getString(R.string.barcodeNotFound, a_flowProductNotFoundInfo.getBarcode());
			break;
		case ASIN:
			not_found = activity.getResources().getString(R.string.asinNotFound, a_flowProductNotFoundInfo.getAsin());
			break;
		default:
			return;
		}
		setError(not_found);
    }

    
    /**
     * Fills the product portion of this product popup when it's active.
     */
    @Override
    protected void fillView()
    {
        // Optional parts are hidden first so each refill starts without media or alternates;
        // showAlternates below may bring the alternates back.
        hideOptionalParts();
        // The error state wins and is replayed from m_errorMessage. With no product and no lookup
        // in progress the spinner starts, and with a product the content is refilled. A null
        // product while already busy leaves the view as it is.
        if (m_error)
        {
            setError(m_errorMessage);
        }
        else if (m_productInfo == null && !m_busy)
        {
        	busy();
        }
        else if (m_productInfo != null)
        {
            fillProduct(m_productInfo);
            m_productShowing = true;
            if (m_alternateProducts != null)
            {
            	showAlternates();
            }
            unbusy();
        }
        if (m_view != null)
        {
        	// Resets the size to wrap content on every fill, so the popup fits whichever parts are
        	// now visible.
        	m_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        			FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

	/**
	 * Stores the list and, only if it is non-empty, starts an asynchronous lookup of at most
	 * max_popup_alternates_max products. A null or empty list is stored and starts nothing.
	 */
	public void setAlternateAsins(List<String> a_alternates_asins)
	{
	    alternateAsins = a_alternates_asins;
	    
		if (alternateAsins != null && !alternateAsins.isEmpty()) 
		{
		    int MAX_ALTERNATES = m_manager.getActivity().getResources().getInteger(R.integer.max_popup_alternates_max);
		    // For example, 7 ASINs with a cap of 5 looks up the first 5, while the label later
		    // still counts all 7.
		    int num_to_get = Math.min(alternateAsins.size(), MAX_ALTERNATES);		    
			new FlowProductListLookup(
			    m_manager.getActivity(),
			    alternateAsins.subList(0, num_to_get),
			                        new FlowProductListListener() 
    			{
					@Override
					public void onListReady(List<Product> a_product_list) 
					{
					    // Stored first so that a product arriving later draws the alternates in
					    // onProductReady or fillView; they are drawn now only if the product is
					    // already showing.
					    m_alternateProducts = a_product_list;
					    if (m_productShowing)
					    {
					    	showAlternates();
					    }
					    // Runs after every successful alternates lookup, whether or not the
					    // alternates were drawn.
					    addToHistory();
					}

					@Override
					public void onError(Exception e) {
						FlowLog.e(TAG, "onError", e);
						// On failure the alternates are simply left out.
					}
			    });
		}
	}

	// show product alternates on a popup
	private void showAlternates()
	{
		// Passes the full ASIN count, not the number of products fetched, as the total shown in
		// the label.
		showAlternates(m_alternateProducts, getAlternateAsins().size());
	}

    @Override
    protected void afterRotationChanged(Object a_userData)
    {
        // Replays onProductReady with the stored product so the refreshed view is filled again,
        // alternates included. Before a product arrives nothing is redone.
        if (m_productInfo != null)
        {
            onProductReady(m_productInfo);
        }
    }
    
    /**
     * Fills the popup widgets with relevant content:
     * 
     * 1. Title, rating, reviews, image, price, and shipping/sold-by context.
     * 2. New/used offers if applicable.
     * 3. Media (full view).
     * 4. The "buy now" button (full view).
     * 
     * @param prod The product to show.
     */
    protected void fillProduct(Product prod)
    {
    	// m_isCompact selects the layout; the compact fill hides detailedView and the detailed
    	// fill shows it.
    	if (m_isCompact)
    	{
    		fillProductCompact(prod);
    	}
    	else
    	{
    		fillProductDetailed(prod);
    	}
		
		// Re-evaluated on every fill, so a change in lock state shows up at the next fill.
		if (isLocked())
		{
			getViewCache().filler.setVisibility(View.VISIBLE);
		}
		else
		{
			getViewCache().filler.setVisibility(View.GONE);
		}
    }
    
    private void fillProductCompact(final Product productInfo)
    {
    	ViewCache vc = getViewCache();
    	BasicProductInfo bpi = productInfo.getBasicProduct();

    	// Fill the general information.
    	fillBasic(productInfo, vc);
		fillPrice(productInfo, vc);
		// Seller, badge and shipping-cost context apply only to supported products with a price
		// from getPrice(false) and a basic offer listing. A supported product without that price
		// falls back to the used-and-new summary.
		boolean showShipping = false;
		// Get the correct context on the item.
		if (FlowProduct.isSupported(productInfo))
		{
    		if (productInfo.getBasicProduct().getPrice(false) != null)
    		{
    			// This is a product that is currently available, and has a retail
    			// price. We'll give you context on it.
    		    if (bpi.isBasicOfferListingAvailable())
    		 	{
    		 		fillSoldBy(bpi, vc);
    		 		if (bpi.isEligibleForPrimeShipping())
    		 		{
    		 			vc.prime.setVisibility(View.VISIBLE);
    		 		}
    		 		else
    		 		{
    		 			vc.prime.setVisibility(View.GONE);
    		 			// Shipping cost shows only when the badge is hidden and the cost string is
    		 			// non-empty.
    		 			if (bpi.getShippingPrice() != null && !bpi.getShippingPrice().isEmpty())
    		 			{
    		 				showShipping = true;
    		 			}
    		 		}
    		 		vc.usedAndNew.setVisibility(View.GONE);
    		 	}
    		}
    		else if (productInfo.getBasicProduct().getUsedAndNewSummary() != null)
    		{
    			// This item isn't available directly. Show the new/used block.
				OffersSummary used = productInfo.getBasicProduct().getUsedAndNewSummary();
				// Needs at least one offer and a lowest price; for example, 3 offers fill
				// usedAndNewFormat with 3 and that lowest price.
				if (used != null && used.getCount() > 0 &&
						used.getLowestPrice() != null)
				{
					vc.usedAndNew.setText(m_manager.getActivity().getResources().getString(R.string.usedAndNewFormat, used.getCount(), used.getLowestPrice()));
					vc.usedAndNew.setVisibility(View.VISIBLE);
				}
				else
				{
					vc.usedAndNew.setVisibility(View.GONE);
				}
    		}
		}
		else
		{
			// Unsupported product: no new/used block.
			vc.usedAndNew.setVisibility(View.GONE);
		}
        if (showShipping)
        {
            vc.shipping.setText(productInfo.getBasicProduct().getShippingPrice());
            vc.shippingRow.setVisibility(View.VISIBLE);
        }
        else
        {
        	vc.shippingRow.setVisibility(View.GONE);
        }
    	if (m_isCompact && m_queryString != null && !m_queryString.isEmpty())
    	{
            vc.queryStringView.setVisibility(View.GONE);

    	    vc.queryStringViewCompact.setVisibility(View.VISIBLE);
    	    vc.queryStringCompact.setText(m_queryString);
    	    vc.queryStringViewCompact.setOnClickListener(new View.OnClickListener() {
    	        
    	        @Override
    	        public void onClick(View a_v)
    	        {
    	            MManager.incrementCount("ClickCountTextSearchedOnAmazon");
    	            // Splits on single spaces, so "red wool hat" gives three words, and a double
    	            // space yields an empty entry between words.
    	            m_manager.popupOCRChooser(Arrays.asList(m_queryString.split(" ")));
    	        }
    	    });
    	}
    	else
    	{
    	    vc.queryStringViewCompact.setVisibility(View.GONE);
    	}
    	// The compact fill never shows the detailed section.
    	vc.detailedView.setVisibility(View.GONE);
    }
    
	private void fillProductDetailed(final Product productInfo)
    {
    	final ViewCache vc = getViewCache();
    	final BasicProductInfo bpi = productInfo.getBasicProduct();
    	fillBasic(productInfo, vc);
    	fillPrice(productInfo, vc);
   	
		// Hidden until ErrorReportingUtil hands back a click listener through the callback, which
		// may arrive after this fill returns.
		vc.reportErrorContainer.setVisibility(View.GONE);
		ErrorReportingUtil.getErrorReportingOnClickListener(
				m_manager.getActivity(),
				productInfo.getAsin(),
				new ErrorReportingUtil.ErrorReportListenerCallback() {

					@Override
					public void onReady(View.OnClickListener a_listener) {
						vc.reportErrorContainer.setOnClickListener(a_listener);
						vc.reportErrorContainer.setVisibility(View.VISIBLE);
					}
					
				},
				true);

		Button buy_now_button = (Button) vc.buyNow;
		// The button label comes from FlowProduct.getBuyActionText for this product's basic info.
		buy_now_button.setText(FlowProduct.getBuyActionText(m_manager.getActivity(), bpi));
		vc.buyNow.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Activity activity = m_manager.getActivity();
				if (bpi != null)
				{
					// Records the buy click with this product's ASIN and m_queryId for relevance
					// metrics, then opens the product details web page.
					MManager.incrementCount("ClickCountBuy");
					MManager.addRelevanceEvent("ClickCountBuy", productInfo.getBasicProduct().getAsin(), m_queryId);
					AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(
				    activity, productInfo.getBasicProduct().getAsin());
				}
				else
				{
					FlowLog.e(TAG, "Attempt to buy product withouth product info");
					Toast.makeText(activity, "There was an error buying this product", Toast.LENGTH_SHORT).show();
				}
			}

		});
		// Unlike the compact fill, this path also hides soldBy when there is no price or the
		// product is unsupported, and hides the badge for unsupported products.
		boolean showShipping = false;
		// Only supported products get the "sold by" context.
		if (FlowProduct.isSupported(productInfo))
		{
    		if (productInfo.getBasicProduct().getPrice(false) != null)
    		{
    		    if (bpi.isBasicOfferListingAvailable())
    		 	{
    		 		fillSoldBy(bpi, vc);
    		 		// Read as a boxed Boolean; null counts as not eligible.
    		 		Boolean isEligibleForPrime = bpi.isEligibleForPrimeShipping();
    		 		if (isEligibleForPrime != null && isEligibleForPrime)
    		 		{
    		 			vc.prime.setVisibility(View.VISIBLE);
    		 		}
    		 		else
    		 		{
    		 			vc.prime.setVisibility(View.GONE);
    		 			if (bpi.getShippingPrice() != null && !bpi.getShippingPrice().isEmpty())
    		 			{
    		 				showShipping = true;
    		 			}
    		 		}
    		 		vc.usedAndNew.setVisibility(View.GONE);
    		 	}
    		}
    		else
    		{
    			vc.soldBy.setVisibility(View.GONE);
    			if (productInfo.getBasicProduct().getUsedAndNewSummary() != null)
    			{
    				OffersSummary used = productInfo.getBasicProduct().getUsedAndNewSummary();
    				if (used != null && used.getCount() > 0 &&
    						used.getLowestPrice() != null)
    				{
    					vc.usedAndNew.setText(m_manager.getActivity().getResources().getString(R.string.usedAndNewFormat, used.getCount(), used.getLowestPrice()));
    					vc.usedAndNew.setVisibility(View.VISIBLE);
    				}
    				else
    				{
    					vc.usedAndNew.setVisibility(View.GONE);
    				}
    			}
				else
				{
					vc.usedAndNew.setVisibility(View.GONE);
				}
    		}
		}
		else
		{
			vc.soldBy.setVisibility(View.GONE);
			vc.usedAndNew.setVisibility(View.GONE);
			vc.prime.setVisibility(View.GONE);
		}
        if (showShipping)
        {
            vc.shipping.setText(bpi.getShippingPrice());
            vc.shippingRow.setVisibility(View.VISIBLE);
        }
        else
        {
        	vc.shippingRow.setVisibility(View.GONE);
        }
		// Videos and audios
		View old_video = vc.view.findViewById(R.id.popup_video_parent);
		if (old_video != null)
		{
			vc.media.removeView(old_video);
		}
		View old_audio = vc.view.findViewById(R.id.popup_audio_parent);
		if (old_audio != null)
		{
			vc.media.removeView(old_audio);
		}

		// Audio takes priority: video is tried only when the product has no audio tracks.
		if (productInfo.isFetched(ProductField.MEDIA)) {
			if (!addAudio(productInfo)) {
				addVideo(productInfo);
			}
		}
		else
		{
			// Get the media asynchronously, since it takes another lookup.
			PISAMediaRequest req = new PISAMediaRequest(productInfo.getAsin(), productInfo.getBasicProduct().getProductGroupId());
			// Media not fetched with the product takes a second request. The result is stored on
			// the product, so later fills take the fetched branch; a failed request is ignored and
			// no media is added.
			PISAManager ipm = PISAManager.getInstance(m_manager.getActivity());
	        ipm.sendMediaRequest(new PISAResultSubscriber<Media>() {

                @Override
                public void onError(Exception a_e) {                    
                }
    
                @Override
                public void onCompleted(Media a_media) 
                {
                    productInfo.setMedia(a_media);
                    if (!addAudio(productInfo))
                    {
                        addVideo(productInfo);
                    }
                }
	        }, req);        
		}
        // Hide alternates; they are shown separately once loaded.
	    vc.alternatesBox.setVisibility(View.GONE);

		// Clears any error text left from an earlier state.
		vc.error.setVisibility(View.GONE);
		vc.detailedView.setVisibility(View.VISIBLE);

		// The detailed fill always hides the compact query row.
		vc.queryStringViewCompact.setVisibility(View.GONE);

		if (!m_isCompact && m_queryString != null && !m_queryString.isEmpty())
		{
		    vc.queryStringView.setVisibility(View.VISIBLE);
		    vc.queryString.setText(m_queryString);
		    vc.queryStringViewSelectable.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View a_v)
                {
                    MManager.incrementCount("ClickCountTextSearchedOnAmazon");
                    // Same word split as the compact row: the query is split on single spaces into
                    // words for the OCR chooser.
                    m_manager.popupOCRChooser(Arrays.asList(m_queryString.split(" ")));
                }
		        
		    });
		}
		else
		{
	        vc.queryStringView.setVisibility(View.GONE);
		}
		// This method does not set the buy button's visibility, so the count reflects whatever
		// state the layout gives it.
		if (vc.buyNow.getVisibility() == View.VISIBLE)
		{
			MManager.incrementCount("CountProductOverlayWithBuyButton");
		}
    }

	/**
	 * A product without a price hides the whole row. When isPriceViolatesMAP is set, the label is
	 * hidden and a see-details message shows at the micro size in place of the price; otherwise
	 * the price shows at the small size. Both branches set the size because the same view may hold
	 * the other one from an earlier fill.
	 */
	private void fillPrice(Product prod, final ViewCache vc) {
		if (prod.getBasicProduct().getPrice(false) != null)
		{
			if (prod.getBasicProduct().isPriceViolatesMAP())
			{
				vc.priceLabel.setVisibility(View.GONE);
				vc.price.setText(R.string.seeDetailsForPrice);
				vc.price.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					m_manager.getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_micro));
			}
			else
			{
				vc.priceLabel.setVisibility(View.VISIBLE);
				vc.price.setText(prod.getBasicProduct().getPrice(false));
				vc.price.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						m_manager.getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_small));
			}
			vc.priceRow.setVisibility(View.VISIBLE);
		}
		else
		{
			vc.priceRow.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty merchant name hides the row; isEmpty is called directly, so the name must not be
	 * null. A merchant for which isMerchantAmazon holds gets a fixed string. One for which
	 * isFulfilledByAmazon holds gets sold-by with its name, and any other gets ships-and-sold-by
	 * with its name.
	 */
	private void fillSoldBy(BasicProductInfo bpi, final ViewCache vc) 
	{
		String soldbyString = null;
		String merchantName = bpi.getMerchantName();
		
		if (!merchantName.isEmpty())
		{
			if (bpi.isMerchantAmazon())
			{
				soldbyString = m_manager.getActivity().getResources().getString(R.string.shipsAndSoldByAmazonPopup);
			}
			else if (bpi.isFulfilledByAmazon())
			{
				soldbyString = m_manager.getActivity().getResources().getString(R.string.soldByPopup, merchantName);
			}
			else
			{
				soldbyString = m_manager.getActivity().getResources().getString(R.string.shipsAndSoldByPopup, merchantName);
			}
		}
		if (soldbyString == null)
		{
			 vc.soldBy.setVisibility(View.GONE);
		}
		else
		{
			vc.soldBy.setVisibility(View.VISIBLE);
			vc.soldBy.setText(soldbyString);
		}
	}

    
    private void fillBasic(final Product productInfo, final ViewCache vc) {
    	// Basic information immediately:
    	// Title, rating, reviews, image.
    	final BasicProductInfo basic = productInfo.getBasicProduct();
    
		vc.title.setText(basic.getTitle());
		vc.image.setImageBitmap(productInfo.getThumbnail());
		// A rating of zero or less counts as no rating and hides the row.
		if (basic.getAverageOverallRating() > 0)
		{
			vc.rating.setRating(basic.getAverageOverallRating());
			vc.rating_row.setVisibility(View.VISIBLE);
		}
		else
		{
			vc.rating_row.setVisibility(View.GONE);
		}
		
		if(productInfo.getBasicProduct().getRatings() != null){
			int totalNumberOfReviews = productInfo.getBasicProduct().getRatings().getTotalReviewCount();
			// For example, 12 reviews show as "(12)" and zero as empty text; when the ratings
			// object is absent the text is left unchanged.
			vc.reviews.setText(totalNumberOfReviews > 0 ? "(" + totalNumberOfReviews + ")" : "");
		}
		

		// Tapping the product area records detail-page metrics and the click-to-details count,
		// then opens the details page for this product's ASIN.
		vc.product.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				MManager.incrementCount("ClickCountDetailpage");
				MManager.incrementCount("ClickCountProductDetailsFromOverlay");
				MManager.addRelevanceEvent("ClickCountProductDetailsFromOverlay", productInfo.getBasicProduct().getAsin(), m_queryId);
				
				incrementClickToDetails();
				
				Activity activity = m_manager.getActivity();
				AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(
				    activity, productInfo.getAsin());
			}
		});
	}
    
	  // Show alternate matches. Similar or compatible products.
	protected void showAlternates(List<Product> alternates, Integer numAlternatesTotal)
	{
	    // Alternates appear only in the detailed layout. Compact popups and null or empty lists
	    // leave the box as it was.
	    if (!m_isCompact)
	    {
	    
    	    final ViewCache vc = getViewCache();
    		if (alternates != null && alternates.size() > 0) 
    		{
    			// Removes every row after the first child, so repeated calls replace rows instead
    			// of appending; with 4 children, 3 are removed.
    			vc.alternateList.removeViews(
    			    1, vc.alternateList.getChildCount() - 1);
    			// A null total falls back to the number of products passed in.
    			if (numAlternatesTotal == null)
    			{
    			    numAlternatesTotal = alternates.size();
    			}
    			vc.alternateLabel.setText(
    				m_manager.getActivity().getResources().getString(R.string.alternateMatchesFormat, numAlternatesTotal));
    			// Two caps apply: max_popup_alternates_max limits how many are looked up, and
    			// max_popup_alternates limits how many rows are drawn here.
    			int MAX_ALTERNATES = m_manager.getActivity().getResources().getInteger(R.integer.max_popup_alternates);
    		    for (int i = 0; i < MAX_ALTERNATES && i < alternates.size(); ++i)
    		    {
    				final Product productInfo = alternates.get(i);
    		        View rowView = m_manager.getActivity().getLayoutInflater().inflate(
    		        	R.layout.popup_alternate_row, vc.alternateList, false);
    		        // Uses the thumbnail when present. Otherwise the image loads asynchronously
    		        // from the image URL, bounded by altImageDimension, and is set on this row's
    		        // view when it arrives.
    		        Bitmap image = productInfo.getThumbnail();
    		        if (image != null)
    	        	{
    		        	((ImageView)rowView.findViewById(R.id.alternate_image)).setImageBitmap(image);
    	        	}
    	        	else
    	        	{
    	        		if(productInfo.getBasicProduct() != null){
            	        	final View altView = rowView;
            	        	ImageLoader.getInstance().loadImage(productInfo.getBasicProduct().getImageUrl(), new ImageLoader.ImageLoaderListener() {
            					
            					@Override
            					public void imageLoaded(Bitmap a_bmp, int a_l) {
            						ImageView alternateImage = (ImageView)altView.findViewById(R.id.alternate_image); 
            						alternateImage.setImageBitmap(a_bmp);
            					}
            				} , false, true, 0, altImageDimension);
    	        		}
    	        	}
    				
    		        if(productInfo.getBasicProduct() != null){
        		        TextView title = (TextView)rowView.findViewById(R.id.alternate_title);
        		        title.setText(productInfo.getBasicProduct().getTitle());    		        
        		        Stars rating = (Stars)rowView.findViewById(R.id.alternate_rating);
        		        rating.setRating(productInfo.getBasicProduct().getAverageOverallRating());
    		   
        		        TextView price = (TextView)rowView.findViewById(R.id.alternate_price);
        		        price.setText(productInfo.getBasicProduct().getPrice(true));
    		        }
    		        // With more than two alternates the rows aren't clickable; the box opens the full list.
    		        if (numAlternatesTotal > 2) 
    		        {
    		        	// Kill the listener from the item, use a unified one for all alts
    		        	rowView.setClickable(false);
    		        }
    		        else
    		        {
    		        	rowView.setFocusable(true);
        				rowView.setOnClickListener(new View.OnClickListener() 
        				{
        					@Override
        					public void onClick(View v) 
        					{
        						MManager.incrementCount("ClickCountAlternatematchesDetail");
        						MManager.incrementCount("ClickCountDetailpage");
        						MManager.addRelevanceEvent("ClickCountDetailpage", productInfo.getAsin(), m_queryId);
        						Activity activity = m_manager.getActivity();
        						AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(
        				            activity, productInfo.getAsin());
        					}
        				});
    		        }
    		        vc.alternateList.addView(rowView);
    		    }
    		    vc.alternatesBox.setVisibility(View.VISIBLE);
    		    vc.alternatesBox.setOnClickListener(new View.OnClickListener()
    		    {
    		        @Override
    		        public void onClick(View a_view)
    		        {
    		        	MManager.incrementCount("ClickCountAlternatematches");
    		        	MManager.addRelevanceEvent("ClickCountAlternatematches", m_asin, m_queryId);

    		            Activity activity = m_manager.getActivity();
    		            Intent alternatesIntent = new Intent(activity, AlternatesActivity.class); 
    		            alternatesIntent.putExtra(activity.getString(R.string.extraQueryId), m_queryId);
    		            // Hands the alternates screen the query id and a new list holding every
    		            // stored ASIN, not just the drawn rows.
    		            alternatesIntent.putStringArrayListExtra(activity.getString(R.string.extraAsinsList), new ArrayList<String>(getAlternateAsins()));
    		            activity.startActivity(alternatesIntent);
    		       }
    		    });
    		}
	    }
	}
	

	/**
	 * Replaced on every addVideo call; popDown, onPause and onResume act on the latest one.
	 */
	private VideoController videoController;
		
	/**
	 * Creates a controller for the product's videos. With at least one video, it replaces the
	 * media area's content with the video layout and returns true; otherwise it returns false and
	 * leaves the area alone.
	 */
	private boolean addVideo(Product productInfo) 
	{
		boolean hasVideos = true;
		FlowActivity activity = m_manager.getActivity();
		videoController = new VideoController(activity, activity, 1,
					activity.getResources().getDimensionPixelSize(R.dimen.product_popup_video_width),
				    activity.getResources().getDimensionPixelSize(R.dimen.product_popup_video_height));
		videoController.initVideos(productInfo);
		if (videoController.getNumVideos() > 0)
		{
			final ViewCache vc = getViewCache();
			vc.media.setVisibility(View.VISIBLE);
	        vc.media.removeAllViews();
	        activity.getLayoutInflater().inflate(
	        	R.layout.popup_product_video, vc.media);
	        videoController.setupVideos(vc.media, null);
	        videoController.setVideoPlayerListener(new VideoController.VideoPlayerListener() 
	        {
                
                @Override
                public void onStop() {
                }
                
                @Override
                public void onPlay() {
                    // Starting playback locks the popup; lock() would refill it and drop the playing video.
                    lockForAudio();
                }
            });
		}
		else
		{
			hasVideos = false;
		}
		return hasVideos;
	}

	/**
	 * Replaced on every addAudio call, like videoController, and paused, resumed and stopped with
	 * the popup.
	 */
	private AudioController audioController;
		
	/**
	 * Creates a controller for the product's audio. With at least one track, it replaces the media
	 * area's content with the audio layout, passing max_popup_audio_tracks to setupAudio, and
	 * returns true; otherwise it returns false.
	 */
	private boolean addAudio(Product productInfo) 
	{
		boolean hasAudio = false;
		Activity activity = m_manager.getActivity();
		audioController = new AudioController(activity);
		audioController.initAudios(productInfo);
		if (audioController.getNumAudioTracks() > 0)
		{
			final ViewCache vc = getViewCache();
			vc.media.setVisibility(View.VISIBLE);
	        vc.media.removeAllViews();
	        activity.getLayoutInflater().inflate(
	        	R.layout.popup_product_audio, vc.media);
	        audioController.setupAudio(
	        	(LinearLayout)vc.media.findViewById(R.id.popup_audio_content), m_manager.getActivity().getResources().getInteger(R.integer.max_popup_audio_tracks));
	        audioController.setAudioPlayerListener(
	                    new AudioController.AudioPlayerListener() 
			        {
                        @Override
                        public void onStop() 
                        {
                        }
                        @Override
                        public void onPlay() 
                        {
                            // Starting audio playback calls lockForAudio, as video playback does.
                            lockForAudio();
                        }
			        });
	        hasAudio = true;
		}
		return hasAudio;
	}
	
	/**
	 * When you pop down, you've got to stop the ongoing video and audio.
	 */
    @Override
    protected void popDown(boolean fast)
	{
        // Stops both players and the spinner animation before the superclass pops the view down,
        // so playback doesn't continue past the popup.
        final ViewCache vc = getViewCache();
        if (videoController != null)
        {
            videoController.stopVideo();
        }
        if (audioController != null)
        {
            audioController.stopAudio();
        }
        if (vc != null)
        {
	        vc.busy.clearAnimation();
        }
		// m_error is passed on as the fast flag, and the caller's fast argument is not used.
		super.popDown(m_error);
	}
    
    @Override
    public boolean recreateOnOrientationChange()
    {
    	// Returning true opts this popup into recreation when the orientation changes.
    	return true;
    }
    
    @Override
    protected void onPause() 
    {
        // The null checks cover popups that never added media.
        super.onPause();
        if (videoController != null)
        {
            videoController.onPause();
        }
        if (audioController != null)
        {
            audioController.onPause();
        }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        if (videoController != null)
        {
        	videoController.onResume();
        }
        if (audioController != null)
        {
        	audioController.onResume();
        }
    }

	/**
	 * Returns the stored list itself, which may be null.
	 */
	public List<String> getAlternateAsins() {
		return alternateAsins;
	}
    
	public void setQueryString(String a_queryString)
	{
	    m_queryString = a_queryString;
	}
	
	/**
	 * Compact popups hide nothing here; showAlternates also skips them.
	 */
	protected void hideOptionalParts()
	{
	    if (!m_isCompact)
	    {
    	    final ViewCache vc = getViewCache();
    		vc.media.setVisibility(View.GONE);
    		vc.alternatesBox.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Marks a lookup in progress so fillView does not restart it. It hides the content and the
	 * error, then starts the spinner.
	 */
	protected void busy()
	{
		m_busy = true;
		final ViewCache vc = getViewCache();
		
		vc.detailedView.setVisibility(View.GONE);
		vc.main.setVisibility(View.INVISIBLE);
		vc.error.setVisibility(View.GONE);
		vc.busy.setVisibility(View.VISIBLE);

		vc.busy.startAnimation(vc.busyAnimation);		
	}
	
	/**
	 * Reveals main and stops the spinner, but leaves detailedView and the error view as set
	 * elsewhere.
	 */
	protected void unbusy()
	{
		m_busy = false;
		final ViewCache vc = getViewCache();
		vc.main.setVisibility(View.VISIBLE);
		vc.busy.setVisibility(View.GONE);
		vc.busy.clearAnimation();
	}
	
	/**
	 * Records the message so fillView can replay it, ends any busy state and swaps main for the
	 * error text. m_error stays set until setNoError.
	 */
	protected void setError(String a_error)
	{
		m_error = true;
		m_errorMessage = a_error;
		final ViewCache vc = getViewCache();
		unbusy();
		vc.main.setVisibility(View.INVISIBLE);
		vc.error.setText(a_error);
		vc.error.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the flag and message and hides the error text with INVISIBLE; main is not made
	 * visible again here.
	 */
	protected void setNoError()
	{
		m_error = false;
		m_errorMessage = "";
		final ViewCache vc = getViewCache();
		vc.error.setVisibility(View.INVISIBLE);
	}
}
