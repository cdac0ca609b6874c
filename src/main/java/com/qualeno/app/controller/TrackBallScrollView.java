package com.qualeno.app.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.qualeno.lifx.beta.R;

/**
 * Intensity ball.
 * <p>
 * This is a scroll-view that draws a rolling ball at its scroll position and reports
 * the scroll position as a fraction.
 * </p>
 */
public class TrackBallScrollView extends ScrollView {
    /**
     * The resource identifiers of the different drawables.
     */
    private static final int[] ballDrawableIds = {
        R.drawable.intensity_ball_00,
        R.drawable.intensity_ball_01,
        R.drawable.intensity_ball_02,
        R.drawable.intensity_ball_03,
        R.drawable.intensity_ball_04,
        R.drawable.intensity_ball_05,
        R.drawable.intensity_ball_06,
        R.drawable.intensity_ball_07,
        R.drawable.intensity_ball_08,
        R.drawable.intensity_ball_09,
        R.drawable.intensity_ball_10,
        R.drawable.intensity_ball_11,
        R.drawable.intensity_ball_12,
        R.drawable.intensity_ball_13,
        R.drawable.intensity_ball_14,
        R.drawable.intensity_ball_15,
        R.drawable.intensity_ball_16,
        R.drawable.intensity_ball_17,
        R.drawable.intensity_ball_18,
        R.drawable.intensity_ball_19
    };
    
    /**
     * The bitmaps that are used in an animation. Ordering matches the order of {@link #ballDrawableIds}.
     */
    private static Bitmap[] bitmaps;
    
    /**
     * The factor applied to both measured dimensions, or NaN for none.
     */
    private float widthFraction = Float.NaN;
    
    /**
     * The scroll range will be this many times the view height.
     */
    private float heightScale = 15;
    
    /**
     * The paint we use to draw the bitmap.
     */
    private Paint paint;
    
    /**
     * The view inside the scrollview that fills the whole height of it.
     */
    private View contentView;
    
    /**
     * An optional rect used for drawing without allocations.
     */
    private Rect sourceRect = null;
    
    /**
     * An optional rect used for drawing without allocations.
     */
    private Rect destRect = null;
    
    /**
     * The listener to notify when our fraction changes, or null.
     */
    private OnFractionChangedListener fractionListener;
    
    /**
     * The fraction to scroll to once our dimensions are known, or NaN if none is pending.
     */
    private float pendingFraction = Float.NaN;
    
    /**
     * The last scroll fraction we notified our listener of.
     */
    private float lastFraction;
    
    /**
     * See superclass.
     */
    public TrackBallScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * @see ScrollView#ScrollView(Context, AttributeSet)
     */
    public TrackBallScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * @see ScrollView#ScrollView(Context)
     */
    public TrackBallScrollView(Context context) {
        super(context);
        init(context, null);
    }
    
    /**
     * Loads any necessary resources etc.
     * @param context  The android context.
     * @param attrs    The optional supplied XML attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        // The bitmaps are shared by all instances. The lock ensures they are decoded once, through
        // application resources, so the cache holds no activity.
        synchronized (ballDrawableIds) {
            if (bitmaps == null) {
                Resources r = context.getApplicationContext().getResources();
                bitmaps = new Bitmap[ballDrawableIds.length];
                
                for (int i = 0; i < bitmaps.length; i ++) {
                    bitmaps[i] = BitmapFactory.decodeResource(r, ballDrawableIds[i]);
                }
            }
        }
        // A ScrollView skips onDraw by default, and the ball is drawn there.
        setWillNotDraw(false);     
        setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        
        this.paint = new Paint();
        // Alpha 100 of 255 draws the ball semi-transparent.
        this.paint.setAlpha(100);
        
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrackBallScrollView, 0, 0);
        try {
            this.widthFraction = ta.getFloat(0, this.widthFraction);
            this.heightScale   = ta.getFloat(1, this.heightScale);
            // An XML fraction is held as pending until the first layout.
            this.pendingFraction = ta.getFloat(2, this.pendingFraction);
        } finally {
            ta.recycle();
        }
        
        // The inner view's height, set in onMeasure, defines the scroll range.
        FrameLayout fl = new FrameLayout(context);
        this.contentView = new View(context);
        fl.addView(this.contentView);
        addView(fl);
    }
    
    /**
     * Sets the fraction-changed listener - the listener will be notified when the scroll fraction changes.
     * @param fractionListener   The listener to notify. May be {@code null} if we don't want to be notified.
     */
    public void setOnFractionChangedListener(final OnFractionChangedListener fractionListener) {
        this.fractionListener = fractionListener;
    }
    
