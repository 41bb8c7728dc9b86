package com.a9.flow.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Html.TagHandler;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.product.Stars;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ErrorReportingUtil.ErrorReportListenerCallback;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.a9.pisa.PISAManager;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.SCProductInfo;
import com.a9.pisa.search.PISASearchModifiedRequest;
import com.a9.pisa.search.PISASearchModifiedResponse;
import com.a9.pisa.search.PISASearchModifiedResponse.AlternateResult;
import com.a9.pisa.subscriber.PISAResultSubscriber;
import com.a9.pisa.util.ImageLoader;
import com.a9.pisa.util.ImageLoader.ImageLoaderListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Shows a supplemental-catalog product and, under it, one block per alternate keyword query built
 * from its title, each with at most MAX_FTMR_RESULTS product rows. The search result arrives
 * through the PISAResultSubscriber callbacks.
 */
public class ScProductDetailsActivity extends DetailsActivity implements PISAResultSubscriber<PISASearchModifiedResponse> {
	public static final String INTENT_EXTRA_PRODUCT = "intent_extra_product";
	public static final String INTENT_EXTRA_BARCODE = "intent_extra_barcode";

	public static final String INTENT_EXTRA_THUMBNAIL = "intent_extra_thumbnail";
	
	public static final String INTENT_EXTRA_SKU = "intent_extra_sku";
	public static final String INTENT_EXTRA_TITLE = "intent_extra_title";
	public static final String INTENT_EXTRA_BRAND = "intent_extra_brand";
	
	private static final String TAG = ScProductDetailsActivity.class.getSimpleName();

