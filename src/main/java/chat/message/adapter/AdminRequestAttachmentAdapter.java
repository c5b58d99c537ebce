package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import android.widget.Button;

import messages.RequestedScreenshotMessage;

/**
 * The agent asks for a screenshot: the request, and a button to attach one while it is open.
 */
public class AdminRequestAttachmentAdapter extends BaseMessageBinder<AdminRequestAttachmentAdapter.ViewHolder, RequestedScreenshotMessage> {

    public AdminRequestAttachmentAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final RequestedScreenshotMessage message) {
        // The body goes through formatText, as with other admin text.
        viewHolder.messageText.setText(formatText(message.body));
        setAdminBubbleBackground(viewHolder.messageContainer, message.getBubbleStyle());
        // The button shows only while the request is enabled; a hidden button still gets a
        // listener.
        setVisible(viewHolder.attachButton, message.enabled);
        // Reset on each bind so a recycled row reports its current message; no action listener
        // means no effect.
        viewHolder.attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onRequestAttachmentClicked(message);
                }
            }
        });
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_request_screenshot, parent, false));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView messageText;
        public final View messageContainer;
        public final Button attachButton;

        public ViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(IdRes.admin_message_text);
            messageContainer = itemView.findViewById(IdRes.admin_message_container);
            attachButton = itemView.findViewById(IdRes.admin_attach_screenshot_button);
        }
    }
}
