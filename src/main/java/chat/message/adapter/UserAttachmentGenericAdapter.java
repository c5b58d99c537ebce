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
import chat.messages.GenericAttachmentMessage;

/**
 * A file the user attached: its name, and its size or upload state. A tap on it opens it.
 */
public class UserAttachmentGenericAdapter extends BaseMessageBinder<AdminGenericAttachmentAdapter.ViewHolder, GenericAttachmentMessage> {

    public UserAttachmentGenericAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(AdminGenericAttachmentAdapter.ViewHolder viewHolder, final GenericAttachmentMessage message) {
        viewHolder.fileName.setText(message.fileName);
        GenericAttachmentMessage.UploadState state = message.uploadState;
        // The size line shows sending, the size once sent, and not-sent for any other state,
        // including null.
        if (state == GenericAttachmentMessage.UploadState.SENDING) {
            viewHolder.fileSize.setText(StringRes.hs__sending_msg);
        } else if (state == GenericAttachmentMessage.UploadState.SENT) {
            viewHolder.fileSize.setText(message.getFileSize());
        } else {
            viewHolder.fileSize.setText(StringRes.hs__not_sent_msg);
        }
        // Reuses the admin holder and layout but with the user bubble background.
        setUserBubbleBackground(viewHolder.container, message.getBubbleStyle());
        // The tap reports the message whatever its upload state; with no listener it does nothing.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onGenericAttachmentClicked(message);
                }
            }
        });
    }

    @Override
    public AdminGenericAttachmentAdapter.ViewHolder createViewHolder(ViewGroup parent) {
        return new AdminGenericAttachmentAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_attachment_generic, parent, false));
    }
}
