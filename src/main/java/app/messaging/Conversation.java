/*
 * Holds a conversation's metadata, its resolution status and an observable list of Message
 * entries, and acts as a FeedItem and a Copyable. It observes its entries: registerEntryObservers
 * subscribes it to each current entry, and update writes a changed entry back into the list.
 * setEntries replaces the list and then runs updateResolution, which settles a requested
 * resolution from the latest confirmation message. copy goes through the copy constructor.
 */
package app.messaging;

import status.ConversationStatus;

import util.CollectionUtils;
import util.Copyable;
import util.ObservableList;
import util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import csat.CsatState;

import validation.ResolutionChecker;

import feed.FeedItem;
import feed.Settings;

import chat.messages.ConfirmationAcceptedMessage;
import chat.messages.ConfirmationRejectedMessage;
import chat.messages.Message;
import history.PreludeMessage;
import history.StatusMessage;

/**
 * Conversation Object
 */

public class Conversation implements Observer, FeedItem, Copyable, java.io.Serializable {

    public Long id;
    public String name;
    public String tag;
    public String address;
    public String source;
    public ConversationStatus resolution;
    public String kind;
    public String description;
    public List<String> tags;
    public String ownerId;
    public String groupId;
    public String region;
    public String provider;
    public String channel;
    public boolean muted;
    public boolean archived;
    public int priority;
    public String code;
    public boolean pinned;
    public long createdAt;
    public long updatedAt;
    public String extra;
    public boolean visible = true;
    public boolean enabled;
    public boolean locked;
    public String title;
    public long timestamp;
    public boolean starred;
    /**
     * Being transient, settings is skipped by Java serialization, so a deserialized conversation
     * has null settings until setSettings is called.
     */
    public transient Settings settings;
    public boolean deleted;
    public final Map<String,StatusMessage> attributes;
    public Long startTime;
    public Long endTime;
    public CsatState state = CsatState.NONE;
    public boolean botStarted;
    public ObservableList<Message> entries = new ObservableList<>();

    /**
     * Only the passed fields are set; id, name and tag stay null and the flags false, while
     * visible and state keep their field initialisers.
     */
    public Conversation(String source, ConversationStatus resolution,String title, long timestamp, String region, String provider, String channel,String kind, String description){
        this.source = source;
        this.title = title;
        this.timestamp = timestamp;
        this.region = region;
        this.provider = provider;
        this.channel = channel;
        this.resolution = resolution;
        this.kind = kind;
        this.description = description;
        this.attributes =  new HashMap<>();
    }
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isPreissue() {
        // Comparing from the literal means a null kind counts as not preissue.
        return "preissue".equals(kind);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getTag() {
        return tag;
    }


    @Override
    public Conversation copy() {
        return new Conversation(this);
    }

    /**
     * These accessors reuse fields: the issue id is name, the preissue id is tag and the acid is
     * description.
     */
    public String getIssueId() {
        return name;
    }

    public String getPreissueId() {
        return tag;
    }

    public String getAcid() {
        return description;
    }

    public boolean isStarred() {
        return starred;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }
    /**
     * Checks whether the conversation is still open
     *
     * @return True while the user and the agent are still talking, false otherwise
     */
    public boolean isOpen()
    {
        return ResolutionChecker.isOpen(resolution);
    }

    /**
     * Register self as an observer of history entries
     */
    public void registerEntryObservers()
    {
        // Only entries present now are subscribed; setEntries swaps in a new list without
        // subscribing, so this must run again after the entries are replaced.
        Iterator<Message> iter = entries.iterator();
        while (iter.hasNext())
        {
            iter.next().addObserver(this);
        }
    }

    public void setTitle(String title) {
        // A blank title is ignored, and the previous title is kept.
        if (!StringUtils.isBlank(title))
        {
            this.title = title;
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setId(long id) {
        // The long is boxed into id, and every current entry gets it as its conversationId.
        this.id = id;
        Iterator<Message> iter = entries.iterator();
        while (iter.hasNext()) {
            Message entry = iter.next();
            entry.conversationId = this.id;
        }
    }

    public void setEntries(List<Message> newEntries) {
        // Wraps the given list in a new ObservableList, then rechecks the resolution against the
        // new entries.
        entries = new ObservableList<>(newEntries);
        updateResolution();
    }

    /**
     * Updates conversation resolution on interim changes of confirmation
     */
    public final void updateResolution() {
        // Only a RESOLUTION_REQUESTED conversation changes. Walking back from the newest entry,
        // PreludeMessage and StatusMessage entries are skipped and the first other entry decides:
        // an accepted confirmation gives RESOLUTION_ACCEPTED, a rejected one gives
        // RESOLUTION_REJECTED, and anything else leaves the status unchanged. For [text, accepted,
        // status] the result is accepted; for [accepted, text] the text entry ends the search.
        if (resolution != ConversationStatus.RESOLUTION_REQUESTED) return;
        if (entries == null || entries.size() <= 0) return;
        Message entry = null;
        for (int i = entries.size() - 1; i >= 0; -- i) {
            entry = entries.get(i);
            if (entry instanceof PreludeMessage || entry instanceof StatusMessage) continue;
            if (entry instanceof ConfirmationAcceptedMessage) {
                resolution = ConversationStatus.RESOLUTION_ACCEPTED;
            } else if (entry instanceof ConfirmationRejectedMessage) {
                resolution = ConversationStatus.RESOLUTION_REJECTED;
            } else {
                return;
            }
            return;
        }
    }
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof Message)
        {
            Message entry = (Message) o;
            // Finds the changed entry's position and stores it there again through setItem.
            int entryIndex = entries.indexOf(entry);
            entries.setItem(entryIndex, entry);
        }
    }

    public Conversation (Conversation source) {
        id = source.id;
        name = source.name;
        tag = source.tag;
        address = source.address;
        this.source = source.source;
        resolution = source.resolution;
        kind = source.kind;
        description = source.description;
        tags = source.tags;
        ownerId = source.ownerId;
        groupId = source.groupId;
        region = source.region;
        provider = source.provider;
        channel = source.channel;
        muted = source.muted;
        archived = source.archived;
        state = source.state;
        priority = source.priority;
        code = source.code;
        pinned = source.pinned;
        createdAt = source.createdAt;
        updatedAt = source.updatedAt;
        extra = source.extra;
        visible = source.visible;
        enabled = source.enabled;
        locked = source.locked;
        title = source.title;
        timestamp = source.timestamp;
        starred = source.starred;
        botStarted = source.botStarted;
        settings = source.settings;
        deleted = source.deleted;
        // attributes and entries are rebuilt through CollectionUtils, while tags, settings and the
        // other object fields point at the same instances as the source.
        attributes = CollectionUtils.copyMap(source.attributes);
        startTime = source.startTime;
        endTime = source.endTime;
        entries = CollectionUtils.copyObservable(source.entries);
    }

}
