/*
 * Loads a product by the ASIN in the intent, asking for basic info and full details, and fills the
 * description layout when the lookup answers. FlowProductLookup reports back through the listener
 * methods here. onProductReady replaces the progress content with the description layout, then
 * sets the title and byline and builds the description and details lists from the returned pairs.
 * Errors go to the base class's handleError.
 */
package com.a9.flow.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.product.FlowProductLookupListener;
import com.a9.flow.util.MenuUtil;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.ProductField;

import java.util.EnumSet;
import java.util.List;

/**
 * Shows the description and details of a product.
 */
public class DescriptionActivity extends FlowAsyncLoadActivity implements FlowProductLookupListener {

	private static final String TAG = "DescriptionActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The load is started from onCreate through the overridable startLoad, so the base class's
		// startLoad setup runs first.
		startLoad();
	}

	@Override
	protected void startLoad() {
		super.startLoad();

		Bundle extras = getIntent().getExtras();
		String asin = extras.getString(getString(R.string.extraAsin));

		// Called before the lookup is built, which is created with whatever ASIN was read.
		MenuUtil.goHomeIfExtraIsNull(this, asin);

		// Fetch the data for the scanned item.
		new FlowProductLookup(this, asin, this, EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.FULL_DETAILS));
	}

	/**********************************
	 * FlowProductLookupListener methods
	 *********************************/

	@Override
	public void onProductReady(Product productInfo) {
		// Progress is stopped before setContentView swaps in the real layout.
		stopProgress();
		setContentView(R.layout.activity_description);

		BasicProductInfo basicProductInfo = productInfo.getBasicProduct();
		((TextView) findViewById(R.id.description_title)).setText(basicProductInfo.getTitle());
		// Byline and binding combine, e.g. "Author" and "Paperback" give "Author (Paperback)";
		// when getByLine is null this block is skipped and the byline view keeps its layout
		// default.
		if (basicProductInfo.getByLine() != null) {
			String s = basicProductInfo.getByLine();
			if (s == null) {
				s = "";
			}
			String shortDescription = basicProductInfo.getBinding();
			if (shortDescription != null && shortDescription.length() > 0) {
				s += " (" + shortDescription + ")";
			}
			if (s.isEmpty()) {
				findViewById(R.id.description_byline).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.description_byline)).setText(s);
			}
		}

		if (productInfo.getFullDetails() != null) {
			List<Pair<String, String>> productDescriptions = productInfo.getFullDetails().getDesc();
			if (productDescriptions != null && productDescriptions.size() > 0) {
				View item;
				LinearLayout descriptionList = (LinearLayout) findViewById(R.id.description_list);
				for (Pair<String, String> pair : productDescriptions) {
					// Each description pair becomes a title/text row, and a separator is inflated
					// straight into the list after every row, including the last.
					item = getLayoutInflater().inflate(R.layout.details_description_item, null);
					((TextView) item.findViewById(R.id.description_item_title)).setText(pair.first);
					((TextView) item.findViewById(R.id.description_item_text)).setText(pair.second);
					descriptionList.addView(item);
					getLayoutInflater().inflate(R.layout.horizontal_separator, descriptionList);
				}
			}

			LinearLayout detailsList = (LinearLayout) findViewById(R.id.description_details_list);
			List<Pair<String, String>> details = productInfo.getFullDetails().getDetailsList();
			if (details != null && details.size() > 0) {
				for (Pair<String, String> pair : details) {
					// Each detail pair is shown as one line, e.g. "Weight: 2 kg".
					String s = pair.first + ": " + pair.second;
					View line = getLayoutInflater().inflate(R.layout.details_description_item_with_title, null);
					((TextView) line.findViewById(R.id.description_detail_text)).setText(s);
					detailsList.addView(line);
				}
			} else {
				// The details list is hidden when empty; if full details are null, neither list is
				// touched.
				detailsList.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onError(Exception ex) {
		FlowLog.e(TAG, "onError " + ex);
		handleError();
	}

	@Override
	public void onProductNotFound(final FlowProductLookupListener.FlowProductNotFoundInfo notFoundInfo) {
		// Only logged; the progress state is left as is.
		FlowLog.e(TAG, "unexpected not found");
	}
}
