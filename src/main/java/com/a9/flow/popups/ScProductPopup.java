/*
 * Shows a supplemental catalog product in a popup, either from a list of SKUs it looks up itself
 * or from products handed to it already fetched. setProductSKUs sends a PISA details request whose
 * callback keeps only SC products, records the SKUs of any extra matches in mAlternates, and then
 * calls onProductReady and onAlternatesReady. setProducts takes the same two steps with a list it
 * is given. onProductReady sets the title and asks for an error-report click listener; that
 * listener's callback writes the history entry with a thumbnail and shows the error-report button.
 * fillView shows a progress state while mProductInfo is null and otherwise wires the detail,
 * brand-search and title-search rows, with child views looked up once through a ViewCache stored
 * in the root view's tag.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.activities.ScProductDetailsActivity;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.a9.pisa.PISAManager;
import com.a9.pisa.details.PISAProductDetailsRequest;
import com.a9.pisa.details.PISAProductDetailsResponse;
import com.a9.pisa.product.ProductBase;
import com.a9.pisa.product.fields.SCProductInfo;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplemental Catalog product popup
 */
public class ScProductPopup extends Popup {
	private static final String TAG = "ScProductPopup";

	/**
	 * Stays null until a product arrives, and fillView treats null as the loading state.
	 */
	private SCProductInfo mProductInfo;
	/**
	 * SKUs of the matches after the first one, passed to the history entry; stays null when only
	 * one product matched.
	 */
	private List<String> mAlternates;
	private String mBarcode;
	/**
	 * Compressed thumbnail set by setThumbnail and forwarded to the details activity; it stays
	 * null unless the error-report callback ran with history enabled.
	 */
	private byte [] mThumbnail;

	/**
	 * a_isOneShot decides whether the popup floats, and the popup registers itself as active only
	 * after all its fields are set.
	 */
	public ScProductPopup(PopupManager a_manager, PointF a_point, String barcode, int a_id, boolean a_addToHistory, boolean a_isOneShot, String a_decodeId) {
		super(a_manager, a_point, a_id, a_decodeId);
		mProductInfo = null;
		mBarcode = barcode;
		m_addToHistory = a_addToHistory;
		m_isFloatingPopup = a_isOneShot;
		mAlternates = null;
		
		a_manager.setActive(this);
	}
	
	/**
	 * History is written inside the asynchronous error-report callback, so it reads mAlternates as
	 * it stands then; both callers set mAlternates before calling here, so the entry includes the
	 * alternates.
	 */
	public void onProductReady(final SCProductInfo res) {
		ViewCache vc = getViewCache();
		mProductInfo = res;
		vc.titleTv.setText(mProductInfo.getTitle());

		ErrorReportingUtil.storeUpdate(m_uId, 
				mBarcode, 
				mProductInfo, 
				m_manager.getDegrees());
		
		ErrorReportingUtil.getErrorReportingOnClickListener(m_manager.getActivity(), 
				res.getUCSKU(), 
				new ErrorReportingUtil.ErrorReportListenerCallback() {
			@Override
			public void onReady(final View.OnClickListener erl) {
				
				// The history insert runs only when history is enabled; a failed insert is logged
				// and skipped, so the error-report button below still appears.
				if (m_addToHistory) {
					// The stored report for this SKU supplies the decode frame and the rotation
					// used to build the history thumbnail.
					ErrorReportingUtil.ErrorReport er = ErrorReportingUtil.getErrorReport(mProductInfo.getUCSKU()); 
					byte[] compressed = ItemUtil.getCompressedRotatedThumbnail(er.getDecodeFrame(), er.getDegreesToRotateImage());
					setThumbnail(compressed);
					try {
						ProductHistory.addScProduct(mProductInfo, 
								mAlternates, 
								mBarcode, 
								ScanType.SUPPLEMENTAL_CATALOG, 
								compressed);
					} catch (Exception e) {
						FlowLog.e(TAG, "Error inserting item into database", e);
						// Silently continue
					}
				}
				ViewCache vc = getViewCache();
				vc.errorReporting.setVisibility(View.VISIBLE);
				vc.errorReporting.setOnClickListener(erl);
			}
		}, true);
		
		// Hides the spinner; fillView then takes its non-null branch and shows the main layout.
		vc.progressBar.setVisibility(View.GONE);
		fillView();
	}
	
