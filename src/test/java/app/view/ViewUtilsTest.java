/*
 * Exercises ViewUtils and BaseViewUtilsImpl under Robolectric. ViewUtils drives the view's own
 * transition alpha, frame, visibility and clip bounds. BaseViewUtilsImpl folds transition alpha
 * into the ordinary alpha and splits a Matrix into translation, rotation and scale on the view.
 */
package app.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    /**
     * JUnit makes a new test object for each method, so each test starts with a fresh View.
     */
    private final View view = new View(RuntimeEnvironment.getApplication());

    @Test
    public void apiLevelImplementationDrivesTheViewsTransitionState() {
        view.setAlpha(0.5f);
        ViewUtils.saveNonTransitionAlpha(view);
        ViewUtils.TRANSITION_ALPHA.set(view, 0.25f);
        assertEquals(0.25f, ViewUtils.getTransitionAlpha(view), 0f);
        // The ordinary alpha stays 0.5, showing that transition alpha is kept apart from it.
        assertEquals(0.5f, view.getAlpha(), 0f);
        ViewUtils.resetTransitionAlpha(view);
        assertEquals(1f, view.getTransitionAlpha(), 0f);

        ViewUtils.setLeftTopRightBottom(view, 1, 2, 30, 40);
        // Width is right minus left: 30 - 1 = 29.
        assertEquals(29, view.getWidth());
        ViewUtils.setTransitionVisibility(view, View.INVISIBLE);
        assertEquals(View.INVISIBLE, view.getVisibility());
        ViewUtils.CLIP_BOUNDS.set(view, new Rect(0, 0, 5, 5));
        assertEquals(new Rect(0, 0, 5, 5), ViewUtils.CLIP_BOUNDS.get(view));
    }

    @Test
    public void baseImplementationScalesTheSavedAlphaAndSplitsTheMatrix() {
        BaseViewUtilsImpl base = new BaseViewUtilsImpl();
        view.setAlpha(0.5f);
        base.saveNonTransitionAlpha(view);
        base.setTransitionAlpha(view, 0.5f);
        // The base implementation multiplies the saved alpha by the transition alpha: 0.5 * 0.5 =
        // 0.25, while getTransitionAlpha still reports the 0.5 that was set.
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertEquals(0.5f, base.getTransitionAlpha(view), 0f);
        base.resetTransitionAlpha(view);
        // Reset puts back the saved 0.5, not 1.
        assertEquals(0.5f, view.getAlpha(), 0f);

        Matrix matrix = new Matrix();
        matrix.setTranslate(10, 0);
        base.setInverseAnimationMatrix(view, matrix);
        // The inverse of a translation by (10, 0) is (-10, 0).
        assertEquals(-10f, view.getTranslationX(), 1e-4f);

        matrix.setScale(2, 3);
        matrix.postRotate(90);
        matrix.postTranslate(7, 8);
        // The matrix is scale (2, 3), then a 90 degree rotation, then a translation (7, 8). The
        // decomposition must recover each part: translation from the last column, then rotation
        // 90, then scale 2 and 3 on the unrotated axes.
        base.setAnimationMatrix(view, matrix);
        assertEquals(7f, view.getTranslationX(), 1e-4f);
        assertEquals(8f, view.getTranslationY(), 1e-4f);
        assertEquals(90f, view.getRotation(), 1e-4f);
        assertEquals(2f, view.getScaleX(), 1e-4f);
        assertEquals(3f, view.getScaleY(), 1e-4f);
    }
}
