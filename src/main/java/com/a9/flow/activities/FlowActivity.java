/*
 * Connects the recognition engine's results to the camera screen: each did callback turns an
 * engine result into a popup through PopupManager, while ShelfManager owns the history shelf; both
 * are created in initLayout and used by every later lifecycle and callback method. All server URLs
 * derive from one match-server base, the URL stored in preferences or else the base class's
 * error-reporting host with its last path segment cut. Static members hand session values, frame
 * lookups and error reports to the rest of the app, and the CameraSwitch methods pause and resume
 * camera and engine together.
 */
package com.a9.flow.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.cameralibrary.CameraErrorReason;
import com.a9.flow.FlowApplication;
import com.a9.flow.R;
import com.a9.flow.camera.CameraSwitch;
import com.a9.flow.camera.FlowCameraPreview;
import com.a9.flow.constants.FlowConstants;
import com.a9.flow.history.HistoryBrand;
import com.a9.flow.history.HistoryContact;
import com.a9.flow.history.HistoryScProduct;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.ocrbar.OCRTextResult;
import com.a9.flow.popups.AsinProductPopup;
import com.a9.flow.popups.BarcodeProductPopup;
import com.a9.flow.popups.BrandPopup;
import com.a9.flow.popups.CameraPausedPopup;
import com.a9.flow.popups.ContactEntitiesPopup;
import com.a9.flow.popups.ContactPopup;
import com.a9.flow.popups.FreeTextPopup;
import com.a9.flow.popups.IntroPopup;
import com.a9.flow.popups.OCRChooserSearchPopup;
import com.a9.flow.popups.OcrPopup;
import com.a9.flow.popups.PopupManager;
import com.a9.flow.popups.QrPopup;
import com.a9.flow.popups.ScProductPopup;
import com.a9.flow.search.DrawerSearchView;
import com.a9.flow.shelf.ShelfManager;
import com.a9.flow.util.AppPreferences;
import com.a9.flow.util.ConfigReader;
import com.a9.flow.util.DebugUtil;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.MenuUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.a9.pisa.PISAManager;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.product.fields.SCProductInfo;
import com.a9.pisa.search.PISASearchBarcodeRequest;
import com.a9.pisa.search.PISASearchBarcodeResponse;
import com.a9.pisa.search.ProductCatalog;
import com.a9.pisa.subscriber.PISAResultSubscriber;
import com.a9.vs.mobile.library.impl.jni.ServerResponse;
import com.valrorel.android.engine.library.FSECameraActivity;
import com.valrorel.android.engine.library.FSECredentials;
import com.valrorel.android.engine.library.errorreporting.ErrorReportingCallback;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;
import com.valrorel.android.engine.library.objectinfo.FlowBarcodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowImageMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowLogoMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowQrCodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextObjectInfo;
import com.valrorel.android.engine.library.privacy.PrivateImagesManager;
import com.valrorel.android.engine.library.sensors.DeviceOrientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The camera screen: preview frames go to the engine, whose results become popups over the
 * preview, with the history shelf at the bottom and the menu drawer at the side.
 */
public class FlowActivity extends FSECameraActivity implements CameraSwitch {
    private static final String TAG = FlowActivity.class.getSimpleName();

    /** Paths under the match server's base URL. */
    private static final String IMAGE_MATCH_PATH = "/match/image";
    private static final String TEXT_MATCH_PATH = "/match/text";
    private static final String ERROR_REPORT_PATH = "/errorreport";
    private static final String DELETE_IMAGES_PATH = "/setting/deleteImages";

    /** Copies of the engine's per-instance values, for the metrics that read them statically. */
    private static String s_platformVersion;
    /**
     * Overwritten by each onCreate, so they hold the latest instance's values, and they are null
     * until the first onCreate.
     */
    private static String s_sessionId;

