/*
 * Shows a screen with a progress spinner, a progress description and an offline error view, whose
 * visibility follows three boolean states held by a presenter. The presenter is built when the
 * view is created. onStart then subscribes to its states, registers with the event bus and opens
 * it. onStop undoes the subscriptions and the registration, and onDestroy stops the presenter.
 * onRefresh and onStartRequested forward to the presenter, while open and onReleaseRequested go to
 * the host activity's FormListener.
 */
package conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import chat.UserSetupPresenter;

import dynamicform.BaseFragment;
import dynamicform.FormActivity;

import events.BusListener;
import events.EventBus;

import form.FormListener;

import observable.BooleanValue;
import observable.Observer;

import setup.SetupCallback;

import core.TaskRunner;

import theme.ResourceHelper;

import app.res.SdkCore;
import util.DrawableTintUtils;

public class UserSetupFragment extends BaseFragment implements SetupCallback, BusListener {
    /**
     * Null until bindViews runs from onViewCreated; the later lifecycle callbacks dereference it.
     */
    public UserSetupPresenter presenter;

    public ProgressBar progressBar;
    public View progressDescription;
    public View offlineErrorView;

    public static UserSetupFragment newInstance() {
        return new UserSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.hs__user_setup_fragment, container, false);
    }

    @Override
    public void onStop() {
        // Tears down in the reverse order of onStart, removing the observers and the bus
        // registration before the base class stops.
        unsubscribeAll();
        EventBus.getInstance(SdkCore.getApplicationContext()).unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding first builds the presenter before the base class handles the view, so it already
        // exists when onStart subscribes to it.
        bindViews(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        presenter.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeToState();
        setToolbarTitle(getString(StringRes.hs__conversation_header));
        EventBus.getInstance(SdkCore.getApplicationContext()).register(this);
        // Opened last, after the observers are attached, so state the presenter changes on open
        // already has views listening.
        presenter.open();
    }

    public void hideOfflineError() {
        offlineErrorView.setVisibility(View.GONE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void hideProgressDescription() {
        progressDescription.setVisibility(View.GONE);
    }

    @Override
    public void open() {
        // Opening the conversation is handed to the host form's listener rather than handled in
        // this fragment.
        FormListener formListener = getFormListener();
        formListener.openConversation();
    }

    @Override
    public void onStartRequested() {
        presenter.start();
    }

    @Override
    public void onDestroy() {
        // Stopped on destroy rather than on stop, so the presenter survives stop/start cycles and
        // is only re-subscribed.
        presenter.stop();
        super.onDestroy();
    }

    public final void bindViews(View root) {
        progressBar = root.findViewById(IdRes.progressbar);
        // The spinner's indeterminate drawable is tinted through the theme helper before it is
        // shown.
        ResourceHelper.tintDrawable(getContext(), progressBar.getIndeterminateDrawable());

        progressDescription = root.findViewById(IdRes.progress_description_text_view);
        offlineErrorView = root.findViewById(IdRes.offline_error_view);

        ImageView descriptionIcon = root.findViewById(IdRes.info_icon);

        // The info icon is tinted with the theme's textColorPrimary attribute.
        DrawableTintUtils.tint(getContext(), descriptionIcon.getDrawable(),
                android.R.attr.textColorPrimary);

        // Passing this gives the presenter the fragment as its callback target.
        presenter = SdkCore.getInstance().component.createPresenter(this);
    }

    public final FormListener getFormListener() {
        // Assumes the host activity is a FormActivity; any other host throws ClassCastException
        // here.
        return ((FormActivity) getActivity()).getFormListener();
    }

    public void showOfflineError() {
        offlineErrorView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showProgressDescription() {
        progressDescription.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReleaseRequested() {
        getFormListener().release();
    }

    @Override
    public boolean shouldRetainState() {
        return true;
    }

    public final void subscribeToState() {
        // Each of the three states is observed through the SDK task runner; every callback casts
        // its value to BooleanValue, where true makes the matching view VISIBLE and false makes it
        // GONE.
        TaskRunner bus = SdkCore.getInstance().component.getTaskRunner();

        presenter.getProgressState().observe(bus, new Observer() {
            @Override
            public void onChanged(Object value) {
                if (((BooleanValue) value).getValue()) {
                    showProgress();
                } else {
                    hideProgress();
                }
            }
        });
        presenter.getProgressDescriptionState().observe(bus, new Observer() {
            @Override
            public void onChanged(Object value) {
                if (((BooleanValue) value).getValue()) {
                    showProgressDescription();
                } else {
                    hideProgressDescription();
                }
            }
        });
        presenter.getOfflineErrorState().observe(bus, new Observer() {
            @Override
            public void onChanged(Object value) {
                if (((BooleanValue) value).getValue()) {
                    showOfflineError();
                } else {
                    hideOfflineError();
                }
            }
        });
    }

    public final void unsubscribeAll() {
        // Pairs with subscribeToState, so observers do not pile up across start/stop cycles.
        presenter.getProgressState().removeObservers();
        presenter.getProgressDescriptionState().removeObservers();
        presenter.getOfflineErrorState().removeObservers();
    }
}
