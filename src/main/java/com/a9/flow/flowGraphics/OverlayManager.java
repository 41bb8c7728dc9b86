/*
 * Draws the camera overlay for the flow activity: tracking dots, one rounded box per recognized
 * word, a small text map showing the text-canvas and screen rectangles, and a circular level
 * widget. The constructor looks up the container views and builds custom views whose onDraw
 * methods read fields of this object, so the setters only store new data and invalidate the
 * matching view. The screen rotation sits in the static s_rotation, which every custom onDraw and
 * the word-box indicator choice read. Because setDegrees does not redraw, a new angle appears only
 * on each view's next draw. clearAndSaveTextGraphics hides the text graphics and removes every
 * word box, leaving the dots alone.
 */
package com.a9.flow.flowGraphics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.a9.flow.R;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;
import com.a9.flow.widgets.DotsView;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * A class that manages the graphics drawn over {@link FlowActivity}:
 * tracking dots, bounding boxes, the text map and the level widget.
 *
 */
public class OverlayManager
{
    private final static String TAG = OverlayManager.class.getSimpleName();



    private static final int ANGLE_THRESHOLD = 15;
    private static final String UNDERLINE_PHONE_ENTITY = "PHONE";
    private static final String UNDERLINE_URL_ENTITY = "URL";
    /**
     * Only the starting capacity of m_boundingBoxes; the list grows past it as addBoxView adds
     * more views.
     */
    private static final int INIT_NUM_BOXES = 40;
    /**
     * Pixels added on every side of a word box, so a word spanning 40 px gets a box 50 px wide
     * that starts 5 px to its left.
     */
    private static final int BOX_PADDING = 5;
    /**
     * Pixels the canvas rectangle in the text map extends beyond its scaled bounds on each side.
     */
    private static final int CANVAS_PADDING = 3;
    private static final int STROKE_WIDTH = 1;




    /**
     * Static, so every OverlayManager and each anonymous view shares one angle; drawBoundingBoxes
     * reacts only to 0, 90 and 270.
     */
    private static int s_rotation = 0;          // value set in setDegrees

    /**
     * Static paints are created once, by the first constructor, and shared by all instances; the
     * null check on s_whitePaint guards the whole group.
     */
    private static Paint s_redPaint;
    private static Paint s_grayPaint;
    private static Paint s_whitePaint;
    private static Paint s_canvasPaint;
    private static Paint s_eraser;
    private static Paint s_whiteStroke;
    /**
     * Static and overwritten by each constructor; bound points are multiplied by it, so x = 0.5
     * lands at half the map width.
     */
    private static int MAP_SCALE;           // in pixels, width of text map container


    private FlowActivity m_flowActivity;
    /**
     * Holds the same views that addBoxView adds to m_bbContainer, in order; drawBoundingBoxes
     * pairs them with word elements by index.
     */
    private List<View> m_boundingBoxes;
    private ImageView m_textMapHolder;
    private ViewGroup m_bbContainer;
    private FrameLayout m_levelWidgetContainer;
    private DotsView m_dotsContainer;

    /**
     * Read only in the canvas view's onDraw, where indices 0 and 2 serve as opposite corners, so a
     * non-null list needs at least three points.
     */
    private List<PointF> m_canvasBounds;
    private List<PointF> m_screenBounds;
    private View m_canvasView;
    private View m_screenView;
    private View m_levelWidgetView;
    private View m_mapContainer;

    private List<FlowTextCanvasElement> m_wordsWithLocation = null;
    /**
     * The outer level circle converts this to degrees on each draw and stores the result in
     * m_degreesFromLevel, which the inner bubble then reads for its own rotation.
     */
    private float m_radianFromLevel = 0;
    private float m_degreesFromLevel = 0;
    /**
     * Selects both the arc paint (gray or red) and the bubble bitmap (ok or warning).
     */
    private boolean m_isLevelOk = true;


