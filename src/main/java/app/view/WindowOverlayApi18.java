package app.view;

import android.view.View;
import android.view.ViewOverlay;

/**
 * The overlay of the view's root, which covers its window, public from API 18.
 */
class WindowOverlayApi18 implements WindowOverlayImpl {
    private final ViewOverlay windowOverlay;

    WindowOverlayApi18(View view) {
        windowOverlay = view.getRootView().getOverlay();
    }
}
