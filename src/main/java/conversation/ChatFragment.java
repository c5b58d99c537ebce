package conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.adapter.ConversationPresenter;
import app.chat.adapter.ConversationView;
import app.feed.ConversationManager;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.SdkCore;
import app.res.StringRes;
import core.TaskRunner;
import domain.UserTask;
import dynamicform.BaseFragment;
import imageloader.ImageLoader;
import quarato.view.QuaraToView;
import screenshot.ScreenshotInfo;
import theme.ResourceHelper;

/**
 * The conversation screen: the user's newest conversation, its messages, the reply box with the
 * preview of the image to attach, the smart-intent sheet and the CSAT footer.
 */
public class ChatFragment extends BaseFragment {
    public ConversationView conversationView;
    public ConversationPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.hs__conversation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        SdkCore core = SdkCore.getInstance();
        TaskRunner sdk = core.component.component;
        // The screen shows the newest conversation of the current task.
        UserTask task = sdk.getTaskManager().getCurrentTask();
        presenter = new ConversationPresenter(new ConversationManager(core.platform, sdk, task.user), task.getNewestConversation(), sdk);
        presenter.host = this;
        QuaraToView smartIntents = new QuaraToView(getContext(), presenter, ResourceHelper.isTablet(getContext()));
        conversationView = new ConversationView(getContext(), requireActivity().getWindow(),
                (RecyclerView) root.findViewById(IdRes.hs__messagesList), root, root.findViewById(IdRes.hs__csat_footer),
                false, true, root.findViewById(IdRes.hs__scroll_jump_container), root.findViewById(IdRes.hs__new_message_badge),
                null, smartIntents, presenter);
        // Reply listeners are set before the reply box is first updated and before the presenter
        // attaches.
        conversationView.setupReplyListeners();
        // Reaching the top of the list loads the previous conversations.
        conversationView.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                // Fires on every scroll event while nothing is above, so onTopReached can run
                // repeatedly.
                if (!list.canScrollVertically(-1)) {
                    presenter.onTopReached();
                }
            }
        });
        conversationView.updateReplyBox(true, null);
        // Attached last, once the list, its scroll listener and the reply box are ready.
        presenter.attach(conversationView, smartIntents, root.findViewById(IdRes.hs__conversation_content));
    }

    @Override
    public void onStart() {
        super.onStart();
        setToolbarTitle(getString(StringRes.hs__conversation_header));
    }

    /** The picked image shows over the reply box until it is sent or dismissed. */
    @Override
    public void onScreenshotChanged(final ScreenshotInfo screenshot) {
        // requireView throws if the fragment has no view at this point.
        final View preview = requireView().findViewById(IdRes.screenshot_view_container);
        ImageLoader.getInstance().displayImage(screenshot.path, (ImageView) preview.findViewById(IdRes.hs__screenshot), null);
        preview.setVisibility(View.VISIBLE);
        // Listeners are set again for each new image, so they act on the latest one.
        preview.findViewById(IdRes.hs__send_screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is hidden before sending, so its button can't be tapped again.
                preview.setVisibility(View.GONE);
                presenter.sendScreenshot(screenshot);
            }
        });
        preview.findViewById(IdRes.hs__remove_screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.setVisibility(View.GONE);
                presenter.onPreviewDismissed();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The view is torn down before the presenter detaches, and both happen before the
        // superclass.
        conversationView.destroy();
        presenter.detach();
        super.onDestroyView();
    }
}
