/*
 * Turns horizontal flings on a view into calls to onSwipeRight or onSwipeLeft. Both are empty
 * here, so only an overriding subclass reacts to swipes.
 */
package org.drasavel.iqtest;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects left and right swipes across a view.
 */
public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector detector;

	public SwipeTouchListener(Context ctx) {
		detector = new GestureDetector(ctx, new SwipeGestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public void onSwipeRight() {}

	public void onSwipeLeft() {}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event makes onTouch return true, so the view keeps receiving the
			// gesture and the fling can be detected.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				// The movement must be mostly horizontal and exceed 100 pixels and 100 pixels per
				// second. For example, dx of -150 with dy of 40 counts as a left swipe.
				if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
					if (diffX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
			}
			return false;
		}
	}
}
