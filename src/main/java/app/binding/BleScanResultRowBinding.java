/*
 * Gives callers typed references to the views of one scan-result row, so they don't repeat
 * lookups. inflate builds the row's view tree and hands its root to bind. bind fetches each
 * required child by id, stops at the first one that is absent and throws with that id's resource
 * name. If all are present, it builds the binding from the found views. The root card is stored
 * twice, as rootView and as scanResultCard, so both fields name the same object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velnedex.view.components.SignalStrengthIndicator;
import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

/**
 * A view binding class for the layout ble_scan_result_row.xml.
 */
public final class BleScanResultRowBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final AppCompatImageView deviceImage;

  /**
   * Same CardView object as rootView, because bind passes the cast root for both parameters.
   */
  @NonNull
  public final CardView scanResultCard;

  @NonNull
  public final AppCompatTextView name;

  @NonNull
  public final ConstraintLayout scanResultRowRoot;

  @NonNull
  public final AppCompatImageView selected;

  @NonNull
  public final TextView serial;

  @NonNull
  public final SignalStrengthIndicator signalStrengthIndicator;

  public BleScanResultRowBinding(@NonNull CardView rootView,
      @NonNull AppCompatImageView deviceImage, @NonNull CardView scanResultCard,
      @NonNull AppCompatTextView name, @NonNull ConstraintLayout scanResultRowRoot,
      @NonNull AppCompatImageView selected, @NonNull TextView serial,
      @NonNull SignalStrengthIndicator signalStrengthIndicator) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.scanResultCard = scanResultCard;
    this.name = name;
    this.scanResultRowRoot = scanResultRowRoot;
    this.selected = selected;
    this.serial = serial;
    this.signalStrengthIndicator = signalStrengthIndicator;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * The inflater gets attachToRoot false so that it returns the inflated row rather than parent,
   * which gives bind the row's own root. addView then does the attaching, so parent must be
   * non-null whenever attachToParent is true.
   */
  public static BleScanResultRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ble_scan_result_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BleScanResultRowBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes its id before the lookup, so when a lookup returns null and breaks out of
    // this block, id still holds the absent view's id for the message below. Only the first absent
    // view in this order is reported.
    missingId: {
      id = R.id.device_image;
      AppCompatImageView deviceImage = (AppCompatImageView) ViewFinder.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      // Not looked up, since the root itself is the card; the cast throws ClassCastException if
      // bind gets a root that is not a CardView.
      CardView scanResultCard = (CardView) rootView;

      id = R.id.name;
      AppCompatTextView name = (AppCompatTextView) ViewFinder.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.scan_result_row_root;
      ConstraintLayout scanResultRowRoot = (ConstraintLayout) ViewFinder.findChildViewById(rootView, id);
      if (scanResultRowRoot == null) {
        break missingId;
      }

      id = R.id.selected;
      AppCompatImageView selected = (AppCompatImageView) ViewFinder.findChildViewById(rootView, id);
      if (selected == null) {
        break missingId;
      }

      id = R.id.serial;
      TextView serial = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (serial == null) {
        break missingId;
      }

      id = R.id.signal_strength_indicator;
      SignalStrengthIndicator signalStrengthIndicator =
          (SignalStrengthIndicator) ViewFinder.findChildViewById(rootView, id);
      if (signalStrengthIndicator == null) {
        break missingId;
      }

      return new BleScanResultRowBinding(scanResultCard, deviceImage, scanResultCard, name,
          scanResultRowRoot, selected, serial, signalStrengthIndicator);
    }
    // Reached only through a break. The int id becomes its resource name, and the failure surfaces
    // as a NullPointerException instead of a null binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
