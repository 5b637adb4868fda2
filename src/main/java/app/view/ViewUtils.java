/*
 * Static helpers for view transitions that pass each call to an implementation picked by platform
 * level when the class loads. Two Property objects let animators drive a view's transition alpha
 * and its clip bounds. Overlays are always built from the API 18 classes, whatever the device
 * level.
 */
package app.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

class ViewUtils {

    /**
     * Animating this goes through setTransitionAlpha, so the platform-specific impl decides how
     * the alpha is applied.
     */
    static final Property<View, Float> TRANSITION_ALPHA = new Property<View, Float>(Float.class,
            "translationAlpha") {

        @Override
        public Float get(View view) {
            return getTransitionAlpha(view);
        }

        @Override
        public void set(View view, Float alpha) {
            ViewUtils.setTransitionAlpha(view, alpha);
        }
    };

    /**
     * Reads and writes clip bounds through ViewCompat, so animators can tween a Rect between two
     * bounds.
     */
    static final Property<View, Rect> CLIP_BOUNDS = new Property<View, Rect>(Rect.class,
            "clipBounds") {

        @Override
        public Rect get(View view) {
            return ViewCompat.getClipBounds(view);
        }

        @Override
        public void set(View view, Rect clipBounds) {
            ViewCompat.setClipBounds(view, clipBounds);
        }
    };

    /**
     * All of these helpers need impl, which the static block at the end of the class assigns.
     */
    static void saveNonTransitionAlpha(View view) {
        impl.saveNonTransitionAlpha(view);
    }

    static void setTransitionAlpha(View view, float alpha) {
        impl.setTransitionAlpha(view, alpha);
    }

    static void resetTransitionAlpha(View view) {
        impl.resetTransitionAlpha(view);
    }

    static float getTransitionAlpha(View view) {
        return impl.getTransitionAlpha(view);
    }

    static void setTransitionVisibility(View view, int visibility) {
        impl.setTransitionVisibility(view, visibility);
    }

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        impl.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    static void setAnimationMatrix(View view, Matrix matrix) {
        impl.setAnimationMatrix(view, matrix);
    }

    static void setInverseAnimationMatrix(View view, Matrix matrix) {
        impl.setInverseAnimationMatrix(view, matrix);
    }

    static ViewOverlayImpl getOverlay(View view) {
        // A new overlay wrapper is created on each call.
        return new ViewOverlayApi18(view);
    }

    static WindowOverlayImpl getWindowOverlay(View view) {
        return new WindowOverlayApi18(view);
    }

    // Platform-specific implementation, chosen once by API level.
    private static final ViewUtilsImpl impl;
    static {
        // Q is API 29; devices at that level or above get the Api29 implementation, all older ones
        // the base one. The Property objects above are built first, which works because their
        // constructors never touch impl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            impl = new Api29ViewUtilsImpl();
        } else {
            impl = new BaseViewUtilsImpl();
        }
    }
}
