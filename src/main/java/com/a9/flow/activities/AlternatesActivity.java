/*
 * Lists the alternate products for one query. onCreate reads the query id and an image size, then
 * startLoad asks FlowProductListLookup for the products whose ASINs arrive in the intent extras.
 * The result comes back through onListReady, which sets the list layout and adapter, or through
 * onError, which hands off to handleError. Tapping a row records metrics and opens that product's
 * details web page. Rows reuse their views through a holder kept in the view tag, and thumbnails
 * load asynchronously and are then cached on the Product.
 */
package com.a9.flow.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.product.FlowProductListListener;
import com.a9.flow.product.FlowProductListLookup;
import com.a9.flow.product.Stars;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Activity that shows all the alternate results
 *
 */
public class AlternatesActivity extends FlowAsyncLoadActivity implements FlowProductListListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AlternatesActivity";
    /**
     * Stays null until onListReady runs, which is why onItemClick checks it.
     */
    private List<Product> m_productInfos;
    private String m_queryId;
    private ListView m_listView;
    /**
     * The larger of the list image width and height in pixels, so 80 by 100 gives 100. It is
     * passed to the image loader as the requested size.
     */
    private int m_imageDimension;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_imageDimension = Math.max(getResources().getDimensionPixelSize(R.dimen.product_list_image_width),
                                    getResources().getDimensionPixelSize(R.dimen.product_list_image_height));
        Bundle extras = getIntent().getExtras();
        m_queryId = extras.getString(getString(R.string.extraQueryId));
        startLoad();
    }

    @Override
    protected void startLoad() {
        super.startLoad();
        Bundle extras = getIntent().getExtras();
        // The lookup object is not kept. It gets this activity as both the context and the
        // listener, so results return only through onListReady and onError.
        ArrayList<String> asins = extras.getStringArrayList(getString(R.string.extraAsinsList));
        // kick off and initiate a request to fetch product details!
        new FlowProductListLookup(this, asins, this);
    }

    @Override
    public void onListReady(List<Product> productInfo) {
        stopProgress();
        // The list layout is set only once data arrives, so m_listView exists only from this point
        // on.
        setContentView(R.layout.activity_alternates);
        m_listView = (ListView)findViewById(R.id.alternate_list);
        m_listView.setOnItemClickListener(this);
        m_productInfos = productInfo;
        m_listView.setAdapter(new AlternateAdapter(m_productInfos));
    }

    @Override
    public void onError(Exception error) {
        FlowLog.e(TAG, "onError " + error);
        handleError();
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        // Ignores clicks that come before the list is set or that point past its end.
        if(m_productInfos != null && m_productInfos.size() > position) {
            MManager.incrementCount("ClickCountDetailpage");
            MManager.incrementCount("ClickCountAlternatematchesDetail");
            // Each details click bumps two counters and logs a relevance event that ties the
            // product's ASIN to the query id.
            MManager.addRelevanceEvent("ClickCountAlternatematchesDetail", m_productInfos.get(position).getAsin(), m_queryId);
            RefMarker.logListClickPosition(position);
            AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(this, m_productInfos.get(position).getAsin());
        }
    }

    private class AlternateAdapter extends ArrayAdapter<Product> {
        private List<Product> alternateItems;
        AlternateAdapter(List<Product> itemsList) {
            super(AlternatesActivity.this, R.layout.product_list_row, itemsList);
            alternateItems = itemsList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard recycling: a row is inflated only when there is no convertView, and its
            // holder is attached to the tag once, so the subviews are looked up once for each row
            // view.
            View row = convertView; 
            
            if(row == null) {
               row = getLayoutInflater().inflate(R.layout.product_list_row, parent, false); 
            }
            
            AlternateHolder holder = (AlternateHolder)row.getTag();
         
            if(holder == null) {
                holder = new AlternateHolder(row);
                row.setTag(holder);
            }

            final AlternateHolder fHolder = holder; // fHolder can be used in inner classes.
            final Product productInfo = alternateItems.get(position);
            final BasicProductInfo basicProduct = productInfo.getBasicProduct();
            
            fHolder.m_stars.setRating(basicProduct.getAverageOverallRating());
            fHolder.m_title.setText(basicProduct.getTitle());
            fHolder.m_binding.setText(basicProduct.getBinding());
            fHolder.m_price.setText(basicProduct.getPrice(true));

            // The position tag lets the async callback check that the row still shows the same
            // item. If row 3 is recycled to show position 15 before its image arrives, the tag
            // reads 15, so the callback for index 3 does nothing.
            fHolder.m_image.setTag(Integer.valueOf(position));
            // use the cached thumbnail if present, otherwise load the image async.
            final Bitmap image = productInfo.getThumbnail();
            if(image != null) {
                fHolder.m_image.setImageBitmap(image);
            }else {
                // A recycled row shows no other product's image while this one loads.
                fHolder.m_image.setImageBitmap(null);
                // The position goes in as the index that the listener gets back, and
                // m_imageDimension as the size to load.
                ImageLoader.getInstance().loadImage(productInfo.getBasicProduct().getImageUrl(), new ImageLoader.ImageLoaderListener(){
                    public void imageLoaded(Bitmap b, int index) {
                        if(Integer.valueOf(fHolder.m_image.getTag().toString()).intValue() == index) {
                            // A thumbnail is cached on the Product only when the tags match, so
                            // the next getView for this item takes the direct branch above. An
                            // image that arrives for a stale row is dropped and is not cached.
                            productInfo.setThumbnail(b);
                            fHolder.m_image.setImageBitmap(b);
                        }
                    } }, false, true, position, m_imageDimension);
            }
            return row;
        }
    }

    /**
     * Holds one row's subviews so getView does not search for them each time.
     */
    private class AlternateHolder {
        ImageView m_image;
        Stars m_stars;
        TextView m_title;
        TextView m_binding;
        TextView m_price;
        AlternateHolder(View row) {
            m_image = (ImageView)row.findViewById(R.id.alternate_image);
            m_binding =(TextView)row.findViewById(R.id.alternate_short);
            m_title =(TextView)row.findViewById(R.id.alternate_title);
            m_stars = (Stars)row.findViewById(R.id.alternate_rating);
            m_price =(TextView)row.findViewById(R.id.alternate_price);
        }
    }
}
