package chat.messages;

import app.messaging.Conversation;
import app.net.RequestParams;
import errors.ApiException;
import request.Response;
import request.Session;
import task.Syncable;
import util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

/**
 * A message that carries a file: its name, type, size, where the server keeps it (url) and where
 * it is on this device (filePath, null until it is there).
 */
public class AttachmentMessage extends Message {
    public String contentType;
    public String fileName;
    public String url;
    public long size;
    public String filePath;

    public AttachmentMessage(String body, String createdAt, long timestamp, Author author, boolean fromAdmin, MessageType type,
                             String contentType, String url, String fileName, long size) {
        super(body, createdAt, timestamp, author, fromAdmin, type);
        this.contentType = contentType;
        this.url = url;
        this.fileName = fileName;
        this.size = size;
    }

    public AttachmentMessage(AttachmentMessage message) {
        super(message);
        contentType = message.contentType;
        fileName = message.fileName;
        url = message.url;
        size = message.size;
        filePath = message.filePath;
    }

    @Override
    public AttachmentMessage copy() {
        return new AttachmentMessage(this);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return TimeFormatter.format(size);
    }

    @Override
    public void applyUpdate(Message message) {
        super.applyUpdate(message);
        // Only an attachment update carries file fields. filePath is never taken from the update,
        // so the local file stays linked.
        if (message instanceof AttachmentMessage) {
            AttachmentMessage attachment = (AttachmentMessage) message;
            url = attachment.url;
            contentType = attachment.contentType;
            fileName = attachment.fileName;
            size = attachment.size;
        }
    }

    /**
     * Posts the local file (Base64 in the form) to the conversation's messages endpoint and takes
     * the server's copy of the message.
     */
    public void upload(Syncable syncable, Conversation conversation, String uploadType, String refers) {
        Map<String, String> params = RequestParams.userParams(syncable);
        params.put("type", uploadType);
        // A missing refers is sent as an empty value, not left out of the form.
        params.put("refers", refers == null ? "" : refers);
        // With no fileName, the local file's name is sent. filePath must not be null here or
        // below, or new File throws NullPointerException.
        params.put("filename", fileName == null ? new File(filePath).getName() : fileName);
        params.put("content_type", contentType == null ? "application/octet-stream" : contentType);
        try {
            // The whole file is read into memory, and Base64 makes it a third larger: a 3 MB file
            // becomes 4 MB of form text. A read failure becomes an ApiException, which is what
            // callers catch.
            params.put("file", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(filePath).toPath())));
        } catch (IOException e) {
            throw ApiException.wrap(e);
        }
        // A pre-issue conversation posts to the preissue endpoint, any other to the issue
        // endpoint.
        String url = conversation.isPreissue() ? getPreissueUrl(conversation) : getIssueUrl(conversation);
        Response response = createRequestChain(url).intercept(new Session(params));
        Message message = platform.createResponseParser().parseMessage(response.body, false);
        // The server's reply replaces ids, body and times before the save, so the stored row
        // carries the server id.
        applyUpdate(message);
        platform.getEventCache().saveMessage(this);
    }

}
