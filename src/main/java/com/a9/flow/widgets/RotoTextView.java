package com.a9.flow.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;

/// <summary>
/// Text view to be shown in vertical orientation which will rotate its message
/// according to the device current screen orientation.
/// Also, a background color and a small image can be used to highlight part of
/// the message.
/// </summary>
public class RotoTextView extends View
{
    private static final String TAG = RotoTextView.class.getSimpleName();

    /**
     * This is the longer side of the image after setImage, converted with the screen density. At
     * density 2.0 it becomes 50 pixels.
     */
    private static final int DRAWABLE_SIZE_IN_DIP = 25;

    private String mText;
    private Bitmap mDrawable;
    
    private Paint mTextPaint = null;
    private Paint mBitmapPaint = null;
    private Paint mBackgroundPaint = null;

    private float mTextWidth;
    private float mTextHeight;

    private boolean mIsVerticalOrientation = true;
    private boolean mIsCentered = false;

    private int mViewWidth;
    private int mViewHeight;

    private int mTextColor;
    private int mBackgroundColor;

    private int mCurrentDegrees;
    private int mOffsetX;
    private int mOffsetY;

    private float mBackgroundSize;

    private int mLeftPadding;
    private int mRightPadding;
    private int mDrawablePadding;

    private int mDrawableScaledWidth;
    private int mDrawableScaledHeight;

    private RectF mMessageRectF;
    private float mTotalMessageWidth;

    private boolean mIsClickEnabled = false;
    private OnItemNotRecognizedMessageClickListener mListener;

    public RotoTextView(Context context)
    {
        // Without attributes the text size, colours and band size stay 0.
        super(context);
        initAttributes(null);
    }

    public RotoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RotoTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    /// <summary>
    /// Sets this text view with an interface to be used to notify the owner of someone
    /// has clicked the view.
    /// This will only work if the message is not shown centered.
    /// </summary>
    public void setOnClickListener(OnItemNotRecognizedMessageClickListener listener)
    {
        mListener = listener;
    }

    /// <summary>
    /// Initiates every variable in the view, from any custom attributes set in the 
    /// XML file.
    /// </summary>
    private void initAttributes(AttributeSet attrs)
    {
        TypedArray typedArray;

        if (null != attrs)
        {
            typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RotoTextView, 0, 0);
            try
            {
                // Indices follow the attribute order in R.styleable.RotoTextView. Defaults are
                // 14px text, a 48px background band and colour 0 for both colours.
                mText = typedArray.getString(R.styleable.RotoTextView_rotoText);
                mTextColor = typedArray.getColor(R.styleable.RotoTextView_rotoTextColor, 0);
                mTextHeight = typedArray.getDimensionPixelSize(R.styleable.RotoTextView_rotoTextHeight, 14);
                mBackgroundColor = typedArray.getColor(R.styleable.RotoTextView_rotoBackgroundColor, 0);
                mBackgroundSize = typedArray.getDimensionPixelSize(R.styleable.RotoTextView_rotoBackgroundSize, 48);
                mDrawablePadding = typedArray.getDimensionPixelSize(R.styleable.RotoTextView_rotoDrawablePadding, 0);
            }
            finally
            {
                typedArray.recycle();
            }
        }

        mMessageRectF = new RectF(0, 0, 0, 0);

        // Padding is read once when the view is made, so later padding changes are not used when
        // drawing.
        mLeftPadding = getPaddingLeft();
        mRightPadding = getPaddingRight();

        initPaint();
        if (mText != null)
            setText(mText);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        MeasureSpec.makeMeasureSpec(-2, MeasureSpec.EXACTLY);
        MeasureSpec.makeMeasureSpec(-2, MeasureSpec.EXACTLY);

        // The measured size is cached because onDraw computes its offsets and touch rectangle from
        // it.
        mViewWidth = getMeasuredWidth();
        mViewHeight = getMeasuredHeight();

