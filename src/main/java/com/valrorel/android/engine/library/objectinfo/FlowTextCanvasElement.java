/*
 * One entity read from a text canvas, held in plain public fields with no behavior.
 */
package com.valrorel.android.engine.library.objectinfo;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.List;

/**
 * One recognized entity (phone, URL, e-mail, word...) on a text canvas. It travels in intents as
 * part of a Serializable list; PointF is not Serializable, so the location fields stay behind.
 */
public class FlowTextCanvasElement implements Serializable {

    /**
     * Fixed, so a serialized list still reads back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    public String text;
    public String entityType;
    /**
     * Transient, so centroid and points are null after deserialization.
     */
    public transient PointF centroid;
    /**
     * The four corners, in order.
     */
    public transient List<PointF> points;
}
