/*
 * Holds typed references to the switch, fragment container, selected-app count text and toolbar of
 * the activity_main layout, whose root is a LinearLayoutCompat. The one-argument inflate uses no
 * parent and never attaches; the three-argument form adds the root to parent when asked. bind
 * looks up the four children by id in order and builds the binding only if all are present,
 * otherwise throwing with the first missing id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.selmerel.shieldu.R;

public final class MainActivityBinding {
  private final LinearLayoutCompat rootView;

  public final SwitchCompat activateSwitch;

  public final FrameLayout fragmentContainer;

  public final AppCompatTextView selectedAppCount;

  public final Toolbar toolBar;

  private MainActivityBinding(LinearLayoutCompat rootView,
      SwitchCompat activateSwitch, FrameLayout fragmentContainer,
      AppCompatTextView selectedAppCount, Toolbar toolBar) {
    this.rootView = rootView;
    this.activateSwitch = activateSwitch;
    this.fragmentContainer = fragmentContainer;
    this.selectedAppCount = selectedAppCount;
    this.toolBar = toolBar;
  }

  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * Passing attachToParent false keeps addView from being called on the null parent.
   */
  public static MainActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MainActivityBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is updated before each lookup so the error path names the exact view that was missing.
   */
  public static MainActivityBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.activateSwitch;
      SwitchCompat activateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (activateSwitch == null) {
        break missingId;
      }

      // The resource id is fragment_container while the field is fragmentContainer; a rename must
      // keep the lookup in step with the layout.
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.selectedAppCount;
      AppCompatTextView selectedAppCount = ViewBindings.findChildViewById(rootView, id);
      if (selectedAppCount == null) {
        break missingId;
      }

      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      // Casts the root, so a root other than LinearLayoutCompat fails with ClassCastException.
      return new MainActivityBinding((LinearLayoutCompat) rootView, activateSwitch,
          fragmentContainer, selectedAppCount, toolBar);
    }
    // Reached only after a break; getResourceName converts the failed id into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
