/*
 * Abstract presenter that shows a list of conversations in an attachable ChatView, while
 * subclasses decide how the conversations are stored and which one is current. A load starts in
 * startLoad, which passes currentRequest() and this presenter as the callback to the
 * MessageLoader. The loader answers through onResult, onStart or onError, and each of these clears
 * the shared loading flag. onResult stamps and renders each returned conversation, hands the batch
 * to the subclass's mergeEntries, and then passes it to the view. Every view call made here is
 * skipped while no view is attached, between detach and the next attach.
 */
package app.feed;

import app.history.MessageLoader;
import app.messaging.Conversation;
import app.platform.PlatformServices;
import chat.ChatView;
import chat.messages.AttachmentMessage;
import chat.messages.EntryEvent;
import chat.messages.FileAttachmentMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import chat.messages.ScreenshotAttachmentMessage;
import errors.ErrorInfo;
import status.ConversationStatus;
import util.AppPrefs;
import util.CollectionUtils;
import util.StringUtils;
import core.TaskRunner;
import task.Syncable;
import settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EntryListPresenter implements EntryListContract, EntryController.Listener, MessageLoader.Callback {

    public PlatformServices context;
    public TaskRunner core;
    public Syncable user;
    public MessageLoader source;
    public Settings settings;
    public EntryRenderer renderer;
    public ChatView view;
    public EntryController controller;
    /**
     * Set to true only by startLoad's compareAndSet and cleared by onResult, onStart and onError,
     * so at most one loader request is outstanding at a time.
     */
    public AtomicBoolean loading = new AtomicBoolean(false);

    public EntryListPresenter(PlatformServices context, TaskRunner core, Syncable user, MessageLoader source, EntryRenderer renderer) {
        this.context = context;
        this.core = core;
        this.user = user;
        this.source = source;
        // Settings are read once from the core here, so later calls see this instance, not a
        // fresh lookup.
        this.settings = core.getSettings();
        this.renderer = renderer;
    }

    public void bindView(GenericAttachmentMessage message) {
        message.bind(view);
    }

    public abstract void applyDecorators(AppPrefs<Message> prefs);

    public abstract void mergeEntries(List<Conversation> conversations);

    /**
     * Calls current(), so the subclass must already hold a current conversation; that conversation
     * gets this presenter as its settings until detach clears them.
     */
    public void attach(ChatView view) {
        this.view = view;
        current().setSettings(this);
    }

    /**
     * The current conversation's status changed: the rows show it.
     */
    @Override
    public void onStatusChanged(ConversationStatus status) {
        if (view != null) {
            view.refreshView();
        }
    }

    public void setController(EntryController controller) {
        this.controller = controller;
    }


    /**
     * Does nothing without a controller, for a starred current conversation, or while settings are
     * disabled; otherwise the controller loads by the conversation's name.
     */
    public void loadIfReady() {
        final Conversation conversation = current();
        if (controller == null || conversation.isStarred() || !settings.isEnabled()) {
            return;
        }
        controller.loadFor(this, conversation.name);
    }

    public void dispatchRefresh() {
        if (controller != null) {
            controller.refresh();
        }
    }

    /**
     * Reloads from the subclass's source before refreshing, and only while a view is attached, so
     * a detached presenter keeps its old entries.
     */
    public void reload() {
        if (view != null) {
            loadEntries();
            view.refreshView();
        }
    }

    /**
     * Reverses attach: current() must still return a conversation here so its settings link can be
     * cleared.
     */
    public void detach() {
        this.view = null;
        current().setSettings(null);
    }

    public abstract void loadEntries();

    public abstract void refreshSelection();

    public abstract boolean supportsPaging();

    public abstract Conversation current();

    public abstract List<Conversation> entries();

    public abstract LoadRequest currentRequest();

    public abstract Mode mode();

    /**
     * True only when a controller is set, reports itself ready, and settings are enabled.
     */
    public boolean isReady() {
        return controller != null && controller.isReady() && settings.isEnabled();
    }

    @Override
    public void displayError(ErrorInfo error) {
        if (view != null) {
            view.displayError(error);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (view != null) {
            view.setLoading(loading);
        }
    }

    public void pageEnded() {
        if (view != null) {
            view.pageEnded();
        }
    }

    public void pageStarted() {
        if (view != null) {
            view.pageStarted();
        }
    }

    /**
     * Linear scan over the subclass's entries() list, comparing the boxed id against the given
     * value; returns null when no conversation matches.
     */
    public final Conversation findEntry(long id) {
        for (Conversation conversation : entries()) {
            if (conversation.id.equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    public abstract void addEntry(Conversation conversation);

    /**
     * Each item records its index in entries() as its position, so the first conversation gets 0;
     * an empty entries list yields an empty item list.
     */
    public List<EntryItem> buildItems() {
        final List<Conversation> conversations = entries();
        final List<EntryItem> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(conversations)) {
            return list;
        }
        int size = conversations.size();
        for (int i = 0; i < size; i++) {
            final Conversation conversation = conversations.get(i);
            EntryItem item = new EntryItem(
                    conversation.id,
                    i,
                    conversation.getTitle(),
                    conversation.getTimestamp(),
                    conversation.provider,
                    conversation.isStarred(),
                    conversation.resolution,
                    conversation.enabled);
            list.add(item);
        }
        return list;
    }

    public boolean canLoadMore() {
        return source.isReady();
    }

    /**
     * The subtitle comes from the conversation's first message. A conversation titled "A" with no
     * messages gives a request of ("A", "A").
     */
    public LoadRequest describe(Conversation conversation) {
        if (conversation == null) {
            return null;
        }
        final String title = conversation.getTitle();
        final String subtitle = CollectionUtils.isEmpty(conversation.entries) ? title : conversation.entries.get(0).getSubtitle();
        return new LoadRequest(title, subtitle);
    }

    public boolean isCurrent(Conversation conversation) {
        if (conversation == null) {
            return false;
        }
        final Conversation current = current();
        if (current == null) {
            return false;
        }
        // Identity wins outright. After that, a non-empty name on the current conversation decides
        // the result by itself, and the tag is never consulted: two conversations named "x" match
        // whatever their tags are.
        if (current == conversation) {
            return true;
        }
        // Match by name first, falling back to the tag
        if (!StringUtils.isEmpty(current.name)) {
            return current.name.equals(conversation.name);
        }
        if (!StringUtils.isEmpty(current.tag)) {
            return current.tag.equals(conversation.tag);
        }
        // Reached when the current conversation has neither a name nor a tag, so nothing but
        // identity can match it.
        return false;
    }

    public boolean isViewBusy() {
        return view != null && view.isBusy();
    }

    public void startLoad() {
        // A second call while a load is pending fails the compare-and-set and sends no request.
        if (loading.compareAndSet(false, true)) {
            source.loadWithCallback(currentRequest(), this);
        }
    }

    @Override
    public void onResult(List<Conversation> entries, boolean more) {
        if (view != null) {
            // The view update begins before the empty check, so it starts for both the empty and
            // the non-empty path.
            view.beginUpdate();
        }
        // An empty batch still reaches the view as an empty list along with the loader's "more"
        // flag, so the view can end paging.
        if (CollectionUtils.isEmpty(entries)) {
            loading.set(false);
            if (view != null) {
                view.showEntries(new ArrayList<Conversation>(), more);
            }
            return;
        }
        final List<Conversation> prepared = new ArrayList<>();
        for (Conversation conversation : entries) {
            // Each conversation's createdAt field is overwritten with the current user's id before
            // rendering.
            conversation.createdAt = user.getId();
            // Only the conversation matching current() can render expanded, and only when the
            // renderer reports the current one as expanded.
            final boolean expanded = isCurrent(conversation) && renderer.isExpanded(current());
            renderer.render(conversation, conversation.entries, expanded);
            prepared.add(conversation);
        }
        // Merging happens before the view is updated, so entries() already contains the batch when
        // showEntries runs.
        mergeEntries(prepared);

        if (view != null) {
            view.showEntries(prepared, more);
        }
        // Cleared only after the view has shown the batch, so a startLoad made during display is
        // ignored.
        loading.set(false);
    }

    public void applyAttachment(final AttachmentMessage message) {
        // Only admin image and admin file attachments are bound to the view; every other type is
        // left untouched.
        switch (message.type) {
            case ADMIN_IMAGE_ATTACHMENT:
                ImageAttachmentMessage image = (ImageAttachmentMessage) message;
                image.bind(view);
                break;
            case ADMIN_ATTACHMENT:
                FileAttachmentMessage file = (FileAttachmentMessage) message;
                file.bind(view);
                break;
            default:
                break;
        }
    }

    public void applyEntryEvent(EntryEvent event) {
        // An unknown id gives the event a null conversation, because findEntry returns null.
        Conversation conversation = findEntry(event.entryId);
        event.setEntry(conversation);
    }

    public void bindEvent(ScreenshotAttachmentMessage message) {
        message.bind(view);
    }

    @Override
    public void onStart() {
        // Clearing the flag here lets a later startLoad send a new request.
        loading.set(false);
        if (view != null) {
            view.showStart();
        }
    }

    @Override
    public void onError() {
        // Clears the flag the same way as onStart, so a failed load does not block the next
        // startLoad.
        loading.set(false);
        if (view != null) {
            view.showLoadError();
        }
    }

    public enum Mode {
        HISTORY,
        SINGLE
    }
}
