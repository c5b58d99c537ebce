package chat.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import chat.messages.FileAttachmentMessage;

/**
 * A file the agent sent: its name and size, and its download's progress while it downloads. A tap
 * on it asks for it.
 */
public class AdminGenericAttachmentAdapter extends BaseMessageBinder<AdminGenericAttachmentAdapter.ViewHolder, FileAttachmentMessage> {

    public AdminGenericAttachmentAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final FileAttachmentMessage message) {
        viewHolder.fileName.setText(message.fileName);
        viewHolder.fileSize.setText(message.getFileSize());
        // A negative downloadProgress means no download is running; zero and above show the bar.
        setVisible(viewHolder.progressBar, message.downloadProgress >= 0);
        // Set whatever the visibility, so a recycled holder never keeps another message's
        // progress.
        viewHolder.progressBar.setProgress(message.downloadProgress);
        setAdminBubbleBackground(viewHolder.container, message.getBubbleStyle());
        // Replaced on each bind so the tap reports the message now shown; ignored with no
        // listener.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onFileAttachmentClicked(message);
                }
            }
        });
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.hs__msg_attachment_generic, parent, false));
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public final TextView fileName;
        public final TextView fileSize;
        public final ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(IdRes.attachment_container);
            fileName = itemView.findViewById(IdRes.attachment_file_name);
            fileSize = itemView.findViewById(IdRes.attachment_file_size);
            progressBar = itemView.findViewById(IdRes.download_attachment_progressbar);
        }
    }
}