    /**
     * Created in initLayout; the lifecycle and engine callbacks below use it with no null check.
     */
    private PopupManager m_popupManager;
    private ShelfManager m_shelfManager;
    /** Set by the remote config from its reading thread; holds for every camera screen until the next read. */
    private static volatile boolean s_showWebSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and the tablet flag are set before super.onCreate so whatever the base
        // onCreate sets off can read them; a smallest width of 600dp or more counts as a tablet,
        // so a 411dp phone is not one and an 800dp device is.
        AppPreferences.getInstance(this);
        ((FlowApplication) getApplication()).setIsTablet(getResources().getConfiguration().smallestScreenWidthDp >= 600);
        super.onCreate(savedInstanceState);
        // Captured after super.onCreate so the static getters below hand out this instance's
        // values.
        s_platformVersion = getClientVersionString();
        s_sessionId = getSessionId();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_flow);
        final DrawerSearchView drawerSearchView = (DrawerSearchView) findViewById(R.id.drawer_search_view);
        drawerSearchView.setActivityCallback(this);
        MenuUtil.initDrawer(this).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View a_drawerView) {
                // The drawer's search offers the words the camera read lately, once it has the focus
                // that the drawer gives next: gaining focus switches the search to suggestions.
                a_drawerView.requestFocus();
                // getLastOcrWords may return null; otherwise the words are copied so the search
                // view holds its own list rather than the popup manager's collection.
                Collection<OCRTextResult> words = m_popupManager.getLastOcrWords();
                drawerSearchView.setOcrResults(words == null ? null : new ArrayList<OCRTextResult>(words));
            }
        });
        ViewGroup cameraFrame = (ViewGroup) findViewById(R.id.camera_frame);
        // PopupManager is given the two frames of the layout just set, so these managers must be
        // built after setContentView.
        m_shelfManager = new ShelfManager(this);
        m_popupManager = new PopupManager(this, cameraFrame, (ViewGroup) findViewById(R.id.popup_frame));
        // Taps on the bare camera frame reach the popup manager as background clicks.
        cameraFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_popupManager.clickOnBackground();
            }
        });
    }

    /**
     * Metrics go out unless data collection is disabled; the remote config is read when due.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a change to the data-collection preference made on another
        // screen applies when this one comes back.
        MManager.setShouldSendToServer(!isDataCollectionDisabled());
        // Uses the same base as the match servers, so changing the server stored in preferences
        // moves image deletion too.
        PrivateImagesManager.setServerUrl(getMatchServerBase() + DELETE_IMAGES_PATH);
        ConfigReader.checkConfig(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_popupManager.onResume();
        m_shelfManager.onResume();
        // The intro is shown on the first start only.
        AppPreferences preferences = AppPreferences.getInstance(this);
        // The flag is written right after the popup is made, so leaving during the intro still
        // counts it as shown.
        if (!preferences.isShowedIntro(false)) {
            new IntroPopup(m_popupManager);
            preferences.setShowedIntro(true);
        }
    }

    @Override
    protected void onPause() {
        // Popups pause before super.onPause, the reverse of onResume, where they resume after it.
        m_popupManager.onPause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_popupManager.onConfigurationChanged(newConfig);
    }

    /**
     * The search action offers the words the camera read lately, or recent searches when none.
     */
    @Override
    public boolean onSearchRequested() {
        showSearchPopup(m_popupManager.getLastOcrWords());
        return true;
    }

    @Override
    public void onBackPressed() {
        // PopupManager handles the press first; only when it returns false does the activity's
        // default back behaviour run.
        if (!m_popupManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    //
    // FSECameraActivity
    //

    @Override
    public A9CameraPreview getNewCameraPreview() {
        return new FlowCameraPreview(this, this);
    }

    @Override
    protected void handleCameraError(CameraErrorReason reason, String additionalMessage) {
        // Camera errors are only logged; the screen is left as it is.
        FlowLog.e(TAG, "Camera error " + reason + ": " + additionalMessage);
    }

    /**
     * Popups, the stuck message and the shelf turn counter-clockwise with the device.
     */
    @Override
    protected void handleOrientationChange(DeviceOrientation a_orientation) {
        // Example: LEFT_LANDSCAPE gives 90 and RIGHT_LANDSCAPE gives 270; every other orientation,
        // portrait included, gives 0.
        int degrees = a_orientation == DeviceOrientation.LEFT_LANDSCAPE ? 90
                : a_orientation == DeviceOrientation.RIGHT_LANDSCAPE ? 270 : 0;
        m_popupManager.setDegrees(degrees);
        m_shelfManager.setDegrees(degrees);
    }

    @Override
    protected void handleEngineError() {
        // Only logged; nothing on screen tells the user.
        FlowLog.e(TAG, "The recognition engine could not be loaded");
    }

    @Override
    protected boolean isDataCollectionDisabled() {
        // Defaults to false, so data collection stays on until the user sets the preference.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FlowConstants.PREF_KEY_DISABLE_DATA_COLLECT, false);
    }

    @Override
    protected FSECredentials getCredentials() {
        // Debuggable builds use the debug server account and release builds the production one;
        // the choice is made on every call.
        if (DebugUtil.isDebuggable(this)) {
            return new FSECredentials(FlowConstants.FLOW_SERVER_DEBUG_USER, FlowConstants.FLOW_SERVER_DEBUG_SECRET,
                    FlowConstants.FLOW_SERVER_DEBUG_APPLICATION_KEY);
        }
        return new FSECredentials(FlowConstants.FLOW_SERVER_USER, FlowConstants.FLOW_SERVER_SECRET,
                FlowConstants.FLOW_SERVER_APPLICATION_KEY);
    }

    @Override
    protected Set<FSEModules> getModuleSet() {
        // Every engine module is requested.
        return EnumSet.allOf(FSEModules.class);
    }

    /**
     * The match server set in About's debug field, or else the host errors are reported to.
     */
    private String getMatchServerBase() {
        String url = AppPreferences.getInstance(this).getCurrentImageMatchServerUrl();
        // A missing or empty stored URL falls back to the base class's reporting server with its
        // last segment cut, so host/api/report becomes host/api before a path above is appended.
        // super is needed there, because this class's getErrorReportingServer calls this method
        // and would recurse forever.
        if (url == null || url.length() == 0) {
            url = super.getErrorReportingServer();
            url = url.substring(0, url.lastIndexOf('/'));
        }
        return url;
    }

    @Override
    protected String getImageMatchServer() {
        return getMatchServerBase() + IMAGE_MATCH_PATH;
    }

    @Override
    protected String getTextMatchServer() {
        return getMatchServerBase() + TEXT_MATCH_PATH;
    }

    @Override
    protected String getErrorReportingServer() {
        return getMatchServerBase() + ERROR_REPORT_PATH;
    }

    //
    // Static members for the rest of the app
    //

    /**
     * Never null: an id the engine no longer (or never) kept gives an empty frame.
     */
    public static FSEErrorReport.DecodeFrame getFSEFrameById(String a_uId) {
        FSEErrorReport.DecodeFrame frame = getFramebyUniqueId(a_uId, false);
        // The fallback has no bytes, zero width and height and a false flag, so callers get a
        // zero-size frame instead of null.
        return frame != null ? frame : new FSEErrorReport.DecodeFrame(new byte[0], 0, 0, false);
    }

    public static boolean sendErrorReportToFse(ErrorReportingUtil.ErrorReport a_report) {
        // The server's answer and its type are passed on to ErrorReportingUtil; the boolean
        // returned is whatever sendErrorReport returns.
        return sendErrorReport(a_report, new ErrorReportingCallback() {
            @Override
            public void didReceiveErrorReportingResponse(String a_response, ServerResponse.Type a_type) {
                ErrorReportingUtil.handleErrorReportServerResponse(a_response, a_type);
            }
        });
    }

    public static String getFlowDeviceId() {
        return getInitializedDeviceId();
    }

    public static String getFlowSessionId() {
        // Null until a FlowActivity has been created in this process.
        return s_sessionId;
    }

    public static String getFlowPlatformVersion() {
        return s_platformVersion;
    }

    //
    // Members for the popups, the shelf and ConfigReader
    //

    public ShelfManager getShelfManager() {
        return m_shelfManager;
    }

    public void hideSplashAndItemNotRecognizedIfShowing() {
        // Only the text-orientation message is hidden here, the same message
        // didReceiveScannerStuck shows.
        m_popupManager.hideTextOrientation();
    }

    public void onLockedPopup() {
        hideSplashAndItemNotRecognizedIfShowing();
    }

    public void onDismissingLockedPopup() {
        FlowLog.d(TAG, "Locked popup dismissed");
    }

    public void setTracking(boolean a_isTracking) {
        // Tracking maps straight onto the engine: true resumes it and false pauses it, while the
        // camera keeps running either way.
        if (a_isTracking) {
            unpauseEngine();
        } else {
            pauseEngine();
        }
    }

    public void setTrackingIfNoPopups(boolean a_isTracking) {
        // While any popup is shown the request is ignored and the engine state stays as it was.
        if (!m_popupManager.hasPopups()) {
            setTracking(a_isTracking);
        }
    }

    public void setShowWebSearch(boolean a_showWebSearch) {
        // Writes the static field, so the value also holds for camera screens created later;
        // showSearchPopup reads it.
        s_showWebSearch = a_showWebSearch;
    }

    public void resumeFromCameraPausedPopup() {
        // Turns camera and engine on together, undoing the pauseCamera of didReceieveScannerBoring
        // and any engine pause.
        turnOnCamera();
    }

    public Point getVisibleTopLeft() {
        // Together with getVisibleBotRight this bounds the visible area, whose top-left is always
        // the origin.
        return new Point(0, 0);
    }

    /**
     * The camera frame above the shelf; the whole display until the layout has been measured.
     */
    public Point getVisibleBotRight() {
        View frame = findViewById(R.id.camera_frame);
        // A width of 0 means layout has not run yet. Example: on a 1080x1920 display before layout
        // this gives (1080, 1920); after layout with the shelf holder's top at 1500 it gives
        // (frame width, 1500), leaving the shelf out.
        if (frame.getWidth() == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return new Point(metrics.widthPixels, metrics.heightPixels);
        }
        return new Point(frame.getWidth(), findViewById(R.id.shelf_holder).getTop());
    }

    public void clearPopups() {
        m_popupManager.inactivateAll(null);
    }

    public void showSearchPopup(Collection<OCRTextResult> a_keywords) {
        // s_showWebSearch is passed to the chooser, and the popup is activated at once.
        new OCRChooserSearchPopup(m_popupManager, a_keywords, s_showWebSearch).activate();
    }

    public void popupAndLockAsin(String a_asin, List<String> a_alternates, String a_queryString, int a_id,
            ScanType a_source, String a_queryId) {
        // A null centroid is passed and the popup is locked right away, unlike the engine
        // callbacks below, which pass the object's centroid and do not lock.
        new AsinProductPopup(m_popupManager, null, a_asin, a_alternates, a_queryString, a_id, null, a_queryId, false, false).lock();
    }

    public void popupAndLockScProduct(HistoryScProduct a_product, int a_id) {
        // The popup gets a single SKU, the stored product's id, plus its thumbnail before it is
        // locked.
        ScProductPopup popup = new ScProductPopup(m_popupManager, null, a_product.getBarcode(), a_id, false, false, null);
        List<String> skus = new ArrayList<String>();
        skus.add(a_product.getId());
        popup.setProductSKUs(skus);
        popup.setThumbnail(a_product.getThumbnail());
        popup.lock();
    }

    /**
     * a_textTypeString is the readable name TextScanUtil.getTypeString gave the stored text.
     */
    public void popupAndLockText(String a_text, String a_readableText, String a_textTypeString, ScanType a_source, int a_id) {
        // QR items reopen as QR popups with the raw text; every other source reopens as an OCR
        // popup with the readable text, its stored type name mapped back to a TextType.
        if (a_source == ScanType.QR_CODE) {
            new QrPopup(m_popupManager, null, a_text, a_id, false, false).lock();
        } else {
            new OcrPopup(m_popupManager, null, a_readableText, ProductHistory.findTextType(a_textTypeString), a_id, false, false).lock();
        }
    }

    public void showMultipleEntityPopup(ArrayList<FlowTextCanvasElement> a_entities, String a_layoutText, byte[] a_thumbnail, String a_id) {
        new ContactEntitiesPopup(m_popupManager, a_entities, a_layoutText, a_thumbnail, a_id).lock();
    }

    public void popupAndLockContact(FlowTextCanvasInfo.ContactInfo a_contactInfo, HistoryContact a_contact) {
        new ContactPopup(m_popupManager, null, -1, a_contact.getId(), a_contactInfo, false, false,
                a_contact.getThumbnail(), a_contact.getQrcode(), a_contact.getTitle()).lock();
    }

    public void popupAndLockBrand(HistoryBrand a_brand) {
        new BrandPopup(m_popupManager, null, -1, a_brand.getId(), a_brand.getTextString(), a_brand.getThumbnail()).lock();
    }

    //
    // CameraSwitch
    //

    @Override
    public void turnOnCamera() {
        // Camera first, then engine; turnOffCamera reverses the order, pausing the engine before
        // the camera stops delivering frames.
        resumeCamera();
        unpauseEngine();
    }

    @Override
    public void turnOffCamera() {
        pauseEngine();
        pauseCamera();
    }

    //
    // Engine callbacks
    //

    /**
     * The barcode is looked up in every catalog first; the answer decides the popup: a
     * supplemental-catalog item, else the catalog ASINs (none shows the not-found text).
     */
    @Override
    public void didReceiveBarcodeDecodeSuccess(final FlowBarcodeObjectInfo a_info) {
        // The request names an empty catalog set; a_info is final so the anonymous subscriber can
        // build popups from it on either outcome.
        PISAManager.getInstance(this).sendBarcodeSearchRequest(new PISAResultSubscriber<PISASearchBarcodeResponse>() {
            @Override
            public void onError(Exception a_e) {
                // A failed lookup still makes a barcode popup, which is handed the exception.
                newBarcodePopup(a_info).onError(a_e);
            }

            @Override
            public void onCompleted(PISASearchBarcodeResponse a_response) {
                List<String> asins = new ArrayList<String>();
                for (BasicProductInfo product : a_response.getResult()) {
                    asins.add(product.getAsin());
                }
                // Supplemental results are used only when no ASIN came back: 0 ASINs and 2
                // supplemental items give a ScProductPopup of those 2, while 1 ASIN and 2
                // supplemental items give a barcode popup with the one ASIN.
                if (asins.isEmpty() && a_response.getScSearchResult() != null && !a_response.getScSearchResult().isEmpty()) {
                    RefMarker.logRefMarkerByScanType(ScanType.SUPPLEMENTAL_CATALOG);
                    new ScProductPopup(m_popupManager, a_info.getCentroid(), a_info.getBarcode(), a_info.getId(), true, true,
                            a_info.getUniqueId()).setProducts(new ArrayList<SCProductInfo>(a_response.getScSearchResult()));
                } else {
                    newBarcodePopup(a_info).onBarcodeReady(asins);
                }
            }
        }, new PISASearchBarcodeRequest(a_info.getBarcode(), EnumSet.noneOf(ProductCatalog.class)));
    }

    private BarcodeProductPopup newBarcodePopup(FlowBarcodeObjectInfo a_info) {
        // Logs the barcode marker each time a barcode popup is made, on the error path as well as
        // on success.
        RefMarker.logRefMarkerByScanType(ScanType.BARCODE);
        return new BarcodeProductPopup(m_popupManager, a_info.getCentroid(), a_info.getBarcode(), a_info.getId(), true, true,
                a_info.getUniqueId());
    }

    @Override
    public void didReceiveImageMatchSuccess(FlowImageMatchObjectInfo a_info) {
        // The first ASIN is the main product and the rest are alternates: [A, B, C] shows A with
        // alternates [B, C], and a single ASIN gives an empty alternates list. With neither ASINs
        // nor SKUs no popup is made.
        List<String> asins = a_info.getAsins();
        if (asins != null && !asins.isEmpty()) {
            RefMarker.logRefMarkerByScanType(ScanType.IMAGE_SEARCH);
            new AsinProductPopup(m_popupManager, a_info.getCentroid(), asins.get(0), asins.subList(1, asins.size()), null,
                    a_info.getId(), a_info.getUniqueId(), a_info.getQueryId(), true, true);
        } else if (a_info.getUCSKUs() != null && !a_info.getUCSKUs().isEmpty()) {
            RefMarker.logRefMarkerByScanType(ScanType.SUPPLEMENTAL_CATALOG);
            new ScProductPopup(m_popupManager, a_info.getCentroid(), null, a_info.getId(), true, true, a_info.getUniqueId())
                    .setProductSKUs(a_info.getUCSKUs());
        }
    }

    @Override
    public void didReceiveQRCodeDecodeSuccess(FlowQrCodeObjectInfo a_info) {
        // A true result means the code was handled by ItemUtil and no popup appears.
        if (!ItemUtil.handleSpecialQRCode(a_info.getQrCode(), this)) {
            new QrPopup(m_popupManager, a_info.getCentroid(), a_info.getQrCode(), a_info.getId(), true, true);
        }
    }

    @Override
    public void didReceiveLogoResponse(FlowLogoMatchObjectInfo a_info) {
        RefMarker.logRefMarkerByScanType(ScanType.LOGO);
        new BrandPopup(m_popupManager, a_info.getCentroid(), a_info.getId(), a_info.getBrandDisplayName(),
                a_info.getBrandFilterName(), true, true, a_info.getUniqueId(), a_info.getQueryId(),
                a_info.getLogoImageName(), a_info.getDirectoryName());
    }

    @Override
    public void didReceiveTextSuccess(FlowTextObjectInfo a_info) {
        // Only MODEL text logs the OCR marker; every type findType returns still goes on to
        // handleTextSuccess.
        TextType type = TextType.findType(a_info.getEntityType());
        if (type == TextType.MODEL) {
            RefMarker.logRefMarkerByScanType(ScanType.OCR_SEARCH);
        }
        m_popupManager.handleTextSuccess(a_info.getId(), a_info.getCentroid(), a_info.getTextString(), type,
                a_info.getQueryString(), a_info.getAsins());
    }

    @Override
    public void didReceiveFreeText(ArrayList<String> a_alphanumericSegments, ArrayList<String> a_unparsedSegments, String a_imageURL) {
        m_popupManager.handleFreeText(a_alphanumericSegments, a_unparsedSegments, a_imageURL);
    }

    @Override
    public void didUpdateTextCanvas(FlowTextCanvasInfo a_info) {
        // A copy: the popup manager keeps the list and clears it when the canvas is lost.
        m_popupManager.updateTextCanvasPopups(new ArrayList<FlowTextCanvasElement>(a_info.getElements()),
                a_info.getLayoutText(), a_info.getImage());
    }

    /**
     * A business card becomes a contact popup; text with no phone, URL or e-mail on it, a free-text
     * popup.
     */
    @Override
    public void didDecodeTextCanvas(FlowTextCanvasInfo a_info) {
        // Contact info wins over free text; the free-text popup needs no elements and a non-empty
        // layout text, so canvas text that has elements but no contact makes no popup here.
        if (a_info.getContactInfo() != null) {
            m_popupManager.handleContactCard(a_info.getUniqueId(), a_info.getId(), a_info.getCentroid(),
                    a_info.getContactInfo(), a_info.getDegreesClockwiseToAlign());
        } else if (a_info.getElements().isEmpty() && a_info.getLayoutText().length() > 0) {
            new FreeTextPopup(m_popupManager, a_info.getTextCanvasId(), a_info.getLayoutText(),
                    TextScanUtil.getTextCanvasFlowableText(a_info.getLayoutText()), a_info.getImage()).activate();
        }
    }

    @Override
    public void didTrackTextCanvas(FlowTextCanvasInfo a_info) {
        // Element positions update first, then the canvas is tracked like any other object under
        // its id and centroid.
        m_popupManager.trackTextCanvasPopups(a_info.getElements());
        m_popupManager.handleTrack(a_info.getId(), a_info.getCentroid());
    }

    @Override
    public void didStopTrackingTextCanvas(FlowTextCanvasInfo a_info) {
        // Losing the canvas clears its element popups and then fails the track for its id, just as
        // didReceiveTrackFail does.
        m_popupManager.clearAllTextCanvasPopups();
        m_popupManager.handleTrackFail(a_info.getId());
    }

    @Override
    public void didReceiveTrack(int a_serialNumber, ArrayList<PointF> a_verts, PointF a_closestPoint) {
        // The popup for a_serialNumber follows a_closestPoint.
        m_popupManager.handleTrack(a_serialNumber, a_closestPoint);
    }

    @Override
    public void didReceiveTrackFail(int a_serialNumber) {
        m_popupManager.handleTrackFail(a_serialNumber);
    }

    @Override
    public void didReceiveInterestPoints(ArrayList<PointF> a_points) {
        m_popupManager.setTrackingDots(a_points);
    }

    @Override
    public void didReceiveScannerStuck() {
        // Shows the text-orientation message that hideSplashAndItemNotRecognizedIfShowing later
        // hides.
        m_popupManager.showTextOrientation();
    }

    /**
     * Nothing has been found for a long while: the camera pauses until the pause popup is tapped.
     */
    @Override
    public void didReceieveScannerBoring() {
        // Only the camera is paused; the engine is left as it was, and resumeFromCameraPausedPopup
        // later turns both on.
        pauseCamera();
        new CameraPausedPopup(m_popupManager);
    }
}
