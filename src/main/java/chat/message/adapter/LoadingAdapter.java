/*
 * Shows the loading row of the message history in one of three looks: hidden, a progress spinner,
 * or an error with tap to retry. bindLoadingState maps a LoadingState to three visibility
 * settings. Each holder wires its retry view once when it is built and forwards taps to the
 * adapter's listener, which is looked up at tap time.
 */
package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvelio.android.monitor1.R;
import chat.messages.LoadingState;
import theme.ResourceHelper;

public class LoadingAdapter {
    public Context context;
    public RetryListener listener;

    public LoadingAdapter(Context context) {
        this.context = context;
    }

    public void bindLoadingState(LoadingViewHolder vh, LoadingState state) {
        boolean show = true;
        boolean showProgress = false;
        boolean showError = false;
        // There is no default branch: any other state leaves the layout shown with both progress
        // and error hidden. A null state throws.
        switch(state) {
            case NONE: {
                show = false;
                break;
            }
            case LOADING: {
                showProgress = true;
                break;
            }
            case ERROR: {
                showError = true;
                break;
            }
        }

        // All three views are set on every bind, even when the layout is hidden, so the inner
        // views always match the current state.
        vh.getLayoutView().setVisibility(show ? View.VISIBLE : View.GONE);
        vh.getLoadingView().setVisibility(showProgress ? View.VISIBLE : View.GONE);
        vh.getErrorView().setVisibility(showError ? View.VISIBLE : View.GONE);
    }

    public LoadingViewHolder createViewHolder(ViewGroup parent) {
        int layoutRes = R.layout.hs__history_loading_view_layout;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new LoadingViewHolder(v);
    }

    private Context getContext() {
        return context;
    }

    private RetryListener getListener() {
        return listener;
    }

    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    public interface RetryListener {
        void onRetry();
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View layoutView;
        public final View loadingView;
        public final View errorView;
        public final View retryView;
        public final ProgressBar progressBar;

        public LoadingViewHolder(View root) {
            super(root);
            layoutView = root.findViewById(R.id.history_loading_layout_view);
            loadingView = root.findViewById(R.id.loading_state_view);
            errorView = root.findViewById(R.id.loading_error_state_view);
            retryView = root.findViewById(R.id.loading_error_tap_to_retry);
            // Set once per holder; binding never changes it.
            retryView.setOnClickListener(this);
            progressBar = root.findViewById(R.id.loading_progressbar);
            // The spinner's drawable is tinted once, here, using the adapter's context.
            ResourceHelper.tintDrawable(getContext(), progressBar.getIndeterminateDrawable());
        }

        View getLayoutView() {
            return layoutView;
        }

        View getLoadingView() {
            return loadingView;
        }

        View getErrorView() {
            return errorView;
        }

        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onRetry();
            }
        }
    }
}
