package com.qualeno.app.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * PowerImageButton only accepts presses inside a ring segment around the top of the button.
 * Also keeps the image at the correct aspect ratio.
 */
public final class PowerImageButton extends ImageButton {
	/**
	 * See superclass.
	 */
	public PowerImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see View#View(Context, AttributeSet)
	 */
	public PowerImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see View#View(Context)
	 */
	public PowerImageButton(Context context) {
		super(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageButton#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// Half the width serves as the radius, and the centre sits half a width above the bottom
		// edge. ir2 is the squared distance over the squared radius.
		final int radius = getWidth() / 2;
		final float x   = radius - event.getX();
		final float y   = radius - (getHeight() - event.getY());
		final float ir2 = (x * x + y * y) / (radius * radius);
		// ACTION_DOWN is accepted only between 0.5 and about 0.93 radii, and within about 0.72 rad
		// of the pi/2 direction. Later actions of a gesture go straight to the superclass.
		return event.getAction() == MotionEvent.ACTION_DOWN 
				? (0.25f < ir2 && ir2 < 0.87f && Math.abs(Math.atan2(y, x) - 1.5707963705062866) < 0.7225663065910339)
						&& super.onTouchEvent(event)
				: super.onTouchEvent(event);
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected final void onMeasure(final int widthSpec, final int heightSpec) {
		final int width  = MeasureSpec.getSize(widthSpec);
		final Drawable d = getDrawable();
		// The height follows the drawable's aspect ratio. For example, width 300 with a 200x100
		// drawable gives 150. A drawable with a nonzero intrinsic width is required.
		final int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
