package app.view;

import android.graphics.Matrix;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Below API 29 the transition alpha, visibility and animation matrix are hidden, so they are made
 * from the view's public properties.
 */
class BaseViewUtilsImpl implements ViewUtilsImpl {

    /**
     * The view's own alpha, saved while a transition scales it.
     */
    private final Map<View, Float> savedAlphas = new WeakHashMap<>();

    @Override
    public void saveNonTransitionAlpha(View view) {
        if (!savedAlphas.containsKey(view)) {
            savedAlphas.put(view, view.getAlpha());
        }
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        Float saved = savedAlphas.get(view);
        view.setAlpha(saved == null ? alpha : saved * alpha);
    }

    @Override
    public void resetTransitionAlpha(View view) {
        Float saved = savedAlphas.remove(view);
        if (saved != null) {
            view.setAlpha(saved);
        }
    }

    @Override
    public float getTransitionAlpha(View view) {
        Float saved = savedAlphas.get(view);
        return saved == null || saved == 0 ? view.getAlpha() : view.getAlpha() / saved;
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * Splits the matrix into translation, rotation and scale about the view's top left corner.
     * A null matrix clears them.
     */
    @Override
    public void setAnimationMatrix(View view, Matrix matrix) {
        float[] values = new float[9];
        (matrix == null ? new Matrix() : matrix).getValues(values);
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationX(values[Matrix.MTRANS_X]);
        view.setTranslationY(values[Matrix.MTRANS_Y]);
        view.setRotation((float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])));
        view.setScaleX((float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]));
        view.setScaleY((float) Math.hypot(values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y]));
    }

    @Override
    public void setInverseAnimationMatrix(View view, Matrix matrix) {
        Matrix inverse = new Matrix();
        if (matrix != null && matrix.invert(inverse)) {
            setAnimationMatrix(view, inverse);
        }
    }
}
