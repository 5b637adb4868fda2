/*
 * Gives grid items in a RecyclerView horizontal insets so that each column, and the gap between
 * neighbouring columns, gets the same share of the spacing.
 */
package app.applist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % this.spanCount;
        // Shares the spacing evenly between the columns of a row.
        outRect.left = column * this.spacing / this.spanCount;
        // The left and right insets of neighbouring columns add up to spacing; with 3 columns and
        // spacing 30, columns 0, 1 and 2 get 0/20, 10/10 and 20/0.
        outRect.right = this.spacing - (column + 1) * this.spacing / this.spanCount;
    }
}