	public void onAlternatesReady(final List<SCProductInfo> alternates) {
		
		ListView alternatesLayout = getViewCache().alternatesLayout;
		alternatesLayout.setVisibility(View.VISIBLE);
		
		// Adds the header only when none exists, so a second call does not stack a second
		// "alternate matches" header.
		if (alternatesLayout.getHeaderViewsCount() == 0) {
			TextView header = new TextView(m_manager.getActivity());
			header.setText(m_manager.getActivity().getString(R.string.alternateMatches));
			alternatesLayout.addHeaderView(header);
		}
		
		alternatesLayout.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView result = null;
				// Every row this adapter creates is a plain TextView, so a recycled view can be
				// cast back; a row reads like "SKU1 : Title".
				if (convertView != null) {
					result = (TextView) convertView;
				} else {
					result = new TextView(parent.getContext());
				}
				
				SCProductInfo product = alternates.get(position);
				result.setText(String.format("%s : %s", product.getUCSKU(), product.getTitle()));						
				return result;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return alternates.get(position);
			}

			@Override
			public int getCount() {
				return alternates.size();
			}

		});
	}
	
	/**
	 * The list must be non-empty and is changed in place: for [A, B, C], A becomes the main
	 * product, mAlternates holds the SKUs of B and C, and B and C are listed as alternates before
	 * A is shown.
	 */
	public void setProducts(List<SCProductInfo> alternates) {
		mProductInfo = alternates.remove(0);
		if (!alternates.isEmpty()) {
			mAlternates = new ArrayList<String>(alternates.size());
			for (SCProductInfo x : alternates) {
				mAlternates.add(x.getUCSKU());
			}
			onAlternatesReady(alternates);
		}
		onProductReady(mProductInfo);
	}
	
	/**
	 * Returns at once; the product arrives later through the request callback in load.
	 */
	public void setProductSKUs (List<String> SKUs) {
		load(SKUs);
	}
	
	/**
	 * Creates the cache on the first call for a view and reuses it from the tag afterwards, so a
	 * freshly inflated view gets its own fresh lookups.
	 */
	protected ViewCache getViewCache() {
		ViewCache vc;

		View v = getView();
		vc = (ViewCache) v.getTag();
		if (vc == null) {
			vc = new ViewCache();
			v.setTag(vc);
		}
		return vc;
	}

	@Override
	protected View getViewCacheView() {
		return getViewCache().view;
	}

	/**
	 * Left empty because the history entry is written in the error-report callback in
	 * onProductReady.
	 */
	@Override
	protected void addToHistory() {
	}

	@Override
	protected void fillView() {
		ViewCache vc = getViewCache();

		// Loading state: the spinner is shown, and the main and alternates sections stay hidden
		// until a product is set.
		if (mProductInfo == null) {
			vc.progressBar.setVisibility(View.VISIBLE);
			vc.mainLayout.setVisibility(View.GONE);
			vc.alternatesLayout.setVisibility(View.GONE);	
		} else {
			vc.mainLayout.setVisibility(View.VISIBLE);
			vc.titleTv.setText(mProductInfo.getTitle());
			
			// Compact mode hides the detailed section but keeps the title and the details row.
			if (m_isCompact) {
				vc.detailedView.setVisibility(View.GONE);
			} else {
				vc.detailedView.setVisibility(View.VISIBLE);
			}
	
			vc.productDetails.setVisibility(View.VISIBLE);
			// Each click listener reads mProductInfo when it is clicked, not when it is attached.
			vc.productDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MManager.incrementCount("ClickCountSupplementalCatalogDetailsFromOverlay");
					Activity a = m_manager.getActivity();
					Intent i = new Intent(a, ScProductDetailsActivity.class);
					i.putExtra("intent_extra_product", mProductInfo);
					i.putExtra("intent_extra_barcode", mBarcode);
					i.putExtra("intent_extra_thumbnail", mThumbnail);
					a.startActivity(i);
				}
			});
	
			// The brand row is shown only when a brand was extracted; its search uses the brand as
			// both the search terms and the brand filter.
			if (mProductInfo.getExtractedBrand() != null) {
				vc.showBrandString.setText(m_manager.getActivity().getResources().getString(
						R.string.show_brand_results, mProductInfo.getExtractedBrand()));
	
				vc.showBrandProducts.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View k_v) {
						Activity baseActivity = m_manager.getActivity();
						Intent i = new Intent(baseActivity, NewSearchActivity.class);
						i.putExtra("intent_extra_search_terms", mProductInfo.getExtractedBrand());
						i.putExtra("intent_extra_brand_filter", mProductInfo.getExtractedBrand());
						baseActivity.startActivity(i);
					}
				});
	
				vc.showBrandProducts.setVisibility(View.VISIBLE);
			} else {
				vc.showBrandProducts.setVisibility(View.GONE);
			}
	
			// Builds the title-search label from a string resource with the product title filled
			// into it.
			vc.searchTitleString.setText(m_manager.getActivity().getResources().getString(
					R.string.search_keyword_on_amazon, mProductInfo.getTitle()));
	
			vc.searchTitleOnAmazon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View k_v) {
					Activity a = m_manager.getActivity();
					Intent i = new Intent(a, NewSearchActivity.class);
					i.putExtra("intent_extra_search_terms", mProductInfo.getTitle());
					a.startActivity(i);
				}
			});
		}
  }
	
	/**
	 * Both failure paths (error and null or empty response, or one without SC products) go to
	 * handlePISAError.
	 */
	private void load(List<String> itemIds) {
		PISAManager
				.getInstance(m_manager.getActivity())
				.sendProductDetailsRequest(new PISAResultSubscriber<PISAProductDetailsResponse>() {

					@Override
					public void onError(final Exception e) {
						handlePISAError();
					}

					@Override
					public void onCompleted(final PISAProductDetailsResponse a_result) {
						// A null response, null product list or empty product list all count as a
						// failure.
						if (a_result == null || a_result.getProducts() == null || a_result.getProducts().isEmpty()) {
							handlePISAError();
						} else {
							List<SCProductInfo> result = new ArrayList<SCProductInfo>(a_result.getProducts().size());
							for (ProductBase y : a_result.getProducts()) {
								// Products of any type other than SC are dropped, and response
								// order is kept, so the first SC product becomes the main one.
								if (ProductBase.ProductType.SC.equals(y.getProductType())) {
									result.add((SCProductInfo) y);
								}
							}
							if (result.isEmpty()) {
								handlePISAError();
								return;
							}
							
							// Alternate SKUs are taken from everything after index 0 before the
							// list is shortened; for 3 SC products, mAlternates gets 2 SKUs.
							if (result.size() > 1) {
								mAlternates = new ArrayList<String>(result.size() - 1);
								for (SCProductInfo y : result.subList(1, result.size())) {
									mAlternates.add(y.getUCSKU());
								}
							}
							
							// remove(0) leaves only the alternates in result. Here the main
							// product is shown before the alternates list, the reverse of the
							// order in setProducts.
							onProductReady(result.remove(0));
							if (!result.isEmpty()) {
								onAlternatesReady(result);
							}
						}
					}

				}, new PISAProductDetailsRequest(itemIds));

	}
	
	public void setThumbnail(byte[] a_compressed) {
		// Save this off so the thumbnail can be passed forward to the details activity
		mThumbnail = a_compressed;
		ImageView imv = getViewCache().thumbnail;
		// Only shown when there is no barcode
		if (mBarcode == null || mBarcode.isEmpty()) {
			// The bytes are decoded into a bitmap only in this branch, so a thumbnail is never
			// decoded when a barcode is present.
			imv.setImageBitmap(BitmapFactory.decodeByteArray(a_compressed, 0, a_compressed.length));
			imv.setVisibility(View.VISIBLE);	
		} else {
			imv.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.popup_sc_product;
	}

    /**
     * Returning true has the popup rebuilt after a rotation instead of reused.
     */
    @Override
    public boolean recreateOnOrientationChange() {
            return true;
    }
    
    /**
     * Field initializers run once per cache and resolve every child from the current root view,
     * which must be the inflated popup_sc_product layout.
     */
    private class ViewCache 
    {	
	   View view = getView();
	    
       View   mainLayout = view.findViewById(R.id.product_popup_main);
       TextView titleTv = (TextView) view.findViewById(R.id.sc_product_popup_title);
       View detailedView = view.findViewById(R.id.sc_product_detailed);
       View productDetails = view.findViewById(R.id.sc_product_details_selectable);
       View showBrandProducts = view.findViewById(R.id.show_brand_products_layout);
       TextView showBrandString = (TextView) view.findViewById(R.id.show_brand_string);
       View searchTitleOnAmazon = view.findViewById(R.id.search_sc_title_layout);
       TextView searchTitleString = (TextView) view.findViewById(R.id.search_title_string);
       View progressBar = view.findViewById(R.id.flow_progress_bar);
       View errorReporting = view.findViewById(R.id.product_popup_error_reporting);
       ListView alternatesLayout = (ListView)view.findViewById(R.id.sc_product_alternates);
	   ImageView thumbnail = (ImageView) view.findViewById(R.id.product_popup_image);

   }
}
