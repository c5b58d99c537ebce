/*
 * Binds a no-device-found screen that the caller has already inflated. bind looks up ten required
 * children by id in a fixed order and casts each to its expected widget type. On success it
 * returns them with the cast root as final fields. The first lookup returning null aborts the rest
 * and throws a NullPointerException naming that id's resource, so a layout lacking any of these
 * ids cannot produce a binding.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

public final class NoDeviceFoundBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animation;

  @NonNull
  public final TextView animationText;

  @NonNull
  public final TextView noDeviceFound;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * A ConstraintLayout found by id refresh_layout. It is separate from swipeRefresh, which holds
   * the SwipeRefreshLayout.
   */
  @NonNull
  public final ConstraintLayout refreshLayout;

  @NonNull
  public final LinearLayout selectBleHeading;

  @NonNull
  public final TextView selectLabel;

  @NonNull
  public final TextView setupWithWifiView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView wifiPasswordText;

  public NoDeviceFoundBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animation, @NonNull TextView animationText,
      @NonNull TextView noDeviceFound, @NonNull RecyclerView recyclerView,
      @NonNull ConstraintLayout refreshLayout, @NonNull LinearLayout selectBleHeading,
      @NonNull TextView selectLabel, @NonNull TextView setupWithWifiView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView wifiPasswordText) {
    this.rootView = rootView;
    this.animation = animation;
    this.animationText = animationText;
    this.noDeviceFound = noDeviceFound;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.selectBleHeading = selectBleHeading;
    this.selectLabel = selectLabel;
    this.setupWithWifiView = setupWithWifiView;
    this.swipeRefresh = swipeRefresh;
    this.wifiPasswordText = wifiPasswordText;
  }

  @NonNull
  public static NoDeviceFoundBinding bind(@NonNull View rootView) {
    int id;
    // Each id is written before its lookup, so a null result breaks out with id still naming the
    // absent view. The order decides which missing view is reported when several are absent.
    missingId: {
      id = R.id.animation;
      LottieAnimationView animation = (LottieAnimationView) ViewFinder.findChildViewById(rootView, id);
      if (animation == null) {
        break missingId;
      }

      id = R.id.animation_text;
      TextView animationText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (animationText == null) {
        break missingId;
      }

      id = R.id.no_device_found;
      TextView noDeviceFound = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (noDeviceFound == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      // A view of another type under this id fails here with ClassCastException rather than with
      // the missing-view exception.
      ConstraintLayout refreshLayout = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.select_ble_heading;
      LinearLayout selectBleHeading = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (selectBleHeading == null) {
        break missingId;
      }

      id = R.id.select_label;
      TextView selectLabel = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (selectLabel == null) {
        break missingId;
      }

      id = R.id.setupWithWifiView;
      TextView setupWithWifiView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (setupWithWifiView == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewFinder.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.wifi_password_text;
      TextView wifiPasswordText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (wifiPasswordText == null) {
        break missingId;
      }

      // The root is cast, not looked up. A root that is not a ConstraintLayout throws
      // ClassCastException after all ten lookups pass.
      return new NoDeviceFoundBinding((ConstraintLayout) rootView, animation, animationText,
          noDeviceFound, recyclerView, refreshLayout, selectBleHeading, selectLabel,
          setupWithWifiView, swipeRefresh, wifiPasswordText);
    }
    // Only reached through a break. The numeric id becomes its resource name, so the message says
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
