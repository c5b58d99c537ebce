/*
 * Wraps the error-reporting dialog layout, whose only required child is the comment edit field.
 * Either inflate overload builds the view tree and hands its root to bind. bind fails with a
 * NullPointerException naming the id if that field is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorvelio.android.monitor1.R;

import views.ViewFinder;

/**
 * A view binding class for the layout error_reporting_dialog.xml.
 */
public final class ErrorReportingDialogBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatEditText errorReportingComment;

  public ErrorReportingDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatEditText errorReportingComment) {
    this.rootView = rootView;
    this.errorReportingComment = errorReportingComment;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ErrorReportingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ErrorReportingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the layout root, not parent, is returned and passed to
    // bind. addView then attaches it, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.error_reporting_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ErrorReportingDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.error_reporting_comment;
      AppCompatEditText errorReportingComment =
          (AppCompatEditText) ViewFinder.findChildViewById(rootView, id);
      if (errorReportingComment == null) {
        break missingId;
      }

      // The root is cast, so a root other than a ConstraintLayout throws ClassCastException.
      return new ErrorReportingDialogBinding((ConstraintLayout) rootView, errorReportingComment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
