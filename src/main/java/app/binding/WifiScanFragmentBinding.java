/*
 * Binds a Wi-Fi scan screen with fourteen required child views from a root the caller has already
 * built. bind fetches each child by id in a fixed order, casts it to its widget type, and passes
 * all of them with the cast root to the constructor, which stores them as final fields. The first
 * lookup that returns null aborts the rest and throws a NullPointerException whose message carries
 * that id's resource name. Any child of the wrong widget type fails its cast with
 * ClassCastException instead.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

public final class WifiScanFragmentBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView configureLoading;

  @NonNull
  public final TextView configureLoadingText;

  @NonNull
  public final FrameLayout connectAgainFragment;

  @NonNull
  public final Guideline guideline;

  /**
   * A plain ProgressBar here, whereas the connect-to-device binding types its progress view as a
   * LottieAnimationView. Each binding's cast must match its own layout.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView scanResults;

  /**
   * Filled from the id select_bandnetwork, without the underscore used by the connect-to-device
   * layout's select_band_network.
   */
  @NonNull
  public final TextView selectBandNetwork;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ConstraintLayout wifiList;

  @NonNull
  public final FrameLayout wifiPasswordFragment;

  @NonNull
  public final LinearLayout wifiPasswordHeading;

  @NonNull
  public final TextView wifiPasswordText;

  @NonNull
  public final ImageView wifiSuccessImage;

  @NonNull
  public final TextView wifiSuccessText;

  public WifiScanFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView configureLoading, @NonNull TextView configureLoadingText,
      @NonNull FrameLayout connectAgainFragment, @NonNull Guideline guideline,
      @NonNull ProgressBar progress, @NonNull RecyclerView scanResults,
      @NonNull TextView selectBandNetwork, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull ConstraintLayout wifiList, @NonNull FrameLayout wifiPasswordFragment,
      @NonNull LinearLayout wifiPasswordHeading, @NonNull TextView wifiPasswordText,
      @NonNull ImageView wifiSuccessImage, @NonNull TextView wifiSuccessText) {
    this.rootView = rootView;
    this.configureLoading = configureLoading;
    this.configureLoadingText = configureLoadingText;
    this.connectAgainFragment = connectAgainFragment;
    this.guideline = guideline;
    this.progress = progress;
    this.scanResults = scanResults;
    this.selectBandNetwork = selectBandNetwork;
    this.swipeRefresh = swipeRefresh;
    this.wifiList = wifiList;
    this.wifiPasswordFragment = wifiPasswordFragment;
    this.wifiPasswordHeading = wifiPasswordHeading;
    this.wifiPasswordText = wifiPasswordText;
    this.wifiSuccessImage = wifiSuccessImage;
    this.wifiSuccessText = wifiSuccessText;
  }

  @NonNull
  public static WifiScanFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup so that a break leaves it holding the absent view's id.
    // Across the fourteen lookups, only the first absent one in this order is reported.
    missingId: {
      id = R.id.configure_loading;
      LottieAnimationView configureLoading = (LottieAnimationView) ViewFinder.findChildViewById(rootView, id);
      if (configureLoading == null) {
        break missingId;
      }

      id = R.id.configure_loading_text;
      TextView configureLoadingText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (configureLoadingText == null) {
        break missingId;
      }

      id = R.id.connect_again_fragment;
      FrameLayout connectAgainFragment = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (connectAgainFragment == null) {
        break missingId;
      }

      id = R.id.guideline;
      // Found by id guideline. A view of another type under that id throws ClassCastException here
      // instead of the missing-view exception.
      Guideline guideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = (ProgressBar) ViewFinder.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.scanresults;
      RecyclerView scanResults = (RecyclerView) ViewFinder.findChildViewById(rootView, id);
      if (scanResults == null) {
        break missingId;
      }

      id = R.id.select_bandnetwork;
      TextView selectBandNetwork = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (selectBandNetwork == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewFinder.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.wifi_list;
      ConstraintLayout wifiList = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (wifiList == null) {
        break missingId;
      }

      id = R.id.wifi_password_fragment;
      FrameLayout wifiPasswordFragment = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (wifiPasswordFragment == null) {
        break missingId;
      }

      id = R.id.wifi_password_heading;
      LinearLayout wifiPasswordHeading = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (wifiPasswordHeading == null) {
        break missingId;
      }

      id = R.id.wifi_password_text;
      TextView wifiPasswordText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (wifiPasswordText == null) {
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

      // The root is cast only after all fourteen lookups pass. A root that is not a
      // ConstraintLayout throws ClassCastException.
      return new WifiScanFragmentBinding((ConstraintLayout) rootView, configureLoading,
          configureLoadingText, connectAgainFragment, guideline, progress, scanResults,
          selectBandNetwork, swipeRefresh, wifiList, wifiPasswordFragment, wifiPasswordHeading,
          wifiPasswordText, wifiSuccessImage, wifiSuccessText);
    }
    // getResourceName converts the saved int id into its resource name, so the message identifies
    // the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
