/*
 * Binds a connection-info screen the caller has already inflated. bind checks nine required child
 * views by id in a fixed order, casts each to its widget type, and returns them with the root as
 * final fields. The first null result aborts the rest and throws a NullPointerException naming
 * that id's resource.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

public final class ConnectionInfoBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout connectAgainFragment;

  @NonNull
  public final ConstraintLayout connectionInfoBlock;

  @NonNull
  public final TextView heading;

  /**
   * Typed as a plain View, so any widget carrying this id binds.
   */
  @NonNull
  public final View headingIndicator;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView setupWithWifiView;

  @NonNull
  public final TextView subParagraph;

  @NonNull
  public final ImageView warningIcon;

  /**
   * Filled from the id wifiIconIv, not wifiIcon.
   */
  @NonNull
  public final ImageView wifiIcon;

  public ConnectionInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout connectAgainFragment, @NonNull ConstraintLayout connectionInfoBlock,
      @NonNull TextView heading, @NonNull View headingIndicator, @NonNull TextView infoText,
      @NonNull TextView setupWithWifiView, @NonNull TextView subParagraph,
      @NonNull ImageView warningIcon, @NonNull ImageView wifiIcon) {
    this.rootView = rootView;
    this.connectAgainFragment = connectAgainFragment;
    this.connectionInfoBlock = connectionInfoBlock;
    this.heading = heading;
    this.headingIndicator = headingIndicator;
    this.infoText = infoText;
    this.setupWithWifiView = setupWithWifiView;
    this.subParagraph = subParagraph;
    this.warningIcon = warningIcon;
    this.wifiIcon = wifiIcon;
  }

  @NonNull
  public static ConnectionInfoBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup so that, after a break, it still names the absent view. Only
    // the first absent view in this order is reported.
    missingId: {
      id = R.id.connect_again_fragment;
      FrameLayout connectAgainFragment = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (connectAgainFragment == null) {
        break missingId;
      }

      id = R.id.connectionInfoBlock;
      ConstraintLayout connectionInfoBlock = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (connectionInfoBlock == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.headingIndicator;
      // No cast here, unlike the other lookups, because the field accepts any View.
      View headingIndicator = ViewFinder.findChildViewById(rootView, id);
      if (headingIndicator == null) {
        break missingId;
      }

      id = R.id.infoText;
      TextView infoText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.setupWithWifiView;
      TextView setupWithWifiView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (setupWithWifiView == null) {
        break missingId;
      }

      id = R.id.sub_paragraph;
      TextView subParagraph = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (subParagraph == null) {
        break missingId;
      }

      id = R.id.warningIcon;
      ImageView warningIcon = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (warningIcon == null) {
        break missingId;
      }

      id = R.id.wifiIconIv;
      ImageView wifiIcon = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (wifiIcon == null) {
        break missingId;
      }

      // The root is cast, not looked up. A root that is not a ConstraintLayout throws
      // ClassCastException only after all nine lookups pass.
      return new ConnectionInfoBinding((ConstraintLayout) rootView, connectAgainFragment,
          connectionInfoBlock, heading, headingIndicator, infoText, setupWithWifiView, subParagraph,
          warningIcon, wifiIcon);
    }
    // Turns the saved int id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

}
