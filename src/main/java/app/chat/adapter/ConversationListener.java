/*
 * Callbacks that a new-conversation screen raises for attach taps, screenshot and attachment
 * changes, retries and starting a conversation.
 */
package app.chat.adapter;

import java.util.ArrayList;

import screenshot.ScreenshotInfo;
import model.Attachment;

public interface ConversationListener {

	void onAttachClicked();

	void onScreenshotChanged(ScreenshotInfo screenshotInfo);

	void onRetry();

	void onStartConversationClicked();

	void onAttachmentsChanged(ArrayList<Attachment> attachmentArrayList);

}
