package app.view;

import android.graphics.Matrix;
import android.view.View;

/**
 * From API 29 View has the transition alpha, visibility and animation matrix as public methods.
 * The transition alpha is kept apart from the view's own alpha, so nothing needs saving.
 */
class Api29ViewUtilsImpl extends BaseViewUtilsImpl {

    @Override
    public void saveNonTransitionAlpha(View view) {
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    @Override
    public void resetTransitionAlpha(View view) {
        view.setTransitionAlpha(1);
    }

    @Override
    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setAnimationMatrix(View view, Matrix matrix) {
        view.setAnimationMatrix(matrix);
    }
}
