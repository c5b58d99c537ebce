package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.lorvelio.android.monitor1.R;
import com.velnedex.view.components.PrimaryButton;
import com.velnedex.view.components.TroubleShootComponent;
import views.ViewFinder;

/**
 * Holds the views of the add-device error layout.
 */
public final class AddDeviceShowErrorBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final LinearLayout errorDetailsLayout;

  @NonNull
  public final ImageView errorIcon;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final LinearLayout tipsLayout;

  @NonNull
  public final TextView troubleshootingTitle;

  @NonNull
  public final TroubleShootComponent sectionText;

  @NonNull
  public final TroubleShootComponent sectionText2;

  @NonNull
  public final LinearLayout additionalSection;

  @NonNull
  public final TroubleShootComponent sectionText4;

  @NonNull
  public final LinearLayout lowBatteryLayout;

  @NonNull
  public final TextView resetDeviceText;

  @NonNull
  public final TextView resetDeviceButton;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final TextView supportSectionText;

  @NonNull
  public final PrimaryButton buttonComponent;

  /**
   * Every view must be non-null; bind is the path that checks this.
   */
  public AddDeviceShowErrorBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout errorDetailsLayout,
      @NonNull ImageView errorIcon,
      @NonNull TextView errorTitle,
      @NonNull TextView errorMessage,
      @NonNull LinearLayout tipsLayout,
      @NonNull TextView troubleshootingTitle,
      @NonNull TroubleShootComponent sectionText,
      @NonNull TroubleShootComponent sectionText2,
      @NonNull LinearLayout additionalSection,
      @NonNull TroubleShootComponent sectionText4,
      @NonNull LinearLayout lowBatteryLayout,
      @NonNull TextView resetDeviceText,
      @NonNull TextView resetDeviceButton,
      @NonNull LinearLayout footerLayout,
      @NonNull TextView supportSectionText,
      @NonNull PrimaryButton buttonComponent) {
    this.rootView = rootView;
    this.errorDetailsLayout = errorDetailsLayout;
    this.errorIcon = errorIcon;
    this.errorTitle = errorTitle;
    this.errorMessage = errorMessage;
    this.tipsLayout = tipsLayout;
    this.troubleshootingTitle = troubleshootingTitle;
    this.sectionText = sectionText;
    this.sectionText2 = sectionText2;
    this.additionalSection = additionalSection;
    this.sectionText4 = sectionText4;
    this.lowBatteryLayout = lowBatteryLayout;
    this.resetDeviceText = resetDeviceText;
    this.resetDeviceButton = resetDeviceButton;
    this.footerLayout = footerLayout;
    this.supportSectionText = supportSectionText;
    this.buttonComponent = buttonComponent;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AddDeviceShowErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_add_device_show_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddDeviceShowErrorBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break reports the view that was missing, and later lookups
    // are skipped.
    missingId: {
      id = R.id.error_details_layout;
      LinearLayout errorDetailsLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (errorDetailsLayout == null) {
        break missingId;
      }

      id = R.id.error_icon;
      ImageView errorIcon = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (errorIcon == null) {
        break missingId;
      }

      id = R.id.error_title;
      TextView errorTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.tips_layout;
      LinearLayout tipsLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (tipsLayout == null) {
        break missingId;
      }

      id = R.id.troubleshooting_title;
      TextView troubleshootingTitle = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (troubleshootingTitle == null) {
        break missingId;
      }

      id = R.id.section_text;
      // Looked up as TroubleShootComponent; a different view type under this id throws
      // ClassCastException.
      TroubleShootComponent sectionText = (TroubleShootComponent) ViewFinder.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.section_text2;
      TroubleShootComponent sectionText2 = (TroubleShootComponent) ViewFinder.findChildViewById(rootView, id);
      if (sectionText2 == null) {
        break missingId;
      }

      id = R.id.additional_section;
      LinearLayout additionalSection = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (additionalSection == null) {
        break missingId;
      }

      id = R.id.section_text4;
      TroubleShootComponent sectionText4 = (TroubleShootComponent) ViewFinder.findChildViewById(rootView, id);
      if (sectionText4 == null) {
        break missingId;
      }

      id = R.id.low_battery_layout;
      LinearLayout lowBatteryLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (lowBatteryLayout == null) {
        break missingId;
      }

      id = R.id.reset_device_text;
      TextView resetDeviceText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (resetDeviceText == null) {
        break missingId;
      }

      id = R.id.reset_device_button;
      // Bound as a TextView; any TextView subclass in the layout passes the cast.
      TextView resetDeviceButton = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (resetDeviceButton == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      LinearLayout footerLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.support_section_text;
      TextView supportSectionText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (supportSectionText == null) {
        break missingId;
      }

      id = R.id.button_component;
      // Must be a PrimaryButton for the cast to succeed.
      PrimaryButton buttonComponent = (PrimaryButton) ViewFinder.findChildViewById(rootView, id);
      if (buttonComponent == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ScrollView.
      return new AddDeviceShowErrorBinding((ScrollView) rootView, errorDetailsLayout, errorIcon, errorTitle, errorMessage, tipsLayout, troubleshootingTitle, sectionText, sectionText2, additionalSection, sectionText4, lowBatteryLayout, resetDeviceText, resetDeviceButton, footerLayout, supportSectionText, buttonComponent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, by its full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
