/*
 * Small helpers that resize views through their existing layout params and measure distances
 * between points or touch pointers.
 */
package util;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ViewUtil {

    /**
     * Plain width and height pair; the no-argument constructor leaves both at 0.
     */
    public static class Size {
        public float width;
        public float height;

        public Size() {
        }

        public Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Sets the width and height of the view's own layout params, so their type (and gravity,
     * margins or weight) stays.
     */
    public static void changeViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Setting the params again is what asks for a new layout; changing their fields alone
        // doesn't.
        view.setLayoutParams(lp);
    }

    public static void changeViewHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * The weight of a LinearLayout child.
     */
    public static float getWeight(View view) {
        // Throws ClassCastException when the parent's params aren't LinearLayout.LayoutParams.
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    public static void changeWeight(View view, float weight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.weight = weight;
        view.setLayoutParams(lp);
    }

    public static float spacing(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        // Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(x * x + y * y);
    }

    public static float spacing(PointF p1, PointF p2) {
        return spacing(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Distance between pointers 0 and 1.
     */
    public static float spacingMultiTouch(MotionEvent event) {
        // The event must hold at least two pointers.
        return spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }
}
