package app.view;

import android.view.View;
import android.view.ViewOverlay;

/**
 * The view's own overlay, public from API 18.
 */
class ViewOverlayApi18 implements ViewOverlayImpl {
    private final ViewOverlay viewOverlay;

    ViewOverlayApi18(View view) {
        viewOverlay = view.getOverlay();
    }
}