	private SCProductInfo mProduct = null;
	private String mBarcode = null;
	private byte[] mThumbnail;
	private int mImageDimension;
	/**
	 * Rows shown per alternate result before the "show all results" link takes over. With 2, the
	 * third product turns on the link and ends that block.
	 */
	private static final int MAX_FTMR_RESULTS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sc_product_details);

		// A serialized SCProductInfo extra takes precedence. The separate SKU, title and brand
		// extras are read only when it is absent.
		mProduct = (SCProductInfo) getIntent().getSerializableExtra(INTENT_EXTRA_PRODUCT);
		mBarcode = getIntent().getStringExtra(INTENT_EXTRA_BARCODE);
		// The larger of the row image width and height is passed to ImageLoader as its single size
		// bound.
		mImageDimension = Math.max(getResources().getDimensionPixelSize(R.dimen.product_list_image_width), getResources().getDimensionPixelSize(
				R.dimen.product_list_image_height));

		mThumbnail = getIntent().getByteArrayExtra(INTENT_EXTRA_THUMBNAIL);
		
		// If no SCProductInfo object is sent, create an object using passed sku and title.
		if (mProduct == null) {
			mProduct = new SCProductInfo();
			mProduct.setUCSKU(getIntent().getStringExtra(INTENT_EXTRA_SKU));
			mProduct.setTitle(getIntent().getStringExtra(INTENT_EXTRA_TITLE));
			mProduct.setExtractedBrand(getIntent().getStringExtra(INTENT_EXTRA_BRAND));
			
			// Couldn't find SKU or title, so show error
			if ((mProduct.getUCSKU() == null) && (mProduct.getTitle() == null)) {
				FlowLog.e(TAG, "No UCSKU and title given.");
				handleError();
			}
		}

		// initView relies on mProduct being non-null, which the fallback block above ensures.
		initView();

		startLoad();
	}

	/**
	 * Populates views with the title and creates the error reporting action
	 */
	private void initView() {
		
		// There's no UCSKU, but there was a title. That means we only show FTMR results
		if (mProduct.getUCSKU() == null) {
			((ViewGroup) findViewById(R.id.sc_product_details_page)).removeAllViews();
		}
		// If there's a UCSKU, we show the product_menu and an error reporting menu item
		else {

			TextView title = (TextView) findViewById(R.id.sc_product_title);
			title.setText(mProduct.getTitle());
		
		
			// ADDING MENU ITEMS

			List<Integer> actions = new ArrayList<Integer>();

			actions.add(R.id.action_share);

			// Save and delete are mutually exclusive and chosen by whether history already holds
			// this UCSKU. saveItem calls toggleDeleteAndSave to swap them afterwards.
			if (ProductHistory.hasHistoryItem(mProduct.getUCSKU())) {
				actions.add(R.id.action_delete);
			}
			else {
				actions.add(R.id.action_save);
			}

			setActions(actions);
			
			View showBrandProducts = findViewById(R.id.show_brand_products);
			if (mProduct.getExtractedBrand() != null && !mProduct.getExtractedBrand().isEmpty()) {
				showBrandProducts.setVisibility(View.VISIBLE);
				TextView showBrandString = (TextView) findViewById(R.id.show_brand_string);
				showBrandString.setText(getResources().getString(R.string.show_brand_results, mProduct.getExtractedBrand()));
				showBrandProducts.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ScProductDetailsActivity.this, NewSearchActivity.class);
						// when searching a brand, send the brand as the search terms, but also send an intent extra
						// letting that activity know which brand we were searching (and which to filter against)
						intent.putExtra("intent_extra_search_terms", mProduct.getExtractedBrand());
						// This key has the same value as
						// SmartRefinementsActivity.INTENT_EXTRA_REFINEMENT_BRAND_FILTER.
						intent.putExtra("intent_extra_brand_filter", mProduct.getExtractedBrand());
						startActivity(intent);						
					}
				});
			}
			else {
				showBrandProducts.setVisibility(View.GONE);
			}

			// The error-report button stays as laid out until this callback supplies a listener.
			// Only then is it made visible.
			ErrorReportingUtil.getErrorReportingOnClickListener(this, mProduct.getUCSKU(), new ErrorReportListenerCallback() {

				@Override
				public void onReady(OnClickListener listener) {
					View errorReporting = findViewById(R.id.error_reporting);
					errorReporting.setOnClickListener(listener);
					errorReporting.setVisibility(View.VISIBLE);
				}
			}, false);
		}
	}

	@Override
	protected void startLoad() {
		super.startLoad();
		MManager.incrementCount("ModifiedTextSearchCount");
		// The search is keyed on the title alone, so a title with no UCSKU still gets alternate
		// results. The outcome comes back in onCompleted or onError.
		PISAManager.getInstance(this).sendSearchModifiedRequest(this, new PISASearchModifiedRequest(mProduct.getTitle()));
	}

	@Override
	protected String getItemId() {
		return mProduct.getUCSKU();
	}

	@Override
	protected String getItemTitle() {
		return mProduct.getTitle();
	}

	@Override
	protected boolean saveItem() {
		// The barcode and thumbnail come straight from the intent and may be null.
		ProductHistory.addScProduct(mProduct, null, mBarcode, ScanType.SUPPLEMENTAL_CATALOG, mThumbnail);
		toggleDeleteAndSave();
		Toast.makeText(this, getString(R.string.toast_save), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	protected boolean shareItem() {
		ItemUtil.shareText(mProduct.getTitle(), this, getString(R.string.shareScProductMessage), getString(R.string.shareScProductSubject));
		return true;
	}

	@Override
	public void onError(Exception e) {
		stopProgress();
		handleError();

		FlowLog.e(TAG, e.toString());
	}

	@Override
	public void onCompleted(PISASearchModifiedResponse response) {
		// Both branches stop the progress indicator. A non-empty list whose entries all have empty
		// results adds no blocks and does not show the no-results message.
		if ((response != null) && (response.getModifiedKeywordSearchResult() != null) && !response.getModifiedKeywordSearchResult().isEmpty()) {
			
			ViewGroup page = (ViewGroup) findViewById(R.id.sc_product_details_page);
			
			// Split the title by whitespace
			String[] termsInTitle = mProduct.getTitle().split("\\s+");
			
			// Iterate over all the alternate results
			for (final AlternateResult r : response.getModifiedKeywordSearchResult()) {
				if (r.getResult() != null && !r.getResult().isEmpty()) {
					ViewGroup resultHolder = (ViewGroup) getLayoutInflater().inflate(R.layout.title_search_results, page, false);
					
					// Fill the title search results msg with <strike> around the terms not used in the generated search query
					// When rendered with HTML.fromHtml, the terms in <strike> will be rendered with a strikethrough
					
					// Building the title search results message
					StringBuilder headerText = new StringBuilder();
					
					// Split the generated search query by whitespace
					String[] termsInKeyword = r.getKeyword().split("\\s+");
					
					// Putting the terms of the query into a set to speed lookup by term
					HashSet<String> termsInKeywordSet = new HashSet<String>(Arrays.asList(termsInKeyword));
					
					// Start with a quotation mark
					headerText.append("\"");
					
					// Iterating over all terms in the title
					for (String term : termsInTitle) {
						// Duplicate title terms are each matched at most once. For example, title
						// "red red shoe" with keyword "red shoe" gives "<b>red</b>
						// <strike>red</strike> <b>shoe</b>".
						if (termsInKeywordSet.contains(term)) {
							// If this term is also in the generated search query, use <b></b> to make the text bold
							headerText.append("<b>").append(term).append("</b>").append(" ");
							
							// Remove the term from the set so each query term is matched only once
							termsInKeywordSet.remove(term);
						}
						else {
							// If this term is NOT in the generated search query, use <strike></strike> to make the text strikethrough
							headerText.append("<strike>").append(term).append("</strike>").append(" ");
						}						
					}
					
					// Finally, replace the trailing space with a quotation mark
					headerText.setCharAt(headerText.length() - 1, '"');

					TextView headerTextView = (TextView) resultHolder.findViewById(R.id.header);
					
					// Set the typeface to default (because *for reasons* if it's textAppearanceListItemSecondary or textAppearanceSmall, 
					// there's extra space added before the text drawn with strikethrough.
					headerTextView.setTypeface(Typeface.DEFAULT);
					// Tags that fromHtml hands to the tag handler go to StrikeTagHandler, which
					// renders <strike> and <s> as StrikethroughSpan.
					headerTextView.setText(Html.fromHtml(headerText.toString(), null, new StrikeTagHandler()));
					
					// Add the view to the layout
					page.addView(resultHolder);
					
					
					// insertIndex is the child index in resultHolder where the next view goes,
					// counting views inserted so far. For results A, B, C: A goes at 1, a
					// separator at 2, B at 3, and a separator at 4. C then turns on the link, and
					// a separator goes at 6.
					int resultCount = 0;
					int insertIndex = 0;
					for (final BasicProductInfo info : r.getResult()) {
						resultCount++;
						insertIndex++;
						
						// if we're on the second or greater result, add a horizontal separator above it
						if (resultCount > 1) {
							resultHolder.addView(getLayoutInflater().inflate(R.layout.horizontal_separator, resultHolder, false), insertIndex);
							insertIndex++;
						}
						
						// This is the child index (1, 3, ...), not the 1-based rank, and it is
						// what RefMarker logs on click.
						final int position = insertIndex;
						
						// for the first result beyond max, show the "show all results" link and break
						if (resultCount > MAX_FTMR_RESULTS) {
							View showAllResults = resultHolder.findViewById(R.id.show_all_results);
							showAllResults.setVisibility(View.VISIBLE);
							showAllResults.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(ScProductDetailsActivity.this, NewSearchActivity.class);
									intent.putExtra("intent_extra_search_terms", r.getKeyword());
									startActivity(intent);										
								}
							});
							
							((TextView) resultHolder.findViewById(R.id.show_all_results_string)).setText(getResources().getString(R.string.show_all_results_count, r.getTotalCount()));
							
							// add a separating view below the breaking point
							resultHolder.addView(getLayoutInflater().inflate(R.layout.horizontal_separator, resultHolder, false), insertIndex + 1);
							// Only the first result past the limit reaches here. Remaining results
							// are not read.
							break;
						}
						
						View row = getLayoutInflater().inflate(R.layout.product_list_row, resultHolder, false);
						
						((Stars) row.findViewById(R.id.alternate_rating)).setRating(info.getAverageOverallRating());
						
						// Falls back to the short description when the product has no title.
						String myTitle = null;
						if (info.getTitle() != null) {
							myTitle = info.getTitle();
						}
						else {
							myTitle = info.getShortDescription();
						}
						
						((TextView) row.findViewById(R.id.alternate_title)).setText(myTitle);
						((TextView) row.findViewById(R.id.alternate_price)).setText(info.getPrice(true));
						((TextView) row.findViewById(R.id.alternate_short)).setText(info.getBinding());
						
						Bitmap thumbnail = info.getThumbnail();
						final ImageView thumbnailView = (ImageView) row.findViewById(R.id.alternate_image);
						
						if (thumbnail != null) {
							thumbnailView.setImageBitmap(thumbnail);
						}
						else {
							ImageLoader.getInstance().loadImage(info.getImageUrl(), new ImageLoaderListener() {
								
								@Override
								public void imageLoaded(Bitmap bitmap, int requestId) {
									// The bitmap is stored on info so getThumbnail returns it on a
									// later pass over the same object.
									info.setThumbnail(bitmap);
									thumbnailView.setImageBitmap(bitmap);
								}
							}, false, true, 0, mImageDimension);
						}

						row.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								RefMarker.logListClickPosition(position);
								
								AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(ScProductDetailsActivity.this, info.getAsin());
							}
						});
						
						resultHolder.addView(row, insertIndex);
					}

					
				}
			}
			
			stopProgress();
		}
		else {
			stopProgress();
			TextView tv = (TextView) findViewById(R.id.no_search_results);
			tv.setText(getString(R.string.no_results_for_keyword, mProduct.getTitle()));
			tv.setVisibility(View.VISIBLE);
			FlowLog.w(TAG, "No FKMR results");
		}
	}
	
    /**
     * An opening tag places a zero-length SPAN_MARK_MARK marker at the current end of the output.
     * The closing tag swaps the latest marker for a StrikethroughSpan over the text written in
     * between.
     */
    private static class StrikeTagHandler implements TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        	if ("strike".equalsIgnoreCase(tag) || "s".equalsIgnoreCase(tag)) {
                int len = output.length();
                if (opening) {
                    output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
                } else {
                    // With nested tags the latest marker is matched, so the innermost open tag
                    // closes first.
                    Object obj = getLast(output, StrikethroughSpan.class);
                    int where = output.getSpanStart(obj);

                    output.removeSpan(obj);

                    // An empty tag range leaves no span, since the marker is removed either way.
                    if (where != len) {
                        output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        /**
         * Get last marked position of a specific tag kind
         */
        private Object getLast(Editable text, Class<?> kind) 
        {
            Object[] objs = text.getSpans(0, text.length(), kind);

            if (objs.length == 0) {
                return null;
            } else {
                // Scans from the end of the array. The flag check skips finished
                // StrikethroughSpans, which are SPAN_EXCLUSIVE_EXCLUSIVE, so only open markers
                // match.
                for (int i = objs.length; i > 0; i--) {
                    if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }
                return null;
            }
        }

    }
}
