package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.lorvelio.android.monitor1.R;
import com.velnedex.view.components.PrimaryButton;
import views.ViewFinder;

/**
 * Holds the views of the add-device (Wi-Fi scan) layout.
 */
public final class ActivityAddDeviceBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView scanTitle;

  @NonNull
  public final TextView scanSubtitle;

  @NonNull
  public final ProgressBar scanProgress;

  @NonNull
  public final TextView resultsHeader;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final RecyclerView networkList;

  @NonNull
  public final ImageView wifiSuccessImage;

  @NonNull
  public final TextView wifiSuccessText;

  @NonNull
  public final PrimaryButton scanAgainButton;

  @NonNull
  public final FrameLayout connectAgainContainer;

  /**
   * Takes views that were already found; bind is the usual way in, since it checks that each one
   * is present first.
   */
  public ActivityAddDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView scanTitle,
      @NonNull TextView scanSubtitle,
      @NonNull ProgressBar scanProgress,
      @NonNull TextView resultsHeader,
      @NonNull TextView emptyView,
      @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull RecyclerView networkList,
      @NonNull ImageView wifiSuccessImage,
      @NonNull TextView wifiSuccessText,
      @NonNull PrimaryButton scanAgainButton,
      @NonNull FrameLayout connectAgainContainer) {
    this.rootView = rootView;
    this.scanTitle = scanTitle;
    this.scanSubtitle = scanSubtitle;
    this.scanProgress = scanProgress;
    this.resultsHeader = resultsHeader;
    this.emptyView = emptyView;
    this.swipeRefresh = swipeRefresh;
    this.networkList = networkList;
    this.wifiSuccessImage = wifiSuccessImage;
    this.wifiSuccessText = wifiSuccessText;
    this.scanAgainButton = scanAgainButton;
    this.connectAgainContainer = connectAgainContainer;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * There is no parameter-free overload here; parent may be null only when attachToParent is
   * false.
   */
  @NonNull
  public static ActivityAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from attaching: the parent only supplies layout params, and
    // addView below does the one attach when asked.
    View root = inflater.inflate(R.layout.activity_add_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the eleven child views in order and stops at the first absent one; the exception
   * names that one.
   */
  @NonNull
  public static ActivityAddDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this labeled block with break skips the return, and id still holds the id that was
    // not found.
    missingId: {
      id = R.id.scan_title;
      TextView scanTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (scanTitle == null) {
        break missingId;
      }

      id = R.id.scan_subtitle;
      TextView scanSubtitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (scanSubtitle == null) {
        break missingId;
      }

      id = R.id.scan_progress;
      ProgressBar scanProgress = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (scanProgress == null) {
        break missingId;
      }

      id = R.id.results_header;
      TextView resultsHeader = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (resultsHeader == null) {
        break missingId;
      }

      id = R.id.empty_view;
      TextView emptyView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewFinder.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.network_list;
      RecyclerView networkList = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
      if (networkList == null) {
        break missingId;
      }

      id = R.id.wifi_success_image;
      ImageView wifiSuccessImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (wifiSuccessImage == null) {
        break missingId;
      }

      id = R.id.wifi_success_text;
      TextView wifiSuccessText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (wifiSuccessText == null) {
        break missingId;
      }

      id = R.id.scan_again_button;
      PrimaryButton scanAgainButton = (PrimaryButton) ViewFinder.findChildViewById(rootView, id);
      if (scanAgainButton == null) {
        break missingId;
      }

      // The id is connect_again_fragment though the field is connectAgainContainer; a rename in
      // the layout must follow this id.
      id = R.id.connect_again_fragment;
      FrameLayout connectAgainContainer = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (connectAgainContainer == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; any other root type fails this cast with
      // ClassCastException.
      return new ActivityAddDeviceBinding((ConstraintLayout) rootView, scanTitle, scanSubtitle, scanProgress, resultsHeader, emptyView, swipeRefresh, networkList, wifiSuccessImage, wifiSuccessText, scanAgainButton, connectAgainContainer);
    }
    // getResourceName gives the package:type/entry form, so the message shows the full id name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
