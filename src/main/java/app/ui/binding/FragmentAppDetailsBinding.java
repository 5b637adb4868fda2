/*
 * Holds typed references to the views of the fragment_app_details layout so callers need not look
 * each one up. inflate builds the layout without attaching it, adds it to parent itself when
 * asked, then hands the root to bind. bind looks up each child by id in a fixed order and builds
 * the binding only when every one is found; the first missing view ends the search and raises an
 * exception naming that id's resource. The root must be a ConstraintLayout, or the cast in bind
 * fails.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.selmerel.shieldu.R;

public final class FragmentAppDetailsBinding {
  /**
   * Root of the inflated layout, returned by getRoot.
   */
  private final ConstraintLayout rootView;

  public final AppCompatImageView appIcon;

  public final AppCompatTextView appLabel;

  public final AppCompatTextView appPackage;

  public final ListView appPermissions;

  public final AppCompatTextView appPermissionsLabel;

  public final AppCompatTextView appUpdated;

  public final AppCompatTextView appUpdatedLabel;

  public final AppCompatTextView appVersion;

  public final AppCompatTextView appVersionLabel;

  private FragmentAppDetailsBinding(ConstraintLayout rootView,
      AppCompatImageView appIcon, AppCompatTextView appLabel,
      AppCompatTextView appPackage, ListView appPermissions,
      AppCompatTextView appPermissionsLabel, AppCompatTextView appUpdated,
      AppCompatTextView appUpdatedLabel, AppCompatTextView appVersion,
      AppCompatTextView appVersionLabel) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appLabel = appLabel;
    this.appPackage = appPackage;
    this.appPermissions = appPermissions;
    this.appPermissionsLabel = appPermissionsLabel;
    this.appUpdated = appUpdated;
    this.appUpdatedLabel = appUpdatedLabel;
    this.appVersion = appVersion;
    this.appVersionLabel = appVersionLabel;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating with attach false still lets a non-null parent supply layout parameters; parent must
   * be non-null when attachToParent is true, since addView is then called on it.
   */
  public static FragmentAppDetailsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_app_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is set before each lookup so that, after a break, it still holds the id of the view that
   * was missing.
   */
  public static FragmentAppDetailsBinding bind(View rootView) {
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the error path
    // below.
    missingId: {
      id = R.id.appIcon;
      AppCompatImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.appLabel;
      AppCompatTextView appLabel = ViewBindings.findChildViewById(rootView, id);
      if (appLabel == null) {
        break missingId;
      }

      id = R.id.appPackage;
      AppCompatTextView appPackage = ViewBindings.findChildViewById(rootView, id);
      if (appPackage == null) {
        break missingId;
      }

      id = R.id.appPermissions;
      ListView appPermissions = ViewBindings.findChildViewById(rootView, id);
      if (appPermissions == null) {
        break missingId;
      }

      id = R.id.appPermissionsLabel;
      AppCompatTextView appPermissionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (appPermissionsLabel == null) {
        break missingId;
      }

      id = R.id.appUpdated;
      AppCompatTextView appUpdated = ViewBindings.findChildViewById(rootView, id);
      if (appUpdated == null) {
        break missingId;
      }

      id = R.id.appUpdatedLabel;
      AppCompatTextView appUpdatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (appUpdatedLabel == null) {
        break missingId;
      }

      id = R.id.appVersion;
      AppCompatTextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.appVersionLabel;
      AppCompatTextView appVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (appVersionLabel == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; a root of any other type than
      // ConstraintLayout throws ClassCastException here.
      return new FragmentAppDetailsBinding((ConstraintLayout) rootView, appIcon, appLabel,
          appPackage, appPermissions, appPermissionsLabel, appUpdated, appUpdatedLabel, appVersion,
          appVersionLabel);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
