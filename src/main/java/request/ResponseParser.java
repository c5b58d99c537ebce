/*
 * Has two kinds of members. The parse methods turn a body string into a message, conversation,
 * config, metrics or error text. The get methods return a store, loader, logger, session manager
 * or persistence object chosen by a string key.
 */
package request;

import analytics.AnalyticsStore;

import app.messaging.Conversation;

import message.CacheStore;
import chat.messages.ConfirmationAcceptedMessage;
import chat.messages.ConfirmationRejectedMessage;
import message.EventLogger;
import chat.messages.GenericAttachmentMessage;
import message.HistoryStore;
import message.ImageLoader;
import chat.messages.Message;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.TextMessage;
import message.UserDatabase;

import model.Metrics;
import model.SearchIndex;

import persistence.Persistence;

import session.SessionManager;

import store.FileStore;
import store.LocalStore;
import store.RemoteConfig;

/**
 * Reads the body of a support server answer into the object it holds.
 */
public interface ResponseParser {
    public ConfirmationAcceptedMessage parseConfirmationAccepted(String body);

    public RemoteConfig parseConfig(String body);

    public ConfirmationRejectedMessage parseConfirmationRejected(String body);

    public ImageLoader getImageLoader(String key);

    public ScreenshotAttachmentMessage parseScreenshotMessage(String body);

    public CacheStore getCacheStore(String key);

    public Conversation parseConversation(String body);

    public SearchIndex getSearchIndex(String key);

    public LocalStore getLocalStore(String key);

    public EventLogger getEventLogger(String key);

    public TextMessage parseTextMessage(String body);

    public SessionManager getSessionManager(String key);

    public FileStore getFileStore(String key);

    public Metrics parseMetrics(String body);

    /**
     * allowCache is passed through to the implementation, which decides what it changes.
     */
    public Message parseMessage(String body, boolean allowCache);

    public AnalyticsStore getAnalyticsStore(String key);

    public UserDatabase getUserDatabase(String key);

    public HistoryStore getHistoryStore(String key);

    /**
     * Implicitly public like the others, since every interface method is.
     */
    GenericAttachmentMessage parseAttachmentMessage(String body);

    public Persistence getPersistence(String key);

    /**
     * Yields only the error text of a body, as a plain string.
     */
    public String parseErrorText(String body);
}
