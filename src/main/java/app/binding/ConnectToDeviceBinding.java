/*
 * Binds a connect-to-device screen from a root view the caller has already built. bind looks up
 * ten required children by id in a fixed order and returns them as typed final fields. The first
 * lookup that comes back null ends the search, and the method throws a NullPointerException naming
 * that child's resource. The root layout is not looked up: it is cast and stored twice, as
 * rootView and as connectToDeviceRoot, so both fields refer to one object.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

public final class ConnectToDeviceBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout connectAgainFragment;

  @NonNull
  public final TextView connectToDeviceDialogInfo;

  /**
   * Same object as rootView, because bind casts the root once and passes it for both.
   */
  @NonNull
  public final ConstraintLayout connectToDeviceRoot;

  @NonNull
  public final LottieAnimationView progress;

  @NonNull
  public final RecyclerView scanResults;

  @NonNull
  public final TextView selectBandNetwork;

  @NonNull
  public final TextView selectLabel;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView textView;

  @NonNull
  public final ImageView thumbsUp;

  @NonNull
  public final FrameLayout wifiPasswordFragment;

  public ConnectToDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout connectAgainFragment, @NonNull TextView connectToDeviceDialogInfo,
      @NonNull ConstraintLayout connectToDeviceRoot, @NonNull LottieAnimationView progress,
      @NonNull RecyclerView scanResults, @NonNull TextView selectBandNetwork,
      @NonNull TextView selectLabel, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView textView, @NonNull ImageView thumbsUp,
      @NonNull FrameLayout wifiPasswordFragment) {
    this.rootView = rootView;
    this.connectAgainFragment = connectAgainFragment;
    this.connectToDeviceDialogInfo = connectToDeviceDialogInfo;
    this.connectToDeviceRoot = connectToDeviceRoot;
    this.progress = progress;
    this.scanResults = scanResults;
    this.selectBandNetwork = selectBandNetwork;
    this.selectLabel = selectLabel;
    this.swipeRefresh = swipeRefresh;
    this.textView = textView;
    this.thumbsUp = thumbsUp;
    this.wifiPasswordFragment = wifiPasswordFragment;
  }

  @NonNull
  public static ConnectToDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Every step assigns id before its lookup, so after a break id is the id of the missing view.
    // Views are checked in this order and only the first absent one is reported.
    missingId: {
      id = R.id.connect_again_fragment;
      FrameLayout connectAgainFragment = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (connectAgainFragment == null) {
        break missingId;
      }

      id = R.id.connect_to_device_dialog_info;
      TextView connectToDeviceDialogInfo = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (connectToDeviceDialogInfo == null) {
        break missingId;
      }

      // Taken from the root itself. The cast throws ClassCastException if the root is not a
      // ConstraintLayout, before the remaining lookups run.
      ConstraintLayout connectToDeviceRoot = (ConstraintLayout) rootView;

      id = R.id.progress;
      LottieAnimationView progress = (LottieAnimationView) ViewFinder.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The id here is scanresults while the field is scanResults. The same holds for
      // swiperefresh, textview and thumbsup, so ids must match the layout as written, not the Java
      // names.
      id = R.id.scanresults;
      RecyclerView scanResults = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
      if (scanResults == null) {
        break missingId;
      }

      id = R.id.select_band_network;
      TextView selectBandNetwork = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (selectBandNetwork == null) {
        break missingId;
      }

      id = R.id.select_label;
      TextView selectLabel = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (selectLabel == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewFinder.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.textview;
      TextView textView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.thumbsup;
      ImageView thumbsUp = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (thumbsUp == null) {
        break missingId;
      }

      id = R.id.wifi_password_fragment;
      FrameLayout wifiPasswordFragment = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (wifiPasswordFragment == null) {
        break missingId;
      }

      // connectToDeviceRoot is passed twice, filling both the rootView and the connectToDeviceRoot
      // parameters.
      return new ConnectToDeviceBinding(connectToDeviceRoot, connectAgainFragment,
          connectToDeviceDialogInfo, connectToDeviceRoot, progress, scanResults, selectBandNetwork,
          selectLabel, swipeRefresh, textView, thumbsUp, wifiPasswordFragment);
    }
    // Only reached through a break. getResourceName turns the saved int id into its resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
