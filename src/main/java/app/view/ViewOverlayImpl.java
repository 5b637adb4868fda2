package app.view;

/**
 * An overlay drawn over a view.
 */
interface ViewOverlayImpl {
}
