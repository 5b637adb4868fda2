package app.view;

/**
 * An overlay drawn over a view's whole window.
 */
interface WindowOverlayImpl {
}
