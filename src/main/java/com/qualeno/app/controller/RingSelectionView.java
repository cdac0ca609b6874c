package com.qualeno.app.controller;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.beta.R;

/**
 * The RingSelectionView displays a segmented ring that
 * can be rotated by touching and dragging, or tapped to select a segment.
 * <p>
 * Its attributes give the inner and outer touch radii (as fractions of the view radius),
 * the indicator bitmap, the segment count, the selection type and the animation duration in seconds.
 * </p>
 */
public class RingSelectionView extends View {
	/**
	 * The bitmap used to indicate segments.
	 */
	private Bitmap indicatorBitmap;

	/**
	 * The rect to display the bitmap inside of. Recycled.
	 */
	private Rect indicatorRect;

	/**
	 * We use a single paint to paint the whole wheel render.
	 */
	private final Paint paint = new Paint();
	
	/**
	 * Recycled variable to store the bounds the element.
	 */
	private final RectF bounds = new RectF();
	
	/**
	 * The inner radius, squared.
	 */
	private float innerRadiusSquared;
	
	/**
	 * The outer radius, squared, as a fraction of the view radius.
	 */
	private float outerRadiusSquared;
	
	/**
	 * The angle that the ring is currently rotated to.
	 * The ring is anchored with the 0-index segment at 0&deg;.
	 * Segment indices increase anti-clockwise, away from the current angle.
	 */
	private float angleRadians;
	
	/**
	 * The size of the divider between wheel segments, in pixels.
	 */
	private float dividerWidth;
	
	/**
	 * The colour of the divider between segments.
	 */
	private int dividerColor;
	
	/**
	 * The colour to use when the element is disabled - This completely replaces the background.
	 */
	private int unreachableColor;
	
	/**
	 * The types of interaction the ring has with colours.
	 */
	private SelectionType selectionType;
	
	/**
	 * If using SelectionType.WHITE, these are the colours of each segment.
	 */
	private int[] segmentColors;
	
	/**
	 * The listener we use for callbacks when our angle changes.
	 */
	private OnAngleChangedListener angleChangedListener;
	
	/**
	 * The segment we were last on, or {@link Integer#MIN_VALUE} if initial state or if we recently
	 * called {@link #animateToAngle(float)}.
	 */
	private int lastSegment = Integer.MIN_VALUE;
	
	/**
	 * The duration of the animation to a new angle, in milliseconds.
	 */
	private long animationDurationMs;
	
	/**
	 * Are we currently being touched?
	 */
	private boolean touching = false;
	
	/**
	 * The last touch angle.
	 */
	private float touchAngle = 0;
	
	/**
	 * The number of segments.
	 */
	private int segmentCount;
	
	/**
	 * The time of the last ACTION_DOWN. Used for TAP events.
	 */
	private long touchDownTime = Long.MIN_VALUE;
	
	/**
	 * The running angle animation, if any.
	 */
	private ObjectAnimator angleAnimator;
	
	/**
	 * The animatable property for our angle.
	 */
	private static final Property<RingSelectionView, Float> ANGLE_PROPERTY = new Property<RingSelectionView, Float>(Float.class, "angle") {
		/* (non-Javadoc)
		 * @see android.util.Property#get(java.lang.Object)
		 */
		@Override
		public final Float get(RingSelectionView object) {
			// Returns the wrapped angle, in [0, 2pi).
			return object.getAngle();
		}
		
		/* (non-Javadoc)
		 * @see android.util.Property#set(java.lang.Object, java.lang.Object)
		 */
		@Override
		public final void set (RingSelectionView object, Float value) {
			// Animated updates are reported to listeners as user-initiated.
			object.updateAngle(value, true);
		}

	};
	