        this.setMeasuredDimension(mViewWidth, mViewHeight);
    }

    private void initPaint()
    {
        mTextPaint = new Paint();
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextHeight);
        mTextPaint.setAntiAlias(true);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
    }

    /// <summary>
    /// Sets the message text and measures its width.
    /// </summary>
    public void setText(String text)
    {
        mText = text;
        // The text must not be null.
        mTextWidth = mTextPaint.measureText(mText);
    }

    /// <summary>
    /// Sets the image to be shown with the message. The image is scaled so that its
    /// longer side is DRAWABLE_SIZE_IN_DIP dip.
    /// </summary>
    public void setImage(Bitmap image)
    {
        int longerSide = Math.max(image.getHeight(), image.getWidth());

        //convert from dip to pixel resolution
        float reductionRatio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAWABLE_SIZE_IN_DIP, getResources().getDisplayMetrics()) / longerSide;

        mDrawableScaledWidth = Math.round(image.getWidth() * reductionRatio);
        mDrawableScaledHeight = Math.round(image.getHeight() * reductionRatio);

        // Without an image set here, the message is drawn with no image.
        mDrawable = Bitmap.createScaledBitmap(image, mDrawableScaledWidth, mDrawableScaledHeight, true);
    }

    /// <summary>
    /// Sets the orientation of the parent, so this view will behave according to that
    /// orientation.
    /// </summary>
    public void setIsVerticalOrientation(boolean isVertical)
    {
        mIsVerticalOrientation = isVertical;
    }

    /// <summary>
    /// Sets if this view will be shown in the middle of the device screen or not.
    /// </summary>
    public void setIsCentered(boolean isCentered)
    {
        mIsCentered = isCentered;
    }

    /// <summary>
    /// Sets the rotation applied to the message when it is drawn.
    /// </summary>
    public void setCurrentDegrees(int degrees)
    {
        mCurrentDegrees = degrees;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Only a press inside the message band notifies the listener. mIsClickEnabled is
            // refreshed in onDraw, so a change to centering takes effect after the next draw.
            if (mIsClickEnabled && mMessageRectF != null && mMessageRectF.contains(event.getX(), event.getY()))
            {
                if (mListener != null)
                    mListener.onItemNotRecognizedMessageClick(this);
            }
        }

        // The event always goes on to the default handling, whether or not the listener was
        // notified.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            mIsClickEnabled = true;

            if (mIsCentered)
            {
                mOffsetX = mViewWidth / 2;
                mOffsetY = mViewHeight / 2;

                // The centred band, across the view or, turned a quarter, along it.
                if (mCurrentDegrees % 180 == 0)
                    mMessageRectF.set(0, mOffsetY - mBackgroundSize / 2, mViewWidth, mOffsetY + mBackgroundSize / 2);
                else
                    mMessageRectF.set(mOffsetX - mBackgroundSize / 2, 0, mOffsetX + mBackgroundSize / 2, mViewHeight);
            }
            else if (mCurrentDegrees == 90 && mIsVerticalOrientation)
            {
                // At 90 degrees in vertical mode the band runs along the right edge. Any other
                // vertical angle uses the left edge.
                mOffsetX = mViewWidth;
                mOffsetY = mViewHeight / 2;

                mMessageRectF.set(mViewWidth - mBackgroundSize, 0, mViewWidth, mViewHeight);
            }
            else if (mIsVerticalOrientation)
            {
                mOffsetX = 0;
                mOffsetY = mViewHeight / 2;

                mMessageRectF.set(0, 0, mBackgroundSize, mViewHeight);
            }
            else
            {
                mOffsetX = mViewWidth / 2;
                mOffsetY = 0;

                mMessageRectF.set(0, 0, mViewWidth, mBackgroundSize);
            }

            // Translating first makes the rotation pivot on the offset point rather than on the
            // view's corner.
            canvas.translate(mOffsetX, mOffsetY);
            canvas.rotate(mCurrentDegrees);

            if (mIsCentered)
            {
                drawCenteredMessage(canvas);
            }
            else
            {
                drawMessage(canvas);
            }
        }
        catch (Exception e)
        {
            FlowLog.e(TAG, e.toString());
        }
    }

    private void drawCenteredMessage(Canvas canvas)
    {
        // Example: text 100, drawable 25 and paddings 10 + 5 + 10 give 150, so the band spans -75
        // to 75 around the centre.
        mTotalMessageWidth = mTextWidth + mDrawableScaledWidth + mLeftPadding + mDrawablePadding + mRightPadding;

        canvas.drawRect(-mTotalMessageWidth / 2, -mBackgroundSize / 2, mTotalMessageWidth / 2, mBackgroundSize / 2, mBackgroundPaint);
        if (mDrawable != null)
            canvas.drawBitmap(mDrawable, -mTotalMessageWidth / 2 + mLeftPadding, -mDrawableScaledHeight / 2, mBitmapPaint);
        // A baseline at half the text height roughly centres the text on the origin.
        canvas.drawText(mText, -mTotalMessageWidth / 2 + mLeftPadding + mDrawableScaledWidth + mDrawablePadding, mTextHeight / 2, mTextPaint);
    }

    private void drawMessage(Canvas canvas)
    {
        mTotalMessageWidth = mTextWidth + mDrawableScaledWidth + mLeftPadding + mDrawablePadding + mRightPadding;

        // After rotation the x axis runs along the view's height, so the band is centred with that
        // length.
        canvas.drawRect(-mViewHeight / 2, 0, mViewHeight / 2, mBackgroundSize, mBackgroundPaint);
        if (mDrawable != null)
            canvas.drawBitmap(mDrawable, -mTotalMessageWidth / 2 + mLeftPadding, mBackgroundSize / 2 - mDrawableScaledHeight / 2, mBitmapPaint);
        canvas.drawText(mText, -mTotalMessageWidth / 2 + mLeftPadding + mDrawableScaledWidth + mDrawablePadding, mBackgroundSize / 2 + mTextHeight / 2, mTextPaint);
    }

    ///
    /// Interface used to notify when the text view has been clicked. Developed to be used
    /// with Items Not Recognized and other messages.
    ///
    public interface OnItemNotRecognizedMessageClickListener
    {
        void onItemNotRecognizedMessageClick(View view);
    }
}
