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
 * Lookup of many stores and handlers by string key; several return types do not match their method
 * names.
 */
public interface ServiceProvider {
    /**
     * Returns a ConfirmationAcceptedMessage even though the name says auth store.
     */
    public ConfirmationAcceptedMessage getAuthStore(String key);

    public RemoteConfig getRemoteConfig(String key);

    /**
     * Returns a ConfirmationRejectedMessage even though the name says network store.
     */
    public ConfirmationRejectedMessage getNetworkStore(String key);

    public ImageLoader getImageLoader(String key);

    /**
     * Returns a ScreenshotAttachmentMessage even though the name says preference handler.
     */
    public ScreenshotAttachmentMessage getPreferenceHandler(String key);

    public CacheStore getCacheStore(String key);

    public Conversation getCategoryStore(String key);

    public SearchIndex getSearchIndex(String key);

    public LocalStore getLocalStore(String hostDiffers);

    public EventLogger getEventLogger(String key);

    /**
     * Returns a TextMessage even though the name says notifier.
     */
    public TextMessage getNotifier(String key);

    public SessionManager getSessionManager(String key);

    public FileStore getFileStore(String key);

    public Metrics getTrackerStore(String key);

    /**
     * Returns a Message; the allowCache flag is passed through to the implementation.
     */
    public Message getClientFactory(String key, boolean allowCache);

    public AnalyticsStore getAnalyticsStore(String key);

    public UserDatabase getUserDatabase(String key);

    public HistoryStore getHistoryStore(String key);

    /**
     * Returns a GenericAttachmentMessage and is the only method declared without public.
     */
    GenericAttachmentMessage getDraftStore(String key);

    public Persistence getPersistence(String key);

    public String resolveName(String key);
}
