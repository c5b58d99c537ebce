package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.lorvelio.android.monitor1.R;
import views.ViewFinder;

/**
 * A view binding class for the layout save_dialog.xml (the save-network bottom sheet).
 */
public final class SaveDialogBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView doneView;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final Button differentNetworkButton;

  public SaveDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView description, @NonNull ImageView doneView, @NonNull Button confirmButton, @NonNull Button cancelButton, @NonNull Button continueButton, @NonNull Button differentNetworkButton) {
    this.rootView = rootView;
    this.description = description;
    this.doneView = doneView;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.continueButton = continueButton;
    this.differentNetworkButton = differentNetworkButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent means the root's own layout_ attributes are not applied; it gets default layout
   * params when it is added.
   */
  public static SaveDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SaveDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; the parent, when given, only shapes the layout params, and addView
    // attaches when asked.
    View root = inflater.inflate(R.layout.save_dialog, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds the six children in order and fails on the first absent one, naming it.
   */
  public static SaveDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.description;
      TextView description = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.done_view;
      ImageView doneView = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (doneView == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.continue_button;
      Button continueButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.different_network_button;
      Button differentNetworkButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (differentNetworkButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new SaveDialogBinding((LinearLayout) rootView, description, doneView, confirmButton, cancelButton, continueButton, differentNetworkButton);
    }
    // Reached only by a break, with id holding the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
