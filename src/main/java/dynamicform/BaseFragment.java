package dynamicform;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the support screens' fragments: the host's title, back navigation, and analytics that
 * a rotation does not count as leaving the screen.
 */
public class BaseFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(shouldRetainState());
    }

    public void setToolbarTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /** True while the host is re-created for a configuration change. */
    public boolean isEventTrackingSuppressed() {
        Activity activity = getActivity();
        return activity != null && activity.isChangingConfigurations();
    }

    /** Whether back from this screen returns to the previous one rather than closing the host. */
    public boolean allowBackNavigation() {
        return false;
    }

    public boolean shouldRetainState() {
        return false;
    }
}
