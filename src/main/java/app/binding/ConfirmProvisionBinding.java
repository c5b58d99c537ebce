/*
 * Gives typed access to the confirm-provision layout's continue and return controls and its two
 * text views. Either inflate overload builds the layout and passes its root to bind; the
 * one-argument form inflates with no parent and leaves the view unattached. bind looks up the four
 * children in order and throws on the first absent one, naming its resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnedex.view.components.PrimaryButton;
import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

/**
 * A view binding class for the layout alert_confirm_provision.xml.
 */
public final class ConfirmProvisionBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final PrimaryButton btnContinue;

  @NonNull
  public final TextView btnReturn;

  @NonNull
  public final TextView canContinue;

  @NonNull
  public final TextView youSelected;

  public ConfirmProvisionBinding(@NonNull LinearLayout rootView,
      @NonNull PrimaryButton btnContinue, @NonNull TextView btnReturn,
      @NonNull TextView canContinue, @NonNull TextView youSelected) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnReturn = btnReturn;
    this.canContinue = canContinue;
    this.youSelected = youSelected;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ConfirmProvisionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ConfirmProvisionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not parent. Attaching is
    // left to addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.alert_confirm_provision, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ConfirmProvisionBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so a break leaves the absent view's id here for the
    // message.
    missingId: {
      id = R.id.btn_continue;
      PrimaryButton btnContinue = (PrimaryButton) ViewFinder.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_return;
      TextView btnReturn = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (btnReturn == null) {
        break missingId;
      }

      id = R.id.can_continue;
      TextView canContinue = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (canContinue == null) {
        break missingId;
      }

      id = R.id.you_selected;
      TextView youSelected = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (youSelected == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a LinearLayout fails with
      // ClassCastException.
      return new ConfirmProvisionBinding((LinearLayout) rootView, btnContinue, btnReturn,
          canContinue, youSelected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
