package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.airbnb.lottie.LottieAnimationView;
import com.lorvelio.android.monitor1.R;
import views.ViewFinder;

/**
 * Holds the views of the attach-device layout.
 */
public final class ActivityAttachDeviceBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout setupLayout;

  @NonNull
  public final LottieAnimationView progressAnimation;

  @NonNull
  public final TextView messageText;

  public ActivityAttachDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout setupLayout,
      @NonNull LottieAnimationView progressAnimation,
      @NonNull TextView messageText) {
    this.rootView = rootView;
    this.setupLayout = setupLayout;
    this.progressAnimation = progressAnimation;
    this.messageText = messageText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAttachDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_attach_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAttachDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break reports the view that was missing.
    missingId: {
      id = R.id.setup_layout;
      LinearLayout setupLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (setupLayout == null) {
        break missingId;
      }

      id = R.id.progress_animation;
      LottieAnimationView progressAnimation = (LottieAnimationView) ViewFinder.findChildViewById(rootView, id);
      if (progressAnimation == null) {
        break missingId;
      }

      id = R.id.message_text;
      TextView messageText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ActivityAttachDeviceBinding((ConstraintLayout) rootView, setupLayout, progressAnimation, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, by its full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
