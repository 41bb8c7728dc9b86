/*
 * Callbacks through which the scanning engine reports to its client: decoded codes, matched images
 * and logos, recognized text and text canvases, tracking of recognized objects, scene states such
 * as a dark or stuck scanner, and server failures. Object results arrive as objectinfo types,
 * while tracking and text canvas updates name the object by a serial number. Every client
 * implements every method, so a method added here must be added to each client.
 */
package com.valrorel.android.engine.library;

import android.graphics.PointF;

import com.a9.vs.mobile.library.impl.jni.ObjectModuleID;
import com.valrorel.android.engine.library.objectinfo.FlowBarcodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowDataMatrixObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowImageMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowLogoMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowQrCodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextObjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the engine tells its client, always on the main thread. Each recognized object comes as a
 * result, then didReceiveTrack while it stays in view and didReceiveTrackFail once it is gone.
 * Points are in screen pixels.
 */
public interface FlowStateEngineInterface {

    /**
     * Why a server request gave no result.
     */
    public enum CallbackServerFailure {
        NETWORK_ERROR,
        SERVER_ERROR,
        BAD_RESPONSE
    }

    public void didProcessFrame(ObjectModuleID moduleID, int frameID, int info);

    public void didReceiveDarkScene();

    public void didReceiveLogoResponse(FlowLogoMatchObjectInfo flowLogoMatchObjectInfo);

    public void didReceiveQRCodeDecodeSuccess(FlowQrCodeObjectInfo flowObjectInfo);

    public void didReceiveBarcodeDecodeSuccess(FlowBarcodeObjectInfo flowObjectInfo);

    public void didReceiveDataMatrixDecodeSuccess(FlowDataMatrixObjectInfo flowObjectInfo);

    public void didReceiveImageMatchSuccess(FlowImageMatchObjectInfo imageObjectInfo);

    public void didReceiveTextSuccess(FlowTextObjectInfo flowObjectInfo);

    /**
     * Segments arrive in two lists, the alphanumeric ones and those left unparsed, together with
     * an image URL.
     */
    public void didReceiveFreeText(ArrayList<String> recognizedAlphanumericSegments,
            ArrayList<String> recognizedUnparsedSegments, String imageURL);

    /**
     * verts holds the tracked shape's vertices; serialNumber is the same one didReceiveTrackFail
     * later reports for this object.
     */
    public void didReceiveTrack(int serialNumber, ArrayList<PointF> verts, PointF closestPoint);

    public void didUpdateTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo);

    public void didReceiveTrackFail(int serialNumber);

    public void didTrackTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo);

    /**
     * Names the canvas both by serial number and by textCanvasId, the id FlowTextCanvasInfo also
     * holds, with bounds scaled to the screen and to the canvas.
     */
    public void didUpdateActiveTextCanvasScaled(int serialNumber, String textCanvasId, List<FlowTextCanvasElement> tceList,
            List<PointF> screenScaledBounds, List<PointF> textCanvasScaledBounds);

    /**
     * A bounds-only update of the same canvas, without its elements.
     */
    public void didTrackScreenBoundsScaled(int serialNumber, String textCanvasId, List<PointF> screenScaledBounds);

    public void didStopTrackingTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo);

    public void didDecodeTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo);

    public void didReceieveBadTextCanvasDecode();

    public void didReceiveInterestPoints(ArrayList<PointF> points);

    public void didReceiveScannerStuck();

    public void didReceieveScannerBoring();

    /**
     * The one callback for failed server requests; the reason is one of CallbackServerFailure's
     * three values.
     */
    public void didReceiveServerFailure(CallbackServerFailure failureReason);

    public void showMessage(String message);
}