    /**
     * See superclass.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.fractionListener != null) {
            float currentFraction = getScrollFraction();
            // Changes of 0.001 or less are not reported.
            if (Math.abs(currentFraction - this.lastFraction) > 0.001f) {
                this.fractionListener.onFractionChanged(currentFraction);
                this.lastFraction = currentFraction;
            }
        }
    }
    
    /**
     * Gets the proportion we are scrolled along the length of the view, where 0 is notionally 
     * the top, and 1 is the bottom.
     * @return The fraction we are scrolled along the length of the view, in the range [0,1].
     */
    public float getScrollFraction() {
        // Before layout this returns the pending fraction, which may be NaN. For example, a 100 px
        // view with heightScale 15 has 1500 px of content and a 1400 px range, so scrollY 700
        // gives 0.5.
        return (getHeight() <= 0 || contentView.getHeight() <= 0)
                ? this.pendingFraction
                : (float)getScrollY() / (contentView.getHeight() - getHeight()); 
    }

    /**
     * Sets the proportion we are scrolled along the length of the view, where 0 is notionally 
     * the top, and 1 is the bottom.
     * @param fraction  The scroll position, in the range [0,1].
     */
    public void setScrollFraction(float fraction) {
        // lastFraction is set first, so the scroll this causes does not normally echo back to the
        // listener.
        this.lastFraction = fraction;
        if (getHeight() <= 0 || contentView.getHeight() <= 0) {
            this.pendingFraction = fraction;
        } else {
            // Truncates to whole pixels. For example, 0.5 of 1400 gives 700.
            scrollTo(0, (int)((contentView.getHeight() - getHeight()) * fraction));
            this.pendingFraction = Float.NaN;
        }
    }

    /**
     * See superclass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        final int yo = getScrollY();
        // The frame advances every height/32 px of scroll. For example, at height 320 it advances
        // every 10 px, and 20 frames cycle every 200 px.
        int index = yo*32 / getHeight(); // This is a count of which ready-rendered sphere is on the top of the view right now.
        // Reversed, so scrolling down steps from the last frame towards the first.
        index = bitmaps.length - (index % bitmaps.length + 1);
        
        // We scale the width only, keeping the whole aspect ratio correct.
        int width = getWidth(); 
        final Bitmap bitmap = bitmaps[index];
        if (bitmap.getWidth() == width) {
            // The ball is drawn at scrollY, so it stays at the top of the visible area while the
            // content scrolls.
            canvas.drawBitmap(bitmap, 0, yo, this.paint);
        } else {
            if (this.sourceRect == null) {
                // The source rect is taken from the first bitmap scaled and then reused, so all
                // frames are expected to share its size.
                this.sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The destination is a width-by-width square.
                this.destRect = new Rect(0, yo, width, yo + width);
            } else {
                if (this.destRect.width() != width) {
                    this.destRect.set(0, yo, width, yo + width);
                } else {
                    // Moves the rect to the scroll offset while keeping its height.
                    this.destRect.bottom = this.destRect.height() + yo;
                    this.destRect.top    = yo;
                }
            }
            canvas.drawBitmap(bitmaps[index], this.sourceRect, this.destRect, this.paint);
        }
    }
    
    /**
     * See superclass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!Float.isNaN(this.widthFraction)) {
            // The fraction scales both spec sizes. For example, 0.8 of 500 gives 400.
            widthMeasureSpec  = MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec) *this.widthFraction), MeasureSpec.getMode(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(heightMeasureSpec)*this.widthFraction), MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the content view to the correct height
        ViewGroup.LayoutParams lp = this.contentView.getLayoutParams();
        // For example, a 100 px view with heightScale 15 gets 1500 px of content.
        lp.height = (int)(getMeasuredHeight() * this.heightScale);
        this.contentView.setLayoutParams(lp);
    }
    
    /**
     * See superclass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A fraction set before the sizes were known is applied now.
        if (!Float.isNaN(this.pendingFraction)) {
            setScrollFraction(this.pendingFraction);
        }
    }
    
    /**
     * Listener for changes of the scroll fraction.
     */
    public interface OnFractionChangedListener {
        /**
         * Receives the new fraction.
         * @param fraction  The new fraction.
         */
        void onFractionChanged(float fraction);
    }
}
