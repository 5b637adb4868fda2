/*
 * Wraps the fragment_quick_reference layout, whose root is a LinearLayoutCompat, and exposes its
 * one WebView. inflate optionally attaches the root to parent, and bind throws, naming the id,
 * when the WebView is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.selmerel.shieldu.R;

public final class FragmentQuickReferenceBinding {
  private final LinearLayoutCompat rootView;

  public final WebView quickReference;

  private FragmentQuickReferenceBinding(LinearLayoutCompat rootView,
      WebView quickReference) {
    this.rootView = rootView;
    this.quickReference = quickReference;
  }

  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  public static FragmentQuickReferenceBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_quick_reference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup id is quick_reference while the field is quickReference, so the two must be changed
   * in step.
   */
  public static FragmentQuickReferenceBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.quick_reference;
      WebView quickReference = ViewBindings.findChildViewById(rootView, id);
      if (quickReference == null) {
        break missingId;
      }

      // Casts the root, so a root of another type fails with ClassCastException.
      return new FragmentQuickReferenceBinding((LinearLayoutCompat) rootView, quickReference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
