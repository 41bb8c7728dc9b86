/*
 * Shows a popup for a recognised brand logo, with the brand name, an optional logo thumbnail and a
 * link that searches for the brand. Tapping the popup opens a brand details screen. The full
 * constructor stores the brand, query and logo-image identifiers, records an error-reporting
 * update and activates the popup. The short constructor supplies a known thumbnail and turns off
 * history and floating. Views are reached through a ViewCache kept in the view's tag, and
 * setThumbnailView keeps the logo bytes in mThumbnail once they decode.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.BrandDetailsActivity;
import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ScanType;
import com.valrorel.android.engine.library.impl.servermatch.threads.LogoImageDownloadThread;

public class BrandPopup extends Popup {
    private static final String TAG = BrandPopup.class.getSimpleName();

    private String                mBrandString;
    private String                mBrandFilter;
    private byte[]                mThumbnail;
    private String                mQueryId;
    private String                mImageName;
    private String                mDirectoryName;

    public BrandPopup(PopupManager manager, PointF centroid, int id, String brandString,
            String brandFilter, boolean addToHistory, boolean isFloating, String fseId,
            String queryId, String imageName, String directoryName) {
        super(manager, centroid, id, fseId);
        mBrandString = brandString;
        mBrandFilter = brandFilter;

        m_addToHistory = addToHistory;
        m_isFloatingPopup = isFloating;
        mQueryId = queryId;
        mImageName = imageName;
        mDirectoryName = directoryName;
        // Must follow the assignments above because it reads mQueryId, mBrandString, mBrandFilter
        // and mImageName.
        ErrorReportingUtil.storeUpdate(m_uId, mQueryId, mBrandString, mBrandFilter,mImageName, m_manager.getDegrees());
        manager.setActive(this);
    }

    public BrandPopup(PopupManager manager, PointF centroid, int id, String brandString,
            String brandFilter, byte[] thumbnail) {
        // Delegates with history and floating off and null ids, so the error-reporting update runs
        // with null query and image name; the thumbnail is only set after this(...) returns.
        this(manager, centroid, id, brandString, brandFilter, false, false, null, null, null, null);
        mThumbnail = thumbnail;
    }

    /**
     * Builds the ViewCache on first use and stores it as the view's tag, so later calls reuse the
     * same child views; getView must already return a view.
     */
    protected ViewCache getViewCache() {
        View view = getView();
        ViewCache vc = (ViewCache) view.getTag();
        if (vc == null) {
            vc = new ViewCache();
            view.setTag(vc);
        }
        return vc;
    }

    /**
     * @see com.a9.flow.popups.Popup#getViewCacheView()
     */
    @Override
    protected View getViewCacheView() {
        return getViewCache().view;
    }

    /**
     * Field initializers run when the cache is built, so each child view is looked up once from
     * the view current at that moment.
     */
    private class ViewCache {
        View view = getView();
        TextView brandHeaderTv = (TextView) view.findViewById(R.id.brand_string_header);
        View selectable = view.findViewById(R.id.brand_popup_main);
        View errorReporting = view.findViewById(R.id.product_popup_error_reporting);
        TextView searchBox = (TextView) view.findViewById(R.id.show_brand_string);
        ImageView thumbnailView = (ImageView) view.findViewById(R.id.brand_logo_imageview);
    }

    @Override
    protected void addToHistory() {
        // Nothing is recorded unless history is enabled, the popup has been tracked and a brand
        // name exists.
        if (m_addToHistory && m_hasBeenTracked && mBrandString != null) {
            // With no thumbnail held, the logo is requested by directory and image name, and the
            // callback adds the brand again with the logo bytes.
            if (mThumbnail == null || mThumbnail.length == 0) {
                m_manager.getActivity().getLogoImage(mDirectoryName, mImageName,
                        171,
                        new LogoImageDownloadThread.LogoImageDownloadCallback() {
                            @Override
                            public void didGetLogoImageResponse(byte[] data,
                                    double roundTripTimeInSeconds) {
                                if (data != null && data.length > 0) {
                                    FlowLog.d(TAG, "Logo image byte array length " + data.length);
                                    mThumbnail = data;
                                    // The brand is added from the callback only if the downloaded
                                    // bytes decode into a bitmap, which also stores them in
                                    // mThumbnail and shows them.
                                    if (setThumbnailView(data)) {
                                        ProductHistory.addBrand(mBrandString, mBrandFilter, ScanType.LOGO,
                                                mThumbnail);
                                    }

                                } else {
                                    FlowLog.e(TAG, "Logo image response is null or have length 0!");
                                }
                            }
                        });
            }
            // Runs immediately whether or not a logo request was made, using whatever mThumbnail
            // holds at that point, possibly null; exceptions are logged.
            try {
                ProductHistory.addBrand(mBrandString, mBrandFilter, ScanType.LOGO, mThumbnail);
            } catch (Exception e) {
                FlowLog.e(TAG, "Error inserting item into database", e);
            }
        }

    }

    @Override
    protected void fillView() {
        // Hides the logo first; setThumbnailView inside fillCompact shows it again only if the
        // thumbnail decodes.
        getViewCache().thumbnailView.setVisibility(View.GONE);
        fillCompact();

        // The error-report control is made visible only once the callback supplies its click
        // listener.
        ErrorReportingUtil.getErrorReportingOnClickListener(m_manager.getActivity(), mBrandString, new ErrorReportingUtil.ErrorReportListenerCallback() {
            @Override
            public void onReady(View.OnClickListener listener) {
                getViewCache().errorReporting.setVisibility(View.VISIBLE);
                getViewCache().errorReporting.setOnClickListener(listener);
            }
        }, true);

        // go to brand details screen
        getViewCache().selectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MManager.incrementCount("ClickCountBrandDetailsFromOverlay");

                Activity activity = m_manager.getActivity();
                // Passes the brand name, the filter and the current thumbnail bytes, which may
                // still be null if no logo has decoded yet.
                Intent intent = new Intent(activity, BrandDetailsActivity.class);
                intent.putExtra("intent_extra_brand_string", mBrandString);
                intent.putExtra("intent_extra_brand_filter", mBrandFilter);
                intent.putExtra("intent_extra_thumbnail", mThumbnail);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.popup_brand;
    }

    @Override
    public boolean recreateOnOrientationChange() {
        return true;
    }

    /**
     * Fill the view cache with the brand data
     */
    public void fillCompact() {
        ViewCache vc = getViewCache();
        vc.brandHeaderTv.setText(mBrandString);

        setThumbnailView(mThumbnail);

        Resources res = m_manager.getActivity().getResources();
        // The label text is the search string resource formatted with the brand name.
        vc.searchBox.setText(res.getString(R.string.search_keyword_on_amazon,
                mBrandString));
        vc.searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search screen with the brand name as search terms and the brand filter
                // as an extra.
                Intent intent = new Intent(m_manager.getActivity(),
                        NewSearchActivity.class);
                intent.putExtra("intent_extra_search_terms", mBrandString);
                intent.putExtra("intent_extra_brand_filter",
                        mBrandFilter);
                m_manager.getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Clears the image first, then decodes. On success it stores the bytes in mThumbnail and shows
     * the view. For null or undecodable bytes it returns false, leaving the image empty and its
     * visibility unchanged.
     */
    private boolean setThumbnailView(byte[] logo) {
        boolean shown = false;
        getViewCache().thumbnailView.setImageBitmap(null);
        if (logo != null) {
            Bitmap logoBitmap = BitmapFactory.decodeByteArray(logo, 0,
                    logo.length);
            if (logoBitmap != null) {
                mThumbnail = logo;
                getViewCache().thumbnailView.setImageBitmap(logoBitmap);
                getViewCache().thumbnailView.setVisibility(View.VISIBLE);
                shown = true;
            } else {
                FlowLog.e(TAG, "Failed to decode logo bitmap.");
            }
        }
        return shown;
    }
}
