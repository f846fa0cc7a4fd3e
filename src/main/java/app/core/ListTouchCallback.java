/*
 * Turns touch events on a view into left and right swipe callbacks. onTouch passes each event to a
 * GestureDetector, and its FlingListener classifies finished flings by direction.
 */
package app.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ListTouchCallback implements View.OnTouchListener {
    private final GestureDetector detector;

    public ListTouchCallback(Context context) {

        detector = new GestureDetector(context, new FlingListener());
    }

    public void onSwipeRight() {
        throw null;
    }

    public void onSwipeLeft() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return detector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event keeps the detector receiving the rest of the
            // gesture. Without it, onFling would never fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try{
                float diffX = e2.getX()-e1.getX();
                float diffY = e2.getY()-e1.getY();

                // Only mostly-horizontal flings count, and both distance and horizontal speed must
                // exceed 100. Example: dx=150, dy=40, vx=300 gives a right swipe, while dx=80 is
                // ignored and returns false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) >100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }

                        return true;
                    }
                }

            }
            catch (Exception ex)
            {
            }
            return  false;
        }
    }
}
