package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.lorvelio.android.monitor1.R;
import views.ViewFinder;

/**
 * A view binding class for the layout signal_strength.xml.
 */
public final class SignalStrengthBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final View signalBar1;

  @NonNull
  public final View signalBar2;

  @NonNull
  public final View signalBar3;

  @NonNull
  public final View signalBar4;

  @NonNull
  public final View signalBar5;

  @NonNull
  public final View signalBar6;

  public SignalStrengthBinding(@NonNull LinearLayout rootView, @NonNull View signalBar1, @NonNull View signalBar2, @NonNull View signalBar3, @NonNull View signalBar4, @NonNull View signalBar5, @NonNull View signalBar6) {
    this.rootView = rootView;
    this.signalBar1 = signalBar1;
    this.signalBar2 = signalBar2;
    this.signalBar3 = signalBar3;
    this.signalBar4 = signalBar4;
    this.signalBar5 = signalBar5;
    this.signalBar6 = signalBar6;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes from the XML are not applied until it is added
   * somewhere.
   */
  public static SignalStrengthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SignalStrengthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops inflate from attaching; addView below is the one attach, and it needs a
    // parent.
    View root = inflater.inflate(R.layout.signal_strength, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bars one to six are looked up in that order; the first one missing is named in the exception.
   */
  public static SignalStrengthBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.signal_bar_1;
      // The cast to View can never fail; only a missing id makes bind throw.
      View signalBar1 = (View) ViewFinder.findChildViewById(rootView, id);
      if (signalBar1 == null) {
        break missingId;
      }

      id = R.id.signal_bar_2;
      View signalBar2 = (View) ViewFinder.findChildViewById(rootView, id);
      if (signalBar2 == null) {
        break missingId;
      }

      id = R.id.signal_bar_3;
      View signalBar3 = (View) ViewFinder.findChildViewById(rootView, id);
      if (signalBar3 == null) {
        break missingId;
      }

      id = R.id.signal_bar_4;
      View signalBar4 = (View) ViewFinder.findChildViewById(rootView, id);
      if (signalBar4 == null) {
        break missingId;
      }

      id = R.id.signal_bar_5;
      View signalBar5 = (View) ViewFinder.findChildViewById(rootView, id);
      if (signalBar5 == null) {
        break missingId;
      }

      id = R.id.signal_bar_6;
      View signalBar6 = (View) ViewFinder.findChildViewById(rootView, id);
      if (signalBar6 == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails here.
      return new SignalStrengthBinding((LinearLayout) rootView, signalBar1, signalBar2, signalBar3, signalBar4, signalBar5, signalBar6);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
