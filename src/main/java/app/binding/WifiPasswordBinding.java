package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.lorvelio.android.monitor1.R;
import com.velnedex.view.components.EditTextWithError;
import com.velnedex.view.components.PrimaryButton;
import views.ViewFinder;

/**
 * A view binding class for the layout fragment_wifi_password.xml.
 */
public final class WifiPasswordBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final EditTextWithError passwordInput;

  @NonNull
  public final PrimaryButton continueButton;

  public WifiPasswordBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull EditTextWithError passwordInput, @NonNull PrimaryButton continueButton) {
    this.rootView = rootView;
    this.title = title;
    this.passwordInput = passwordInput;
    this.continueButton = continueButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes are not applied until it is added to a parent.
   */
  public static WifiPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static WifiPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflate; the parent, if any, gives the layout params, and addView below attaches
    // it when asked.
    View root = inflater.inflate(R.layout.fragment_wifi_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks title, password_input and continue_button in that order; the first one absent is named
   * in the thrown message.
   */
  public static WifiPasswordBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.title;
      TextView title = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditTextWithError passwordInput = (EditTextWithError) ViewFinder.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.continue_button;
      PrimaryButton continueButton = (PrimaryButton) ViewFinder.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast fails.
      return new WifiPasswordBinding((LinearLayout) rootView, title, passwordInput, continueButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