    public OverlayManager(FlowActivity a_flowActivity)
    {
        m_flowActivity = a_flowActivity;

        if (s_whitePaint == null)
        {
            s_whitePaint = new Paint();
            s_whitePaint.setColor(Color.WHITE);
            s_canvasPaint = new Paint();
            s_canvasPaint.setColor(Color.WHITE);
            s_canvasPaint.setAlpha(179); // 70%
            s_redPaint = new Paint();
            s_redPaint.setColor(Color.RED);
            s_grayPaint = new Paint();
            s_grayPaint.setColor(Color.WHITE);
            s_grayPaint.setAlpha(102); // 40%
            s_grayPaint.setStrokeWidth(STROKE_WIDTH);
            s_whiteStroke = new Paint();
            s_whiteStroke.setColor(Color.WHITE);
            // 77 of 255 gives about 30% opacity for the arc outlines.
            s_whiteStroke.setAlpha(77);
            s_whiteStroke.setStrokeWidth(STROKE_WIDTH);
            s_whiteStroke.setStyle(Paint.Style.STROKE);
            s_whiteStroke.setAntiAlias(true);
            // CLEAR mode makes every pixel this paint touches fully transparent; the level widget
            // uses it to punch out the ring's center.
            s_eraser = new Paint();
            s_eraser.setColor(Color.TRANSPARENT);
            s_eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        //Bounding Boxes
        m_bbContainer = (ViewGroup) a_flowActivity.findViewById(R.id.bounding_box_container);
        m_boundingBoxes = new ArrayList<View>(INIT_NUM_BOXES);

        //Dots
        m_dotsContainer = (DotsView) a_flowActivity.findViewById(R.id.dots_container);
        m_dotsContainer.setDotsImageResource(R.drawable.img_dot_tracking);

        //Text map
        m_mapContainer = a_flowActivity.findViewById(R.id.map_container);
        // Taken from the layout params, so the container must declare a fixed pixel width;
        // MATCH_PARENT or WRAP_CONTENT would yield the negative constants -1 or -2.
        MAP_SCALE = m_mapContainer.getLayoutParams().width;

        // m_mapContainer must already be set here, because initTextMapBackground looks up its
        // child containers through it.
        initTextMapBackground(a_flowActivity);
        initLevelWidget(a_flowActivity);
    }

    /**
     * Uses INVISIBLE for the box container and level widget, which keeps their layout space, but
     * GONE for the map; the box views are removed outright, not just hidden.
     */
    public void clearAndSaveTextGraphics()
    {
        FlowLog.d(TAG, "Clear text graphics");
        m_bbContainer.setVisibility(View.INVISIBLE);
        m_levelWidgetContainer.setVisibility(View.INVISIBLE);
        m_mapContainer.setVisibility(View.GONE);
        hideBoundingBoxes();
    }


    //
    //  Setter Methods
    //

    public void setDegrees(int a_degreesCounterClockwise)
    {
        // Only stored; nothing is invalidated, so each view shows the new angle on its next draw.
        s_rotation = a_degreesCounterClockwise;
    }

    public void setCanvasBounds(List<PointF> a_bounds)
    {
        // Keeps the caller's list rather than a copy; passing null makes the next draw show no
        // canvas rectangle.
        m_canvasBounds = a_bounds;
        m_canvasView.invalidate();
    }

    public void setScreenBounds(List<PointF> a_bounds)
    {
        m_screenBounds = a_bounds;
        m_screenView.invalidate();
    }

    public void setTrackingDots(List<PointF> points)
    {
        // Null hides the dots; comparing visibility first means the change and its log line happen
        // only on a real transition.
        if (points == null)
        {
            if (m_dotsContainer.getVisibility() != View.INVISIBLE)
            {
                FlowLog.d(TAG, "Hide tracking dots");
                m_dotsContainer.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if (m_dotsContainer.getVisibility() != View.VISIBLE)
            {
                FlowLog.d(TAG, "Show tracking dots");
                m_dotsContainer.setVisibility(View.VISIBLE);
            }
            m_dotsContainer.setDots(points);
        }
    }


    //
    // Private Helper Methods
    //

    private void initLevelWidget(Activity a_flowActivity)
    {
        m_levelWidgetContainer = (FrameLayout) a_flowActivity.findViewById(R.id.level_widget);
        m_levelWidgetContainer.setVisibility(View.INVISIBLE);
        Bitmap widgetInnerCircleOk = BitmapFactory.decodeResource(a_flowActivity.getResources(),
                R.drawable.img_widget_level_inner_ok);
        Bitmap widgetInnerCircleWarning = BitmapFactory.decodeResource(a_flowActivity.getResources(),
                R.drawable.img_widget_level_inner_warning);
        Bitmap widgetBg = BitmapFactory.decodeResource(a_flowActivity.getResources(),
                R.drawable.img_widget_level_outer);
        final int innerCircleSize = widgetInnerCircleOk.getWidth();
        final int outerCircleSize = widgetBg.getWidth();
        final int outerCircleRadius = outerCircleSize / 2;

        // shift level widget down by half of its size
        View levelWidgetLayout = a_flowActivity.findViewById(R.id.level_widget_layout_container);
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) levelWidgetLayout.getLayoutParams();
        // Lowers the widget by half its diameter; with a 120 px outer image, bottomMargin drops by
        // 60.
        lp.bottomMargin -= outerCircleRadius;
        levelWidgetLayout.setLayoutParams(lp);

        // draw inner (bubble) circle
        View innerCircle = new View(a_flowActivity)
        {
            int drawingOrigin;

            @Override
            public void onDraw(Canvas canvas)
            {
                canvas.save();
                // Turns the bubble about the widget's center by the screen rotation plus the tilt,
                // so it lines up with the arcs drawn by the outer view.
                canvas.rotate(s_rotation + m_degreesFromLevel, outerCircleRadius, outerCircleRadius);
                // center picture in both x and y
                drawingOrigin = outerCircleRadius - (innerCircleSize / 2);
                if (m_isLevelOk)
                {
                    canvas.drawBitmap(widgetInnerCircleOk, drawingOrigin, drawingOrigin, null);
                }
                else
                {
                    canvas.drawBitmap(widgetInnerCircleWarning, drawingOrigin, drawingOrigin, null);
                }
                canvas.restore();
            }
        };

        // draw outer circle with appropriate amount of "fill"
        m_levelWidgetView = new View(a_flowActivity)
        {
            // Inset by 1 px so the 1 px outline stroke stays inside the bitmap instead of being
            // cut off at its edge.
            final RectF rect = new RectF(1, 1, outerCircleSize - 1, outerCircleSize - 1);
            @SuppressLint("DrawAllocation")
            final Bitmap outerCircleBitmap = Bitmap.createBitmap(
                    outerCircleSize, outerCircleSize, Bitmap.Config.ARGB_8888);
            final Canvas outerCircleCanvas = new Canvas(outerCircleBitmap);

            @Override
            public void onDraw(Canvas canvas)
            {
                // clear and redraw outer widget circle
                outerCircleBitmap.eraseColor(Color.TRANSPARENT);
                // Computed here and shared with the bubble view, so the bubble must draw after
                // this view; the invalidate at the end of onDraw ensures that.
                m_degreesFromLevel = (float) Math.toDegrees(m_radianFromLevel);
                if (m_isLevelOk)
                {
                    drawArc(outerCircleCanvas, m_degreesFromLevel, s_grayPaint);
                }
                else
                {
                    drawArc(outerCircleCanvas, m_degreesFromLevel, s_redPaint);
                }
                // Clears a disc the size of the bubble, leaving only a ring of arc fill for the
                // bubble to sit inside.
                outerCircleCanvas.drawCircle( // erase center of circle
                        outerCircleRadius, outerCircleRadius, innerCircleSize / 2, s_eraser);
                canvas.drawBitmap(outerCircleBitmap, 0, 0, null);
                innerCircle.invalidate();
            }

            // Draws two pie wedges of the same sweep, starting at 3 and 9 o'clock so they mirror
            // each other; each is filled, then outlined. A 10° tilt gives wedges covering 0–10°
            // and 180–190°, turned by the screen rotation only.
            private void drawArc(Canvas canvas, float angleDegrees, Paint paint)
            {
                canvas.save();
                canvas.rotate(s_rotation, outerCircleRadius, outerCircleRadius);
                canvas.drawArc(rect, 0, angleDegrees, true, paint); // 0 degrees == 3 o'clock
                canvas.drawArc(rect, 180, angleDegrees, true, paint); // 180 degrees == 9 o'clock
                canvas.drawArc(rect, 0, angleDegrees, true, s_whiteStroke); // 0 degrees == 3 o'clock
                canvas.drawArc(rect, 180, angleDegrees, true, s_whiteStroke); // 180 degrees == 9 o'clock
                canvas.restore();
            }
        };
        m_levelWidgetView.setLayoutParams(new FrameLayout.LayoutParams(outerCircleSize, outerCircleSize));
        // The outer view is added before the bubble, so the FrameLayout draws the bubble on top of
        // the ring.
        m_levelWidgetContainer.addView(m_levelWidgetView);
        innerCircle.setLayoutParams(new FrameLayout.LayoutParams(outerCircleSize, outerCircleSize));
        m_levelWidgetContainer.addView(innerCircle);
    }

    /**
     * Initialize the text map canvas and screen bounds views
     */
    private void initTextMapBackground(Activity a_flowActivity)
    {
        // Each rectangle is drawn in its own view, so a change to the canvas bounds or screen
        // bounds redraws only that view.
        m_canvasView = new View(a_flowActivity)
        {
            @Override
            public void onDraw(Canvas canvas)
            {
                if (m_canvasBounds != null)
                {
                    canvas.save();
                    // Rotates about the map center, which assumes the map is square, because both
                    // halves come from MAP_SCALE.
                    canvas.rotate(s_rotation, MAP_SCALE/2.0f, MAP_SCALE/2.0f);
                    // Scales the normalized corners to pixels and pads them outward; with corners
                    // (0.2, 0.3) and (0.8, 0.7) and MAP_SCALE 200, the rectangle runs from (37,
                    // 57) to (163, 143).
                    canvas.drawRect(
                            m_canvasBounds.get(0).x * MAP_SCALE-CANVAS_PADDING,
                            m_canvasBounds.get(0).y * MAP_SCALE-CANVAS_PADDING,
                            m_canvasBounds.get(2).x * MAP_SCALE+CANVAS_PADDING,
                            m_canvasBounds.get(2).y * MAP_SCALE+CANVAS_PADDING,
                            s_canvasPaint);
                    canvas.restore();
                }
            }
        };
        ((ViewGroup) m_mapContainer.findViewById(R.id.canvas_bounds)).addView(m_canvasView);

        m_screenView = new View(a_flowActivity)
        {
            @Override
            public void onDraw(Canvas canvas)
            {
                if (m_screenBounds != null)
                {
                    canvas.save();
                    canvas.rotate(s_rotation, MAP_SCALE/2.0f, MAP_SCALE/2.0f);
                    // Drawn unpadded and fully opaque, unlike the translucent, padded canvas
                    // rectangle.
                    canvas.drawRect(
                            m_screenBounds.get(0).x * MAP_SCALE,
                            m_screenBounds.get(0).y * MAP_SCALE,
                            m_screenBounds.get(2).x * MAP_SCALE,
                            m_screenBounds.get(2).y * MAP_SCALE,
                            s_whitePaint);
                    canvas.restore();
                }
            }
        };
        ((ViewGroup) m_mapContainer.findViewById(R.id.screen_bounds)).addView(m_screenView);

        m_textMapHolder = (ImageView) a_flowActivity.findViewById(R.id.text_map);
        // The map starts hidden; nothing in this class makes it visible again.
        m_mapContainer.setVisibility(View.GONE);
        m_mapContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
    }


    //
    //  HIDE - SHOW GRAPHICS
    //

    public void hideBoundingBoxes()
    {
        // Removes the views rather than hiding them, so drawBoundingBoxes has nothing to place
        // until addBoxView creates new ones.
        m_bbContainer.removeAllViews();
        m_boundingBoxes.clear();
    }

    //
    // CREATE - SHOW  - HIDE GRAPHICS
    //

    private void addBoxView(){
        // Inflated with no parent, so FrameLayout params are set explicitly; drawBoundingBoxes
        // casts each view's params to FrameLayout.LayoutParams.
        View boxView = LayoutInflater.from(m_flowActivity).inflate(R.layout.overlay_holder_underline,null);
        boxView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
        m_bbContainer.addView(boxView);
        m_boundingBoxes.add(boxView);
    }

    private void hideAllEntityIndicators(View v){
        v.findViewById(R.id.bottom_entity_indicator).setVisibility(View.GONE);
        v.findViewById(R.id.left_entity_indicator).setVisibility(View.GONE);
        v.findViewById(R.id.right_entity_indicator).setVisibility(View.GONE);
    }

    /**
     * Shows one indicator and hides the other two, so only one side of the box is marked at a
     * time.
     */
    private void showCorrectEntityIndicator(View v, int a_showResId, int a_hideResId1, int a_hideResId2){
        v.findViewById(a_showResId).setVisibility(View.VISIBLE);
        v.findViewById(a_hideResId1).setVisibility(View.GONE);
        v.findViewById(a_hideResId2).setVisibility(View.GONE);
    }

    /**
     * Fills the existing box views in order, one element each; surplus views become invisible, and
     * elements beyond the number of views get no box, since no views are created here.
     */
    private void drawBoundingBoxes(List<FlowTextCanvasElement> a_elements, List<PointF> a_bounds) {

        int curWordIndex = 0;
        int doublePadding = 2* BOX_PADDING;

        for (final View v : m_boundingBoxes) {
            if (curWordIndex >= a_elements.size()) {
                v.setVisibility(View.INVISIBLE);
                continue;
            }

            final FlowTextCanvasElement element = a_elements.get(curWordIndex);
            final String entityType = element.entityType;
            v.setBackgroundResource(R.drawable.rounded_rectangle);
            // Matched case-sensitively here, although the click handler compares ignoring case;
            // only phone and URL entities get an indicator and a click action.
            if (entityType.equals(UNDERLINE_PHONE_ENTITY) || entityType.equals(UNDERLINE_URL_ENTITY)) {
                // At any other rotation, the indicators keep whatever visibility the view had from
                // its last use.
                switch (s_rotation) {
                    case 0: // portrait
                        showCorrectEntityIndicator(v, R.id.bottom_entity_indicator, R.id.left_entity_indicator,
                                R.id.right_entity_indicator);
                        break;
                    case 270: // landscape right (home button on left)
                        showCorrectEntityIndicator(v, R.id.right_entity_indicator, R.id.bottom_entity_indicator,
                                R.id.left_entity_indicator);
                        break;
                    case 90: // landscape left (home button on right)
                        showCorrectEntityIndicator(v, R.id.left_entity_indicator, R.id.bottom_entity_indicator,
                                R.id.right_entity_indicator);
                        break;
                }

                // Copied into a final local so the click listener can capture this element's text.
                final String entityStr = element.text;
                v.setClickable(true);
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View a_v)
                    {
                        MManager.incrementCount("ClickCountTextEntityAction");
                        if (entityType.equalsIgnoreCase(UNDERLINE_PHONE_ENTITY))
                        {
                            // Keeps only the digits, so "(12) 345-67" becomes "1234567" before it
                            // is put into the tel: URI.
                            String phoneNumber = entityStr.replaceAll("\\D+", "");
                            // ACTION_DIAL opens the dialer with the number filled in, but does not
                            // place the call.
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                            m_flowActivity.startActivity(dialIntent);

                        }
                        else if (entityType.equalsIgnoreCase(UNDERLINE_URL_ENTITY))
                        {
                            String urlFormatted = TextScanUtil.makeQRcodeFormat(entityStr, TextType.URL);
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFormatted));
                            m_flowActivity.startActivity(urlIntent);
                        }
                    }
                });
            }
            else
            {
                // Plain words get no indicator and stop taking clicks.
                hideAllEntityIndicators(v);
                v.setClickable(false);
            }

            // box bounds from the element's four corner points
            PointF p1 = element.points.get(0);
            PointF p2 = element.points.get(1);
            PointF p3 = element.points.get(2);
            PointF p4 = element.points.get(3);

            // Sorts each pair of corners, p1/p2 and p3/p4, then takes the overall minimum; corner
            // x values 10, 50, 48 and 12 give minX 10 and a maximum of 50.
            float minX1, maxX1,minX2,maxX2;
            if (p1.x < p2.x) {
                minX1 = p1.x;
                maxX1 = p2.x;
            } else {
                minX1 = p2.x;
                maxX1 = p1.x;
            }
            if (p3.x < p4.x) {
                minX2 = p3.x;
                maxX2 = p4.x;
            } else {
                minX2 = p4.x;
                maxX2 = p3.x;
            }
            float minX = Math.min(minX1, minX2);

            float minY1,maxY1,minY2, maxY2;
            if (p1.y < p2.y) {
                minY1 = p1.y;
                maxY1 = p2.y;
            } else {
                minY1 = p2.y;
                maxY1 = p1.y;
            }
            if (p3.y < p4.y) {
                minY2 = p3.y;
                maxY2 = p4.y;
            } else {
                minY2 = p4.y;
                maxY2 = p3.y;
            }
            float minY = Math.min(minY1, minY2);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Continuing that example, the width is (50 - 10) + 10 = 50 and the left margin is 5;
            // the int casts truncate fractional pixels.
            lp.width = (int) (Math.max(maxX1, maxX2) - minX) + doublePadding;
            lp.height = (int) (Math.max(maxY1, maxY2) - minY) + doublePadding;
            lp.leftMargin = (int) (minX - BOX_PADDING);
            lp.topMargin = (int) (minY - BOX_PADDING);
            v.setLayoutParams(lp);
            v.setVisibility(View.VISIBLE);
            // Advances only after a view is filled, so element k always goes to the k-th box view.
            curWordIndex++;
        }
    }

}
