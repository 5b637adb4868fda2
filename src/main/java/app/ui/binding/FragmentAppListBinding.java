/*
 * Holds typed references to the recycler view, empty-list text and loading indicator of the
 * fragment_app_list layout, whose root must be a ConstraintLayout. inflate creates the layout,
 * adds it to parent only when asked, and passes the root to bind. bind looks up the three children
 * by id in order and throws, naming the first missing id, if any is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.selmerel.shieldu.R;

public final class FragmentAppListBinding {
  private final ConstraintLayout rootView;

  public final RecyclerView appsListRecyclerView;

  public final AppCompatTextView emptyList;

  public final LinearLayoutCompat loadingProgress;

  private FragmentAppListBinding(ConstraintLayout rootView,
      RecyclerView appsListRecyclerView, AppCompatTextView emptyList,
      LinearLayoutCompat loadingProgress) {
    this.rootView = rootView;
    this.appsListRecyclerView = appsListRecyclerView;
    this.emptyList = emptyList;
    this.loadingProgress = loadingProgress;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The view is never attached by the inflater itself; parent must be non-null when attachToParent
   * is true.
   */
  public static FragmentAppListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_app_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id always holds the last id searched, so the error path reports exactly the view that was not
   * found.
   */
  public static FragmentAppListBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.appsListRecyclerView;
      RecyclerView appsListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (appsListRecyclerView == null) {
        break missingId;
      }

      id = R.id.emptyList;
      AppCompatTextView emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      LinearLayoutCompat loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      // Casts the root, so any root type other than ConstraintLayout fails with
      // ClassCastException.
      return new FragmentAppListBinding((ConstraintLayout) rootView, appsListRecyclerView,
          emptyList, loadingProgress);
    }
    // Converts the numeric id to its resource name so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
