package dynamicform;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.res.SdkCore;
import core.Task;
import core.TaskRunner;
import screenshot.ScreenshotInfo;

/**
 * Base of the support screens' fragments: the host's title, back navigation, analytics that a
 * rotation does not count as leaving the screen, and the system picker for an image to attach.
 */
public class BaseFragment extends Fragment {
    /** The picked image (a content URI) is copied into the SDK's folder, then shown through onScreenshotChanged. */
    public final ActivityResultLauncher<String> imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri picked) {
                    // Null when the user left the picker without choosing; nothing changes.
                    if (picked == null) {
                        return;
                    }
                    final ScreenshotInfo screenshot = new ScreenshotInfo(picked.toString());
                    screenshot.type = 1;
                    final TaskRunner sdk = SdkCore.getInstance().component.component;
                    // The copy runs on the SDK's task runner, away from the result callback.
                    sdk.execute(new Task() {
                        @Override
                        public void execute() {
                            SdkCore.getInstance().platform.submitRequest(screenshot);
                            // The result is posted back before the screen is told.
                            sdk.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached while the copy ran; then
                                    // the image is not shown.
                                    if (isAdded()) {
                                        onScreenshotChanged(screenshot);
                                    }
                                }
                            });
                        }
                    });
                }
            });

    public void pickImage() {
        // Limits the system picker to images of any type.
        imagePicker.launch("image/*");
    }

    /** The image picked to attach (null when it was taken off). */
    public void onScreenshotChanged(ScreenshotInfo screenshot) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses choose retention through shouldRetainState; by default, nothing is retained.
        setRetainInstance(shouldRetainState());
    }

    public void setToolbarTitle(String title) {
        // Null once the fragment is detached; the title is then skipped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /** True while the host is re-created for a configuration change. */
    public boolean isEventTrackingSuppressed() {
        Activity activity = getActivity();
        // True during a rotation, so leaving the screen then is not tracked as an exit.
        return activity != null && activity.isChangingConfigurations();
    }

    /** Whether back from this screen returns to the previous one rather than closing the host. */
    public boolean allowBackNavigation() {
        // With false, FormActivity adds no back-stack entry when replacing this screen.
        return false;
    }

    public boolean shouldRetainState() {
        return false;
    }
}
