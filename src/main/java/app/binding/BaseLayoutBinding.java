package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.lorvelio.android.monitor1.R;
import views.ViewFinder;

/**
 * A view binding class for the layout activity_base.xml, bound from its root drawer_layout.
 */
public final class BaseLayoutBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout contentView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout progressView;

  @NonNull
  public final TextView messageView;

  /**
   * Fields are stored as given; nothing is checked here, so callers outside bind must pass
   * non-null views.
   */
  public BaseLayoutBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout mainLayout, @NonNull Toolbar toolbar, @NonNull FrameLayout contentView, @NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout progressView, @NonNull TextView messageView) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.toolbar = toolbar;
    this.contentView = contentView;
    this.coordinatorLayout = coordinatorLayout;
    this.progressView = progressView;
    this.messageView = messageView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * There is no inflate here: the caller inflates the layout and passes its root, which must be a
   * FrameLayout.
   */
  public static BaseLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The first of the six ids not found breaks out of this block, with id still set to it.
    missingId: {
      id = R.id.main_layout;
      LinearLayout mainLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewFinder.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.content_view;
      FrameLayout contentView = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.coordinator_layout;
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewFinder.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.progress_view;
      LinearLayout progressView = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.message_view;
      TextView messageView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      // A root of any type other than FrameLayout fails this cast.
      return new BaseLayoutBinding((FrameLayout) rootView, mainLayout, toolbar, contentView, coordinatorLayout, progressView, messageView);
    }
    // Reached only through a break, so id is the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
