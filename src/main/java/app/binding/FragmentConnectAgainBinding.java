/*
 * Binds the connect-again layout. inflate builds it, and bind finds three required children by id
 * and then reuses the root itself as connectAgainRoot. rootView and connectAgainRoot therefore
 * hold the same ConstraintLayout. A missing child makes bind throw a NullPointerException naming
 * that id's resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

public final class FragmentConnectAgainBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView connectAgain;

  @NonNull
  public final TextView deviceHeading;

  @NonNull
  public final Guideline guideline;

  /**
   * Same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final ConstraintLayout connectAgainRoot;

  public FragmentConnectAgainBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView connectAgain, @NonNull TextView deviceHeading,
      @NonNull Guideline guideline, @NonNull ConstraintLayout connectAgainRoot) {
    this.rootView = rootView;
    this.connectAgain = connectAgain;
    this.deviceHeading = deviceHeading;
    this.guideline = guideline;
    this.connectAgainRoot = connectAgainRoot;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectAgainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated layout root, not parent, reaches bind. Attaching is
    // left to addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_connect_again, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectAgainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.connect_again;
      TextView connectAgain = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (connectAgain == null) {
        break missingId;
      }

      id = R.id.device_heading;
      TextView deviceHeading = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (deviceHeading == null) {
        break missingId;
      }

      // The field guideline is filled from the id guildeline1.
      id = R.id.guildeline1;
      Guideline guideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      // The cast happens only after all three lookups succeed. A root that is not a
      // ConstraintLayout throws ClassCastException.
      ConstraintLayout connectAgainRoot = (ConstraintLayout) rootView;
      return new FragmentConnectAgainBinding(connectAgainRoot, connectAgain,
          deviceHeading, guideline, connectAgainRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
