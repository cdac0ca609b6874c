/*
 * Turns horizontal drags on rows of an ExpandableListView into swipe progress values, which it
 * reports to an optional SwipeHandler. On ACTION_DOWN it hit-tests the list's children to find the
 * row under the finger. It starts a VelocityTracker only if DismissCallbacks allows that row. MOVE
 * events that pass the touch slop mark the gesture as a swipe and stream progress, UP reports the
 * final progress, and CANCEL reports a dismiss for a swipe in progress. The package-visible
 * scrolling flag, set by ScrollListener, blocks new gestures and moves while the list scrolls.
 */
package com.qualeno.app.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

public class SwipeExpandableListTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
	    boolean canDismiss(View view);
	}

	public interface SwipeHandler {
		
		public void onSwipeMove(View swipeView, float progress);
		public void onSwipeEnd(View swipeView, float progress);
		public void onDismiss(View view);
	}

	private ExpandableListView listView;
	private DismissCallbacks callbacks;
	private int viewWidth = 1;
	public SwipeHandler swipeHandler = null;
	private int touchSlop;
	private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    private int swipeOffset;
    /**
     * Written by ScrollListener; true while the user is touch-scrolling the list.
     */
    boolean scrolling;

	public SwipeExpandableListTouchListener(ExpandableListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		touchSlop = vc.getScaledTouchSlop();
		this.listView = listView;
		this.callbacks = callbacks;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The list reports a width below 2 before layout, so the width is read again on each touch
		// until a real value is available.
		if (viewWidth < 2) {
                viewWidth = listView.getWidth();
        }
 
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            
        	// No new gesture starts while the list is scrolling.
        	if(scrolling) break;
        	// Find the child view under the touch point
        	Rect frame = new Rect();
            int childCount = listView.getChildCount();
            int[] listViewCoords = new int[2];
            listView.getLocationOnScreen(listViewCoords);
            // Raw screen coordinates are shifted into the list's own space so they can be compared
            // with the children's hit rects, which getHitRect gives relative to the list.
            int x = (int) event.getRawX() - listViewCoords[0];
            int y = (int) event.getRawY() - listViewCoords[1];

            for (int i = 0; i < childCount; i++) {
                View child = listView.getChildAt(i);
                child.getHitRect(frame);

                if (frame.contains(x, y)) {
                    downView = child;
                    break;
                }
            }
            
            if (downView != null) {
                downX = event.getRawX();
                downY = event.getRawY();
                downPosition = listView.getPositionForView(downView);
                
                // A non-null velocityTracker marks a tracked gesture; MOVE, UP and CANCEL all
                // check it before doing anything.
                if (callbacks.canDismiss(downView)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                } else {
                    // Cancel
                    downView = null;
                    swiping = false;
                }

                
            }
            
        
            
            // Returning false leaves the down event to the list, so taps and scrolling still work.
            return false;
        }
 
        case MotionEvent.ACTION_UP: {
            if (velocityTracker != null) {
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                
                float animate;
                // Progress is the horizontal travel beyond the slop as a fraction of the row
                // width, the same formula used during MOVE.
                animate = (deltaX - swipeOffset) / downView.getWidth();

                if(swipeHandler!=null){
                	swipeHandler.onSwipeEnd(downView, animate);
                }
                
                // Every piece of gesture state is reset, so the next ACTION_DOWN starts fresh.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ExpandableListView.INVALID_POSITION;
                swiping = false;
            }
            break;
        }
 
        case MotionEvent.ACTION_MOVE: {
            if (velocityTracker == null || scrolling) {
                break;
            }
 
            velocityTracker.addMovement(event);
            float deltaX = event.getRawX() - downX;
            float deltaY = event.getRawY() - downY;
            // A swipe starts only for a rightward drag past the slop whose vertical movement is
            // under half the horizontal. For example, with a slop of 16, dx = 30 and dy = 10
            // qualifies, but dy = 20 does not.
            if (deltaX > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                swiping = true;
                // deltaX is positive here, so the offset is +touchSlop, and progress starts near
                // zero at the point the swipe was recognised instead of jumping.
                swipeOffset = (deltaX > 0 ? touchSlop : -touchSlop);
                // Stops the list and its parents from taking the gesture over as a scroll while
                // the swipe is running.
                listView.requestDisallowInterceptTouchEvent(true);
 
                // Cancel ListView's touch (un-highlighting the item)
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                // A cancel built from this move event makes the list drop its pressed state for
                // the row.
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                        (event.getActionIndex()
                                << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                listView.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
 
            if (swiping) {
                float animate;
                // Example: a 400 px row, slop 16, deltaX 216 gives (216 - 16) / 400 = 0.5.
                animate = (deltaX - swipeOffset) / downView.getWidth();

              
                if(swipeHandler!=null){
                	swipeHandler.onSwipeMove(downView, animate);
                }

                // Swipe moves are consumed so the list does not also act on them.
                return true;
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:{
        	if (velocityTracker == null) break;
        	
        	// A dismiss is reported only if the gesture had become a swipe; a plain tracked touch
        	// is just reset.
        	if (downView != null && swiping) {
                // cancel
        		if(swipeHandler!=null){
                	swipeHandler.onDismiss(downView);
                }
        		
            }
            velocityTracker.recycle();
            velocityTracker = null;
            downX = 0;
            downY = 0;
            downView = null;
            downPosition = ExpandableListView.INVALID_POSITION;
            swiping = false;

        }
    }
    // Every path that reaches here, including DOWN breaks and non-swiping moves, leaves the event
    // unconsumed.
    return false;
    
}


}