	/**
	 * See superclass.
	 */
	public RingSelectionView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * See superclass.
	 */
	public RingSelectionView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}
	
	/**
	 * See superclass.
	 */
	public RingSelectionView(final Context context) {
		super(context);
		readAttributes(context, null);
	}
	
	/**
	 * Reads available attributes out of the AttributeSet.
	 * @param attrs  The view attributes.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RingSelectionView, 0, 0);
		final Resources r = getResources();
		try {
			// Radii are given as fractions of the view radius and squared once, so touches compare
			// squared distances. For example, 0.54 becomes 0.2916.
			this.innerRadiusSquared = ta.getFloat(0, 0.54f); this.innerRadiusSquared *= this.innerRadiusSquared;
			this.outerRadiusSquared = ta.getFloat(1, 0.93f); this.outerRadiusSquared *= this.outerRadiusSquared;
			// The attribute is in seconds. For example, 0.5 becomes 500 ms.
			this.animationDurationMs = (long)(ta.getFloat(5, 0.5f) * 1000);
			// A resource ID of 0 means no indicator was given.
			int indicatorId = ta.getResourceId(2, 0);
			if (indicatorId != 0) {
				this.indicatorBitmap = BitmapFactory.decodeResource(r, indicatorId);
			}
			
			// The attribute is a SelectionType ordinal. A value outside 0..1 throws
			// ArrayIndexOutOfBoundsException.
			this.selectionType = SelectionType.values()[ta.getInt(4, 0)];
			this.unreachableColor = r.getColor(R.color.control_wheel_unreachable);
			switch (this.selectionType) {
			case COLOR:
				break;
			case WHITE:
				this.dividerColor = r.getColor(R.color.bg_off_white);
				this.dividerWidth = r.getDimension(R.dimen.wheel_divider_width);
				this.segmentColors = ColorUtil.colorCodes;
				this.segmentCount = this.segmentColors.length;
			}
			// For COLOR the default stays 0 segments, which turns off snapping to segments.
			this.segmentCount = ta.getInt(3, this.segmentCount); // Override default segment count.
		} finally {
			ta.recycle();
		}
	}
	
	/**
	 * Gets the angle that the ring is currently rotated to, as a multiple
	 * of 2*PI.
	 * @return  The angle, in the range [0,1).
	 */
	public float getScaledAngle() {
		// 6.2831855f is 2pi as a float.
		return getAngle() / 6.2831855f;
	}
	
	/**
	 * Gets the angle that the ring is currently rotated to.
	 * @return  The angle, in radians.
	 * The ring is anchored with the 0-index segment at 0&deg;.
	 * Segment indices increase anti-clockwise, away from the current angle.
	 */
	public float getAngle() {
		return (float)MathUtil.loop(this.angleRadians, 0, 6.2831855f);
	}
	
	/**
	 * Sets the angle - doesn't animate.
	 * @param angle  The new angle, in radians,
	 * The ring is anchored with the 0-index segment at 0&deg;.
	 * Segment indices increase anti-clockwise, away from the current angle.
	 */
	public void setAngle(float angle) {
		updateAngle(angle, false);
	}
	
	/**
	 * Updates the angle and notifies listeners.
	 * @param angle         The new angle, in radians,
	 * The ring is anchored with the 0-index segment at 0&deg;.
	 * Segment indices increase anti-clockwise, away from the current angle.
	 * @param notifyUser    Do we consider this a gesture initiated by the user?
	 */
	final void updateAngle(float angle, boolean notifyUser) {
		this.angleRadians = (float)MathUtil.loop(angle, 0, 6.2831855f);
		// postInvalidate also works off the UI thread.
		postInvalidate();
		if (this.angleChangedListener != null) {
			// onAngleChanged fires on every update. onSegmentChanged fires only when the segment
			// differs from the last one reported. Without a listener, lastSegment is not tracked.
			int newSegment = getSegment();
			this.angleChangedListener.onAngleChanged(this, notifyUser);
			if (this.lastSegment != newSegment) {
				this.angleChangedListener.onSegmentChanged(this, notifyUser);
				this.lastSegment = newSegment;
			}
		}
	}
	
	/**
	 * Sets the listener to be called when the angle changes. May be null, for no listeners.
	 * @param angleChangedListener  The listener to notify.
	 */
	public void setOnAngleChangedListener(final OnAngleChangedListener angleChangedListener) {
		this.angleChangedListener = angleChangedListener;
	}
	
	/**
	 * Animates the ring to a given angle.
	 * @param angle  The angle to animate to, in radians.
	 * The ring is anchored with the 0-index segment at 0&deg;.
	 * Segment indices increase anti-clockwise, away from the current angle.
	 */
	private void animateToAngle(float angle) {
		clearAnimation();
		if (this.angleAnimator != null) {
			this.angleAnimator.cancel();
		}
		angle = (float)MathUtil.loop(angle, 0, 6.2831855f);
		float currentAngle = getAngle();
		// Adjust target by 2pi in the right direction so we animate the shortest way to the right place.
		if (Math.abs(angle - currentAngle) > Math.abs(angle + 6.2831855f - currentAngle)) {
			angle += 6.2831855f;
		} else if (Math.abs(angle - currentAngle) > Math.abs(angle - 6.2831855f - currentAngle)) {
			angle -= 6.2831855f;
		}
			
		this.lastSegment = Integer.MIN_VALUE; // Ensure we get a segment change event.
		// The target may lie outside [0, 2pi). updateAngle wraps each animated value.
		this.angleAnimator = ObjectAnimator.ofFloat(this, ANGLE_PROPERTY, angle);
		this.angleAnimator.setDuration(this.animationDurationMs).start();
	}
	
	/**
	 * Gets the segment nearest to the given angle.
	 * This could effectively be thought of as the visual index.
	 * @param angle   The angle, in radians.
	 * The ring is anchored with the 0-index segment at 0&deg;.
	 * Segment indices increase anti-clockwise, away from the current angle.
	 * @return The segment we visually agree with.
	 */
	private int segmentAt(final float angle) {
		if (this.segmentCount == 0) {
			return 0;
		}
		// The angle is negated because indices increase opposite to the angle. For example, with
		// 12 segments, angle -pi/2 gives 0.25 * 12 = segment 3. Rounding to n wraps to 0 through
		// the modulo.
		float positiveAngle = (float)MathUtil.loop(-angle, 0, 6.2831855f);
		return Math.round((positiveAngle / 6.2831855f) * this.segmentCount) % this.segmentCount;
	}
	
	/**
	 * Gets the index of the active segment - the segment currently pointing at the user.
	 * This is equivalent to {@code segmentAt(getAngle())}.
	 * @return The index of the segment, in the range [0, segmentCount).
	 */
	public int getSegment() {
		return segmentAt(this.angleRadians);
	}

	/**
	 * Sets the index of the active segment. Ignored while the ring is being touched.
	 * @param     segment The index of the segment, in the range [0, segmentCount).
	 * @throws IllegalArgumentException If {@code segment < 0 || segment >= segmentCount}.
	 */
	public void setSegment(final int segment) {
		if (segment < 0 || segment >= this.segmentCount) {
			throw new IllegalArgumentException(String.format("Segment must be between 0 and %d, not %d", this.segmentCount, segment));
		}
		
		if (!this.touching) {
			// Segment k maps to angle -k * 2pi / n. For example, 4 of 12 gives -2pi/3, which is
			// stored as 4pi/3.
			setAngle(-segment * 6.2831855f / this.segmentCount);
		}
	}
	
	/**
	 * The number of segments in the wheel.
	 * @return The number of segments in the wheel.
	 */
	public int getSegmentCount() {
		return segmentCount;
	}
	
	/**
	 * Gets the type of wheel being displayed - colour, or white.
	 * @return The type of wheel being displayed - colour, or white.
	 */
	public SelectionType getSelectionType() {
		return selectionType;
	}
	
	/**
	 * The different types of wheel segment selection available to us.
	 *
	 */
	public enum SelectionType {
		/**
		 * A selection based on colour.
		 */
		COLOR, 
		
		/**
		 * Selection based on white - equally-sized coloured segments.
		 */
		WHITE
	}
	
	/**
	 * Listener to call when the angle changes.
	 */
	public interface OnAngleChangedListener {
		/**
		 * Called when the angle changes.
		 * @param source         The ring selection view that changed angle.
		 */
		void onAngleChanged(RingSelectionView source, boolean notifyUser);

		/**
		 * Called when we move to a new segment.
		 * @param source         The ring selection view that changed segment.
		 */
		void onSegmentChanged(RingSelectionView source, boolean notifyUser);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.isInEditMode()) {
			return;
		}
		
		switch (this.selectionType) {
		case COLOR:
			int w = getWidth();
			int h = getHeight();
			// The shader is centred on the negated angle, so the hues turn with the ring.
			this.paint.setShader(ColorShader.createShader(w, h, -getAngle()));
			canvas.drawCircle(w / 2, h / 2, h / 2, this.paint);
			break;
		case WHITE:
			this.paint.setAntiAlias(true);
			this.paint.setStyle(Paint.Style.FILL);
			final float segmentAngle = 360f / this.segmentCount;
			// Calculate the initial position, based on which angle the ring appears to be pointing at currently.
			float arcStart = MathUtil.toDegrees(this.angleRadians) - 90 - segmentAngle / 2;
			
			this.bounds.set(0, 0, getWidth(), getHeight());
			
			// Color the wheel with the segment colours
			for (int i = 0; i < this.segmentCount; i ++) {
				this.paint.setColor(this.segmentColors[i]);
				canvas.drawArc(this.bounds, arcStart, segmentAngle, true, paint);
				arcStart += segmentAngle;
			}
			
			// Outline the wheel segments with lines - we want these to appear above the segments of the wheel.
			final float triangleAngle = MathUtil.toRadians(arcStart);
			final float inc = MathUtil.toRadians(segmentAngle);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(this.dividerColor);
			this.paint.setStrokeWidth(this.dividerWidth);
			// Each line spans the whole diameter, so half a turn of lines covers every divider.
			// For example, 12 segments need 6 lines.
			for (float angle = 0; angle < Math.PI; angle += inc) {
				final float xc = (float)(Math.cos(triangleAngle + angle));
				final float yc = (float)(Math.sin(triangleAngle + angle));
				canvas.drawLine(this.bounds.width()*(.5f + xc), this.bounds.height() *(.5f + yc), this.bounds.width()*(.5f - xc), this.bounds.height() *(.5f - yc), this.paint);
			}
			break;
		}
		
		if (!isEnabled()) {
			// Draw a disabled colour over the whole thing to indicate that it's disabled.
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(this.unreachableColor);
			// The shader is cleared so the overlay uses the flat colour.
			this.paint.setShader(null);
			int radius = getHeight()/2;
			canvas.drawCircle(getWidth() / 2, radius, radius, paint);
		}
		if (this.indicatorBitmap == null) {
			return;
		}
		
		// Computed on the first draw and kept, so later size changes do not resize it. For
		// example, a 400 px high view with a 100x50 bitmap gives a 240x120 rect, centred
		// horizontally, with its top at 0.
		if (this.indicatorRect == null) {
			int idiameter = (int)(getHeight() * 0.3f);
			int iwidth = this.indicatorBitmap.getWidth() * idiameter / this.indicatorBitmap.getHeight();
			this.indicatorRect = new Rect();
			this.indicatorRect.bottom = idiameter;
			this.indicatorRect.left = (getWidth() - iwidth) / 2;
			this.indicatorRect.right = iwidth + this.indicatorRect.left;
		}
		canvas.drawBitmap(this.indicatorBitmap, null, this.indicatorRect, this.paint);
	}
	
	/**
	 * Handles touches on the ring.
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		// Normalises to [-1, 1] on each axis, so the squared radius compares directly with the
		// fractional attributes. The centre maps to (0, 0) and the right edge to x = 1.
		float x = event.getX() * 2 / getWidth() - 1;
		float y = event.getY() * 2 / getHeight() - 1;
		float intensityRadius2 = x*x + y*y;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN is accepted only when the view is enabled and inside the ring. Returning
				// false here means the rest of the gesture is not delivered to this view.
				res = isEnabled()
					  && this.innerRadiusSquared < intensityRadius2 
					  && intensityRadius2 < this.outerRadiusSquared
					  && handleTouch(0, (float)Math.atan2(y, x));
				break;
			case MotionEvent.ACTION_UP:
				// An UP outside the ring falls through to CANCEL, which ends touching and snaps.
				if (this.innerRadiusSquared < intensityRadius2 && intensityRadius2 < this.outerRadiusSquared) {
					res = handleTouch(1, (float)Math.atan2(y, x));
					break; // Do not fall through to disable touching
				} 
			case MotionEvent.ACTION_CANCEL:
				setTouching(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// MOVE is not range-checked, so a drag keeps working outside the ring once
				// started.
				res = handleTouch(2, (float)Math.atan2(y, x));
				break;
			default:
				res = false;
		}
		
		return res;
	}
	
	/**
	 * Sets the touching state on or off, and performs any cleanup required.
	 * @param  touching  New touching state.
	 */
	private void setTouching(boolean touching) {
		if (touching != this.touching) {
			this.touching = touching;
			if (!touching && this.segmentCount > 0) {
				// On release the ring snaps to the nearest segment. This is skipped when there are
				// no segments.
				animateToAngle(-getSegment() * 6.2831855f / this.segmentCount);
			}
		}
	}
	
	/**
	 * Handles a touch event.
	 * @param  type  The event type - 0 = DOWN, 1 = UP, 2 = MOVE.
	 * @param  angle The angle of the touch from the center, in radians.
	 * @return Did we process the event?
	 */
	private boolean handleTouch(int type, float angle) {
		angle += (float) (Math.PI / 2);
		if (this.selectionType == SelectionType.COLOR) {
			// For the colour wheel, remap the touch angle along a curve around the circle.
			angle = (float)MathUtil.loop(MathUtil.toDegrees(angle), -90, 270);
				float deltaDeg;
				if (angle > -90 && angle < 0) {
					// Map this end linearly to a portion of the circle.
					deltaDeg = 23.333334f - (1 - (angle + 90) / 90) * 113.333336f;
				} else if (angle > 180 && angle < 270) {
					// Map this end linearly to a portion of the circle.
					deltaDeg = (1 - (270 - angle) / 90) * 113.33333f + 156.66667f;
				} else {
					// Map the rest along a cubic curve.
					deltaDeg = (float)((16 * Math.pow(angle, 3)) / 273375.0 - (32 * Math.pow(angle, 2)) / 2025.0 + (76 * angle) / 45 + 23.333334f);
				}
				
				angle = MathUtil.toRadians(deltaDeg);
		}
		boolean res;
		switch(type) {
		case 0:
			setTouching(true);
			this.touchAngle = angle;
			touchDownTime = System.currentTimeMillis();
			res = true;
			break;
		case 1:
			// A tap is an UP within 300 ms of DOWN with no intervening move over 0.01 rad, since
			// such a move resets touchDownTime. Anything else is an ordinary release.
			if (this.touchDownTime == Long.MIN_VALUE || System.currentTimeMillis() - this.touchDownTime >= 300) {
				setTouching(false);
			} else {
				// A short tap animates the ring to the tapped position.
				this.touching = false;
				float angleDelta = getAngle() - angle;
				animateToAngle(this.segmentCount > 0 ? -segmentAt(angleDelta) * 6.2831855f / this.segmentCount : angleDelta);
			}
			// Resetting here stops a later UP without a DOWN from counting as a tap.
			this.touchDownTime = Long.MIN_VALUE;
			res = false;
			break;
		case 2:
			// touchAngle is updated on every MOVE, so the 0.01 rad threshold applies between
			// consecutive samples.
			if (touchDownTime != Long.MIN_VALUE && Math.abs(this.touchAngle - angle) > 0.01) {
				this.touchDownTime = Long.MIN_VALUE;
			}
			// Relative drag: the ring turns by the change in touch angle since the previous event.
			updateAngle(this.angleRadians + (angle - this.touchAngle), true);
			this.touchAngle = angle;
			res = true;
			break;
		default:
			res = false;
		}
		
		return res;
	}
}
