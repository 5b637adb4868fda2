/*
 * Declares the view operations that a transition needs. BaseViewUtilsImpl builds them from public
 * View properties, and Api29ViewUtilsImpl calls the View methods of the same names. In the base,
 * saveNonTransitionAlpha must run before setTransitionAlpha, or the view's own alpha is replaced
 * rather than scaled.
 */
package app.view;

import android.graphics.Matrix;
import android.view.View;

/**
 * What ViewUtils asks of a platform level.
 */
interface ViewUtilsImpl {

    void saveNonTransitionAlpha(View view);

    void setTransitionAlpha(View view, float alpha);

    void resetTransitionAlpha(View view);

    float getTransitionAlpha(View view);

    void setTransitionVisibility(View view, int visibility);

    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);

    void setAnimationMatrix(View view, Matrix matrix);

    void setInverseAnimationMatrix(View view, Matrix matrix);
}
