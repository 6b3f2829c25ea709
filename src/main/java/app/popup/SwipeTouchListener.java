/*
 * Turns a touch gesture into a swipe direction on the shared SwipeTouchHandler. The down point is
 * stored, and on release the travel picks onSwipe 0 (left), 1 (right), 2 (up) or 3 (down).
 */
package app.popup;

import android.view.MotionEvent;
import android.view.View;

public final class SwipeTouchListener implements View.OnTouchListener {
    public final SwipeTouchHandler pager;

    public SwipeTouchListener(SwipeTouchHandler pager) {
        this.pager = pager;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pager.downX = event.getX();
                pager.downY = event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                pager.upX = event.getX();
                pager.upY = event.getY();
                // Horizontal travel is tested first: a swipe from (300,200) to (150,100) moves 150
                // left and 100 up, and gives 0.
                float downX = pager.downX;
                float upX = pager.upX;
                float downY = pager.downY;
                float upY = pager.upY;
                // horizontal swipes need more than 100px, vertical ones more than 150px
                if (downX > upX && downX - upX > 100.0F) {
                    pager.onSwipe(0);
                } else if (upX > downX && upX - downX > 100.0F) {
                    pager.onSwipe(1);
                } else if (downY > upY && downY - upY > 150.0F) {
                    pager.onSwipe(2);
                } else if (upY > downY && upY - downY > 150.0F) {
                    pager.onSwipe(3);
                }
                v.performClick();
                break;
            }
        }
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }
}
