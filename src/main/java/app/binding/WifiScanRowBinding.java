package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import com.lorvelio.android.monitor1.R;
import views.ViewFinder;

/**
 * A view binding class for the layout wifi_scan_row.xml.
 */
public final class WifiScanRowBinding {
  @NonNull
  public final CardView rootView;

  @NonNull
  public final TextView ssid;

  public WifiScanRowBinding(@NonNull CardView rootView, @NonNull TextView ssid) {
    this.rootView = rootView;
    this.ssid = ssid;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  public static WifiScanRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent for addView.
   */
  public static WifiScanRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.wifi_scan_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only ssid is required; without it bind throws, naming R.id.ssid's resource name.
   */
  public static WifiScanRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ssid;
      TextView ssid = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (ssid == null) {
        break missingId;
      }

      // The row's root must be a CardView; another root type fails this cast.
      return new WifiScanRowBinding((CardView) rootView, ssid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
