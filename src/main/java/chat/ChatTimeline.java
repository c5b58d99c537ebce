/*
 * Keeps the chat's display list of messages mixed with separator banners (sender dividers, name
 * headers, date separators) and recomputes each message's bubble style from its neighbours.
 * setData must run first: it fills infoById, filters and sorts the raw messages, collapses header
 * runs, inserts separators and styles the whole list. Later changes (add, update, remove, load
 * older, prepend) run as tasks on the executor. Each one changes items, repairs date separators
 * near the touched position with updateSeparatorAt, restyles a small window with refreshRange and
 * reports either that window or a full refresh to the listener. Sender info in infoById drives
 * sorting, the choice of separators and consent checks.
 */
package chat;

import util.CollectionUtils;
import util.Pair;
import util.StringUtils;

import app.platform.PlatformServices;

import chat.messages.Banner;
import chat.messages.BubbleStyle;
import chat.messages.DateSeparator;
import chat.messages.GroupHeader;
import chat.messages.Message;
import chat.messages.MessageType;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SendState;
import chat.messages.SplitSeparator;
import chat.messages.TextMessage;
import chat.messages.SenderDivider;

import domain.ConsentState;

import core.Task;
import core.TaskRunner;

import dates.DateFormatter;

import senders.SenderInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the logic involved in handling a list of messages. Knows when to update and how to add separators
 * between days and participants in the feed. Also has lots of helpers methods to determine things
 * about individual messages and how to show them.
 */
public class ChatTimeline {
    /**
     * Null until setData finishes and again after detachListener. Every notification checks for
     * null, so tasks that run while it is null still change items but report nothing.
     */
    public TimelineListener listener;

    /**
     * Timeline items in display order, including separators.
     */
    public List<Message> items;

    /**
     * Filled by setInfoList, which replaces its whole content. It is read through getInfo for sort
     * order, hidden flags, titles and consent.
     */
    public Map<Long, SenderInfo> infoById = new ConcurrentHashMap<>();

    public final PlatformServices platform;
    public final TaskRunner executor;

    // Time zone offset which is needed to work out correct items grouping in chats.
    public long timeZoneOffset;

    public ChatTimeline(PlatformServices platform, TaskRunner executor) {
        this.platform = platform;
        this.executor = executor;
        // The offset is read once here. isDifferentDay and isDifferentMinute add it to epoch
        // milliseconds so that day and minute boundaries fall on local time.
        this.timeZoneOffset = platform.getDeviceInfo().getTimeZoneOffset();
    }

    public Message getLastItem() {
        // Returns null for an empty list instead of throwing.
        if (items.size() > 0) {
            return items.get(items.size() - 1);
        }
        return null;
    }

    /**
     * Orders items by their sender's sort order, then by timestamp.
     */
    public final Comparator<Message> timestampComparator() {
        // A sender that is unknown or has no sort order counts as sort order 0, so the order
        // stays consistent for the sort.
        return new Comparator<Message>() {
            @Override
            public int compare(Message item1, Message item2) {
                // Unknown senders and senders without a sort order both count as 0, so they sort
                // before any sender with a positive order, whatever their timestamps.
                int val1 = sortOrderOf(item1);
                int val2 = sortOrderOf(item2);
                // Compare by sort order.
                if (val1 < val2) {
                    return -1;
                }

                if (val1 > val2) {
                    return 1;
                }

                // Compare by timestamp.
                long v1 = item1.getTimestamp();
                // Explicit comparisons are used rather than a subtracted difference, so no long
                // result has to be narrowed to an int.
                long v2 = item2.getTimestamp();
                if (v1 > v2) {
                    return 1;
                } else if (v1 < v2) {
                    return -1;
                }

                return 0;
            }
        };
    }

    public final int sortOrderOf(Message item) {
        // The null check comes first because getInfo takes a primitive long, and unboxing a null
        // senderId would throw.
        SenderInfo info = item.senderId == null ? null : getInfo(item.senderId);
        return info == null || info.sortOrder == null ? 0 : info.sortOrder;
    }

    public synchronized SenderInfo getInfo(long senderId) {
        return infoById.get(senderId);
    }

    public List<Message> getItems() {
        return items;
    }

    /**
     * Each run of consecutive group headers collapses into its last header, placed just before the
     * next other item, with its count set to the run length. A run at the end is kept too.
     * Example: [H1, H2, M, H3] gives [H2 with count 2, M, H3 with count 1]. The kept header
     * objects are changed in place.
     */
    public final synchronized List<Message> collapseGroups(List<Message> items) {
        List<Message> cleaned = new ArrayList<>();
        if (CollectionUtils.isEmpty(items)) {
            return cleaned;
        }
        int counter = 0;
        GroupHeader header = null;
        for (Message item : items) {
            if (item instanceof GroupHeader) {
                header = (GroupHeader)item;
                counter++;
            } else {
                if (header != null) {
                    header.count = counter;
                    cleaned.add(header);
                    header = null;
                    counter = 0;
                }
                cleaned.add(item);
            }
        }
        if (header != null) {
            header.count = counter;
            cleaned.add(header);
        }
        return cleaned;
    }

    /**
     * Sets up the timeline from the sender info list and the raw items, then registers the listener.
     *
     * @param infoList Sender info list.
     * @param unsorted Chat items (raw).
     * @param continuation Whether the items continue a list shown before; else the first item is marked first.
     * @param listener Listener to notify of changes.
     */
    public void setData(List<SenderInfo> infoList, List<Message> unsorted, boolean continuation, TimelineListener listener) {
        // Sender info goes in first because the comparator and separator building read infoById.
        // An empty infoList leaves the previous map in place.
        setInfoList(infoList);
        List<Message> sorted = sortedCopy(unsorted);
        List<Message> cleaned = collapseGroups(sorted);
        // With no item above, the first message gets the separators of a list start, marked first
        // unless this list continues an earlier one.
        items = withSeparators(cleaned, null, continuation);
        // Runs after items is assigned because it reads and extends that list.
        appendTrailingDivider(infoList);
        // Styles every position. An empty list gives an end below start, so nothing happens.
        refreshRange(items, 0, items.size() - 1);
        // Assigned last, so building the list sends no notifications.
        this.listener = listener;
    }

    /**
     * Updates the item if it is already shown, otherwise inserts it in order.
     */
    public void addOrUpdateItem(final Message item) {
        // Invisible items are dropped before any work is scheduled.
        if (item == null || !item.isVisible()) {
            return;
        }
        executor.execute(new Task() {
            @Override
            public void execute() {
                // Membership is by equals, so a new instance equal to a shown message updates it
                // instead of being added twice.
                if (items.contains(item)) {
                    updateItem(item);
                } else {
                    insertItem(item);
                    // A single starred item leads to onItemsAdded, any other item to
                    // onRefreshDone. onItemsChanged then asks for a full refresh, which also
                    // covers a date separator the insert may have added.
                    notifyAdded(new ArrayList<>(Collections.singletonList(item)));
                    notifyUpdated();
                }
                notifyStateChanged();
            }
        });
    }

    /**
     * Returns the given items with the needed separators placed before each of them.
     */
    public final synchronized List<Message> withSeparators(List<Message> added, Message previous, boolean continuation) {
        // Each item's separators are built against the item before it, starting from previous, the
        // item already above the block. Only the first item can be marked first, and only when
        // this is not a continuation and nothing is above. Example: [A1, B1] with no previous
        // gives a first date separator, A1, then a sender divider and a date separator before B1
        // (name headers aside).
        List<Message> result = new ArrayList<>();
        // Name headers are built only when this feature flag is enabled.
        boolean showInfo = executor.getConfig().isFeatureEnabled("showConversationInfoScreen");
        boolean first = !continuation && previous == null;
        for (Message item : added) {
            result.addAll(buildSeparators(previous, item, first, showInfo));
            result.add(item);
            previous = item;
            first = false;
        }
        return result;
    }

    /**
     * Closes the list with a divider and a date separator, both dated at the last info entry's
     * timestamp; the date separator is tagged with that entry's id. The divider is marked for
     * deletion when the last item's sender is not hidden and has REJECTED consent.
     */
    public final void appendTrailingDivider(List<SenderInfo> infoList) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Message item = items.get(items.size() - 1);
        Long senderId = item.senderId;
        SenderInfo info = infoList.get(infoList.size() - 1);
        // Adds a closing divider and date pair only when the last item's sender differs from the last
        // sender in infoList.
        if (!Long.valueOf(info.id).equals(senderId)) {
            SenderInfo member = getInfo(item.senderId);
            boolean deleteInstead = !(member != null && member.hidden) && getConsentState(item) == ConsentState.REJECTED;
            Date date = new Date(info.timestamp);
            SenderDivider divider = createSenderDivider(date, deleteInstead);
            DateSeparator separator = createDateSeparator(date, false, info.id);
            items.add(divider);
            items.add(separator);
        }
    }

    /**
     * Inserts a new message into the items list in the proper sequential position.
     */
    public void insertItem(Message item) {
        // The position comes from a binary search on timestamp alone, so sender sort order plays
        // no part here.
        int pos = findInsertPosition(item);
        items.add(pos, item);
        // Only date separators are repaired here. A new one goes in at pos when the item above is
        // a message from another day, which pushes the item down by one. Sender dividers and name
        // headers are not built for inserted items.
        updateSeparatorAt(pos);
        // Restyles the item above, the new item and the one below, since a new neighbour can start
        // or end a group.
        refreshRange(items, pos - 1, pos + 1);
    }

    /**
     * The parameter shadows the field. Each item is inserted and restyled on its own, then one
     * full refresh is sent.
     */
    public final void insertItems(List<Message> items) {
        for (Message item : items) {
            insertItem(item);
        }
        notifyUpdated();
    }

    public final boolean isStarred(Message message) {
        return message.starred;
    }

    public final boolean isDifferentDay(long firstTime, long secondTime) {
        // Both times are shifted by the offset and cut into whole days by integer division.
        // Example with an offset of 3,600,000: 82,800,000 and 90,000,000 both become day 1, so
        // they count as the same day. Division truncates toward zero, so a shifted -1 falls in the
        // same bucket as 0.
        return (firstTime + timeZoneOffset) / 86400000L != (secondTime + timeZoneOffset) / 86400000L;
    }

    public final boolean isDifferentSender(Message firstItem, Message secondItem) {
        // A missing item never counts as a different sender, so list edges get no divider.
        if (firstItem == null || secondItem == null) {
            return false;
        }
        return !firstItem.senderId.equals(secondItem.senderId);
    }

    /**
     * Whether the item at the given position starts a new group.
     */
    public boolean startsNewSender(int index) {
        // Negative positions give false and position 0 gives true. Any other item starts a group
        // when isSameGroup rejects the pair it forms with the item directly above.
        if (index < 0) {
            return false;
        }
        if (index == 0) {
            return true;
        }
        Message item = items.get(index);
        return !isSameGroup(items.get(index - 1), item);
    }

    /**
     * Whether the item at the given position is still in chronological order with its neighbours.
     */
    public boolean isInOrder(int index) {
        // Out-of-range positions count as in order, and equal timestamps on either side are
        // allowed. The neighbours are the nearest items that are not separators (a separator's
        // time is the end of the day before).
        Message item = getItemAt(index);
        if (item == null) {
            return true;
        }
        // Walking up past the top ends at position -1, which getItemAt turns into null, so the
        // first message has no lower bound.
        Message previous = getItemAt(skipBanners(index - 1, -1));
        if (previous != null && item.getTimestamp() < previous.getTimestamp()) {
            return false;
        }
        Message next = getItemAt(skipBanners(index + 1, 1));
        return next == null || item.getTimestamp() <= next.getTimestamp();
    }

    public final boolean isDifferentDayItems(Message firstItem, Message secondItem) {
        // A missing item never counts as a different day.
        if (firstItem == null || secondItem == null) {
            return false;
        }
        return isDifferentDay(firstItem.getTimestamp(), secondItem.getTimestamp());
    }

    public final boolean isDifferentMinute(long firstTime, long secondTime) {
        // Uses the same shifted bucketing in 60,000 ms steps. Example with offset 0: 59,999 and
        // 60,000 are one millisecond apart yet fall in different minutes, which breaks a bubble
        // group.
        return (firstTime + timeZoneOffset) / 60000L != (secondTime + timeZoneOffset) / 60000L;
    }

    public final boolean isDateSeparator(Message message) {
        return message instanceof DateSeparator;
    }

    /**
     * Date separators, sender dividers and name headers are all Banners, since buildSeparators
     * collects them in one Banner list.
     */
    public final boolean isBanner(Message message) {
        return message instanceof Banner;
    }

    /** The position of the first item from index on, going by step, that is not a separator. */
    private int skipBanners(int index, int step) {
        // instanceof is false for null, so the walk stops at the first out-of-range position,
        // which getItemAt reports as null.
        while (isBanner(getItemAt(index))) {
            index += step;
        }
        return index;
    }

    public final boolean isRegularItem(Message item) {
        // Banners and starred messages are not regular, and isSameGroup keeps regular and starred
        // messages apart.
        return !isStarred(item) && !isBanner(item);
    }

    /**
     * Whether the message is a user reply or screenshot that has been sent.
     */
    public final boolean isSentMessage(Message message) {
        if (message == null) {
            return false;
        }
        MessageType type = message.type;
        // The casts rely on the type field matching the concrete class. Only the three user text
        // types and screenshots can count as sent, and only once their send state is SENT.
        if (type == MessageType.USER_TEXT || type == MessageType.USER_RESP_FOR_TEXT_INPUT
                || type == MessageType.USER_RESP_FOR_OPTION_INPUT) {
            return ((TextMessage)message).getSendState() == SendState.SENT;
        }
        if (type == MessageType.SCREENSHOT) {
            return ((ScreenshotAttachmentMessage)message).sendState == SendState.SENT;
        }
        return false;
    }

    public void notifyRangeChanged(Pair<Integer, Integer> range) {
        if (range == null) {
            return;
        }
        // The pair holds the inclusive first and last positions. Example: (3, 5) gives start 3 and
        // count 3.
        int start = range.first;
        int count = range.second - start + 1;
        // The range must still fit the current list.
        if (listener != null && start >= 0 && count > 0 && range.second < items.size()) {
            listener.onRangeChanged(start, count);
        }
    }

    public void notifyUpdated() {
        if (listener != null) {
            listener.onItemsChanged();
        }
    }

    public final void notifyAdded(List<Message> added) {
        // Any starred item among the added ones leads to onItemsAdded; otherwise the listener gets
        // onRefreshDone.
        boolean scroll = anyStarred(added);
        if (listener != null) {
            if (scroll) {
                listener.onItemsAdded();
            } else {
                listener.onRefreshDone();
            }
        }
    }

    public void notifyStateChanged() {
        if (listener != null) {
            listener.onLoadFinished();
        }
    }

    public void replaceItems(List<Message> older, boolean shouldDisplayMemberIntroduction) {
        if (CollectionUtils.isEmpty(older)) {
            // With nothing older to load, the current first message only gets the separators a
            // list start needs, unless the member introduction is to be shown.
            if (!shouldDisplayMemberIntroduction) {
                prependLeadingDivider();
            }
            return;
        }
        // The older page is prepared apart from the shown list: it is filtered, sorted, collapsed
        // and separated. The local list shadows the field.
        List<Message> unsorted = filterVisible(older);
        Collections.sort(unsorted, timestampComparator());
        List<Message> cleaned = collapseGroups(unsorted);
        // The flag is passed as continuation, so when it is set the page's first message is not
        // marked first.
        List<Message> items = withSeparators(cleaned, null, shouldDisplayMemberIntroduction);
        // Start 0 skips the part of refreshRange that reads the field list, so styling here stays
        // within the page.
        refreshRange(items, 0, items.size() - 1);
        loadOlderItems(items);
    }

    public void loadOlderItems(final List<Message> messages) {
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        executor.execute(new Task() {
            @Override
            public void execute() {
                // The page ends with a message, because withSeparators places separators only
                // before items.
                Message lastAdded = messages.get(messages.size() - 1);
                // first is both the position of the current first message and the number of
                // banners above it.
                int first = skipBanners(0, 1);
                Message nextItem = getItemAt(first);
                boolean showInfo = executor.getConfig().isFeatureEnabled("showConversationInfoScreen");
                // Separators between the last older item and the current first message (not the
                // separator above it, whose time is the end of the day before) go at the end of the
                // prepended block.
                List<Banner> dateSeparators = buildSeparators(lastAdded, nextItem, false, showInfo);
                // Appends to the caller's list, so the join separators end the prepended block.
                messages.addAll(dateSeparators);
                int size = messages.size();
                items.addAll(0, messages);
                if (listener != null) {
                    listener.onRangeInserted(0, size);
                }
                // The list's own separators above its first message (built with no item above it) give
                // way to the join's, so the join shows what two such items inside a page show.
                items.subList(size, size + first).clear();
                // Checks date separators at the seam, the last position of the prepended block.
                // Passing first > 0 forces a full refresh, since the removed banners were never
                // reported as a range.
                boolean updatedSeparator = updateSeparatorAt(size - 1) || first > 0;
                // Restyles the seam: the last prepended position, the one above it, and the two
                // after it, where the old first message now has an item above.
                Pair<Integer, Integer> range = refreshRange(items, size - 1, size + 1);

                if (updatedSeparator) {
                    notifyUpdated();
                } else if (range != null) {
                    notifyRangeChanged(range);
                }
            }
        });
    }

    public List<Message> sortedCopy(Collection<? extends Message> items) {
        // Returns a new list and leaves the argument as it is.
        List<Message> unsorted = filterVisible(items);
        Collections.sort(unsorted, timestampComparator());
        return unsorted;
    }

    public void removeItems(List<Message> removing) {
        // Filtering happens before scheduling, so a request where every item is invisible
        // schedules nothing.
        final List<Message> visible = filterVisible(removing);
        if (CollectionUtils.isEmpty(visible)) {
            return;
        }
        executor.execute(new Task() {
            @Override
            public void execute() {
                boolean updated = false;
                for (Message msg : visible) {
                    // Each message is found by equals at the time of its removal; messages not
                    // shown are skipped.
                    int pos = items.indexOf(msg);
                    if (pos == -1) {
                        continue;
                    }
                    items.remove(pos);
                    updated = true;
                    // The item now just above the gap is checked. A date separator with nothing or
                    // another date separator below it has lost its day's last message and is
                    // removed. Example: [DS Mon, M1, DS Tue, M2] losing M2 removes DS Tue.
                    updateSeparatorAt(pos - 1);
                    // Restyles around the gap, where two items that were not neighbours now meet.
                    refreshRange(items, pos - 1, pos + 1);
                }
                if (updated) {
                    notifyUpdated();
                    notifyStateChanged();
                }
            }
        });
    }

    public void detachListener() {
        // Scheduled tasks keep changing the list after this; they just report nothing.
        listener = null;
    }

    /**
     * isTop means the message starts its group and isBottom that it ends one. The four cases map
     * to fixed BubbleStyle values, two of which depend on whether the message is regular or
     * starred. The existing style object is updated in place, and true is returned only when it
     * changed, which lets refreshRange report just the rows that need redrawing.
     */
    public final boolean updateGrouping(Message message, boolean isTop, boolean isBottom) {
        BubbleStyle init = message.getBubbleStyle();
        BubbleStyle style = null;
        if (isTop) {
            if (isBottom) {
                style = new BubbleStyle(true, false);
            } else {
                style = new BubbleStyle(true, isRegularItem(message));
            }
        } else if (isBottom) {
            style = new BubbleStyle(false, isStarred(message));
        } else {
            style = new BubbleStyle(false, true);
        }

        if (init.equals(style)) {
            return false;
        }
        init.update(style);
        return true;
    }

    /**
     * Adds new items, inserting them in order when they are older than the current last item.
     */
    public void addItems(Collection<? extends Message> items) {
        // Invisible items are dropped and the rest sorted before scheduling; nothing is scheduled
        // when none remain.
        final List<Message> sorted = sortedCopy(items);
        if (sorted.size() <= 0) {
            return;
        }
        executor.execute(new Task() {
            @Override
            public void execute() {
                // Qualified because the parameter named items shadows the field inside the task.
                Message last = getItemAt(ChatTimeline.this.items.size() - 1);
                // When the oldest new item is older than the current last item, every new item
                // goes through the ordered insert; otherwise the whole batch is appended. Example:
                // with the last item at 1000, new items at 900 and 1100 are both inserted one by
                // one, while new items at 1000 and 1100 are appended, since an equal time does not
                // count as older.
                if (last != null && last.getTimestamp() > sorted.get(0).getTimestamp()) {
                    insertItems(sorted);
                } else {
                    appendAll(sorted);
                }
                // insertItems has already sent a full refresh on its path; these two notices
                // follow in both cases.
                notifyAdded(sorted);
                notifyStateChanged();
            }
        });
    }

    public synchronized void setInfoList(List<SenderInfo> infoList) {
        // An empty or missing list keeps the current map. Otherwise the map is rebuilt, and a
        // repeated id keeps its last entry.
        if (CollectionUtils.isEmpty(infoList)) {
            return;
        }
        infoById.clear();
        for (SenderInfo member : infoList) {
            infoById.put(member.id, member);
        }
    }

    public final void appendAll(List<Message> items) {
        // oldIndex is -1 for an empty list.
        int oldIndex = this.items.size() - 1;
        Message lastOldItem = getItemAt(oldIndex);
        // Continuation is true, so nothing is marked first, and the old last item decides the
        // first new divider and date separator.
        List<Message> separated = withSeparators(items, lastOldItem, true);
        this.items.addAll(separated);
        // Starting at oldIndex restyles the old last item and, through refreshRange's top step,
        // the one above it, since a new neighbour can change where their group ends.
        Pair<Integer, Integer> range = refreshRange(this.items, oldIndex, this.items.size() - 1);
        if (listener != null) {
            listener.onRangeInserted(oldIndex + 1, separated.size());
            if (range != null) {
                int start = range.first;
                if (start < oldIndex + 1) {
                    // Only rows above the new block are reported as changed; rows inside it are
                    // covered by the insertion. Example: oldIndex 9 and range (8, 14) give an
                    // insertion at 10 and a change of 2 rows from 8.
                    listener.onRangeChanged(start, oldIndex + 1 - start);
                }
            }
        }
    }

    public void updateItem(Message item) {
        // Found by equals; a message that is not shown is ignored.
        int index = items.indexOf(item);
        if (index == -1) {
            return;
        }

        // If the item is no longer in chronological order, remove it and insert it again.
        if (!isInOrder(index)) {
            // An item whose timestamp now breaks the order is moved. It is taken out, a date
            // separator left empty above it is dropped, the gap is restyled, and the item is
            // inserted by timestamp like a new one.
            items.remove(index);
            updateSeparatorAt(index - 1);
            refreshRange(items, index - 1, index + 1);
            insertItem(item);
            notifyUpdated();
            return;
        }

        // When the item stays in place, the date separator check runs at its own position, which
        // can add a separator above it.
        boolean updatedSeparator = updateSeparatorAt(index);
        Pair<Integer, Integer> range = refreshRange(items, index - 1, index + 1);

        if (updatedSeparator) {
            notifyUpdated();
        } else {
            int start;
            int end;
            if (range != null) {
                // The reported span always includes the item itself, widened by any restyled
                // neighbours. Example: index 4 and range (3, 4) report 2 rows from 3; with no
                // range, just row 4 is reported.
                start = Math.min(index, range.first);
                end = Math.max(index, range.second);
            } else {
                start = index;
                end = index;
            }
            if (listener != null && start <= end && end < items.size()) {
                listener.onRangeChanged(start, end - start + 1);
            }
        }
    }

    public final SenderDivider createSeparatorBetween(Message old, Message added) {
        // A divider is built only between two present items with different senders.
        if (old == null || added == null) {
            return null;
        }
        if (!isDifferentSender(old, added)) {
            return null;
        }
        SenderInfo oldMember = getInfo(old.senderId);
        // The divider is marked for deletion when the older item's sender is not hidden and has
        // REJECTED consent. It takes the new item's date and sender.
        boolean delete = !(oldMember != null && oldMember.hidden) && getConsentState(old) == ConsentState.REJECTED;
        SenderDivider separator = createSenderDivider(toDate(added), delete);
        separator.senderId = added.senderId;
        return separator;
    }

    /**
     * Separators come out in a fixed order: sender divider, then name header, then date separator.
     * With no old item there is no divider, and a date separator appears only when first is set.
     */
    public final List<Banner> buildSeparators(Message old, Message added, boolean first, boolean showNames) {
        if (added == null) {
            return new ArrayList<>();
        }
        List<Banner> separated = new ArrayList<>();
        SenderDivider separator = createSeparatorBetween(old, added);
        if (separator != null) {
            separated.add(separator);
        }
        boolean shouldShowSplit = isDifferentSender(old, added);
        Date date = toDate(added);
        SenderInfo addedMember = getInfo(added.senderId);
        // Hidden senders get no split or date separator, only a possible sender divider.
        if (addedMember != null && addedMember.hidden) {
            return separated;
        }

        // A sender change or a list start gets a date separator even on the same day. An unknown
        // sender gets one without a name header.
        if (shouldShowSplit || first) {
            if (addedMember != null) {
                boolean shouldShowName = false;

                if (showNames) {
                    // A header needs the feature flag, a title not marked hidden and a non-empty
                    // title.
                    shouldShowName = !addedMember.titleHidden && !StringUtils.isEmpty(addedMember.title);
                }

                if (shouldShowName) {
                    SplitSeparator splitSeparator = createSplitSeparator(addedMember.title, date, first, added.senderId);
                    splitSeparator.senderId = added.senderId;
                    separated.add(splitSeparator);
                    // Once a name header is shown, the date separator after it is no longer marked
                    // first.
                    first = false;
                }
            }
            DateSeparator seperator = createDateSeparator(date, first, added.senderId);
            seperator.senderId = added.senderId;
            separated.add(seperator);
        } else if (isDifferentDayItems(old, added) && !isDateSeparator(added)) {
            DateSeparator separator1 = createDateSeparator(date, first, added.senderId);
            separator1.senderId = added.senderId;
            separated.add(separator1);
        }
        return separated;
    }

    public final boolean isSameGroup(Message top, Message bottom) {
        if (top == null || bottom == null) {
            return false;
        }

        // A message without a sender name never joins the group above it.
        if (StringUtils.isEmpty(bottom.senderName)) {
            return false;
        }

        if (!(isRegularItem(top) && isRegularItem(bottom)) && !(isStarred(top) && isStarred(bottom))) {
            return false; // regular and starred items never group together
        }

        if (isDifferentMinute(top.getTimestamp(), bottom.getTimestamp())) {
            return false; // a different minute breaks the group
        }

        if (isRegularItem(top)) {
            // regular items group only when both have been sent.
            return isSentMessage(top) && isSentMessage(bottom);
        } else {
            // starred items group by content text, falling back to the sender key.
            String topHash = top.getSenderKey();
            String bottomHash = bottom.getSenderKey();
            String topText = top.content.text;
            String bottomText = bottom.content.text;
            // Example: two starred items with text "Hi" in the same minute group even with
            // different sender keys. When either text is empty the keys decide, and two null keys
            // count as equal.
            if (!StringUtils.isEmpty(topText) && !StringUtils.isEmpty(bottomText)) {
                return topText.equals(bottomText);
            }
            if (topHash == null) {
                return bottomHash == null;
            } else {
                return topHash.equals(bottomHash);
            }
        }
    }

    public void prependLeadingDivider() {
        executor.execute(new Task() {
            @Override
            public void execute() {
                // An empty list, or one that already starts with a banner, is left alone.
                if (items.size() == 0) {
                    return;
                }
                Message first = items.get(0);
                if (isBanner(first)) {
                    return;
                }
                // The first message gets the separators of a list start. None are built for a
                // hidden sender, and then the list is left alone.
                List<Banner> separators = buildSeparators(null,
                        first, true, executor.getConfig().isFeatureEnabled(
                                "showConversationInfoScreen"));
                if (CollectionUtils.isEmpty(separators)) {
                    return;
                }
                items.addAll(0, separators);
                if (listener != null) {
                    listener.onRangeInserted(0, separators.size());
                }
            }
        });
    }

    /**
     * Goes through all relevant date separator related logic.
     * @return True when the separator has been updated.
     */
    public boolean updateSeparatorAt(int index) {
        // Works in two steps. First, a date separator at index with nothing or another date
        // separator below it is removed, and index moves to the item above. Then a date separator
        // is inserted before the target when the item above is not a date separator and falls on a
        // different day. The return value tells callers to send a full refresh rather than a
        // range.
        Message anchor = getItemAt(index);
        Message below = getItemAt(index + 1);
        boolean updatedSeparator = false;
        if (isDateSeparator(anchor) && (below == null || isDateSeparator(below))) {
            items.remove(index);
            index--;
            updatedSeparator = true;
        }
        Message target = getItemAt(index);
        Message above = getItemAt(index - 1);
        // A separator above already starts the target's day, and a separator starts no day of its own
        // (its time is the end of the day before).
        if (above == null || target == null || isBanner(target) || isDateSeparator(above)) {
            return updatedSeparator;
        }
        if (isDifferentDayItems(above, target)) {
            DateSeparator separator = createDateSeparator(
                    new Date(target.getTimestamp()), target.getTimestamp() == -1, target.senderId);
            items.add(index, separator);
            updatedSeparator = true;
        }
        return updatedSeparator;
    }

    /**
     * Walks from start to end, clamped to the list. Each item gets a style from two flags: whether
     * it starts a group, carried over from the previous step, and whether the next item fails to
     * join it. With start above 0, the item above start is restyled first, since its bottom flag
     * depends on the item at start. Returns the inclusive first and last changed positions, or
     * null when nothing changed or the range is empty.
     */
    public synchronized Pair<Integer, Integer> refreshRange(List<Message> items, int start, int end) {
        int len = items.size();
        start = Math.max(start, 0);
        end = Math.min(end, len - 1);
        if (end < start) {
            return null;
        }
        int first = -1, last = -1;
        Message top = null;
        Message midPrev = items.get(start);
        boolean topShown = true;
        if (start > 0) {
            int topPos = start - 1;
            top = items.get(topPos);
            // startsNewSender reads the field list, so this step matches the passed list only when
            // the two are the same list. replaceItems, which passes its own list, starts at 0.
            topShown = startsNewSender(topPos);
            boolean midShown = !isSameGroup(top, items.get(start));
            if (updateGrouping(top, topShown, midShown)) {
                first = last = topPos;
            }
            topShown = midShown;
        }
        // Example: [A1, A2, B1], with A1 and A2 in one group, over 0..2. A1 gets top but not
        // bottom, A2 bottom but not top, and B1 both top and bottom.
        for (int index = start; index <= end; index++) {
            Message bottom = null;
            boolean visuallyUpdated = false;
            // The last list position always ends a group.
            if (index == len - 1) {
                visuallyUpdated = updateGrouping(midPrev, topShown, true);
            } else {
                bottom = items.get(index + 1);
                if (isSameGroup(midPrev, bottom)) {
                    visuallyUpdated = updateGrouping(midPrev, topShown, false);
                    topShown = false;
                } else {
                    visuallyUpdated = updateGrouping(midPrev, topShown, true);
                    topShown = true;
                }
            }
            if (visuallyUpdated) {
                if (first == -1) {
                    first = index;
                }
                last = index;
            }
            // The next step styles the look-ahead item. At the list end, bottom is null, but by
            // then the loop has reached end.
            midPrev = bottom;
        }
        return first != -1 ? new Pair<>(first, last) : null;
    }

    public final boolean anyStarred(List<Message> items) {
        for (Message item : items) {
            if (isStarred(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a snapshot, so callers can iterate while tasks change the list. Before setData it is
     * empty.
     */
    public List<Message> getItemsCopy() {
        if (items != null) {
            return new ArrayList<>(items);
        }
        return new ArrayList<>();
    }

    /**
     * A null collection gives an empty list, and the result is always a new list.
     */
    public final synchronized List<Message> filterVisible(Collection<? extends Message> incoming) {
        List<Message> filtered = new ArrayList<>();
        if (incoming == null) {
            return filtered;
        }
        for (Message item : incoming) {
            if (!item.isVisible()) {
                continue;
            }
            filtered.add(item);
        }
        return filtered;
    }

    /**
     * Recursively halves [start, end] until the two bounds are adjacent and returns a position
     * from start to end + 1. An equal timestamp goes to the upper half and lands after existing
     * items with that time. Timestamps are taken as not decreasing across the span; separators
     * carry the millisecond before their day, so they sit ahead of that day's messages. Example:
     * times [10, 20, 30] searched for 20 give 2, after the existing 20.
     */
    public final int binarySearchPosition(long timestamp, int start, int end) {
        int middle = (end - start) / 2 + start;
        // With start equal to end, this also covers a one-item list.
        if (start == middle) { // two adjacent elements
            long bottomTimestamp = items.get(start).getTimestamp();
            long topTimestamp = items.get(end).getTimestamp();
            if (timestamp < bottomTimestamp) {
                return start;
            }
            return timestamp < topTimestamp ? end : end + 1;
        }
        long middleTimestamp = items.get(middle).getTimestamp();
        if (middleTimestamp > timestamp) { // lower
            return binarySearchPosition(timestamp, start, middle);
        } else { // upper or equal
            return binarySearchPosition(timestamp, middle, end);
        }
    }

    /**
     * Determines the position this item should be inserted into.
     */
    public final int findInsertPosition(Message item) {
        // An empty list gives 0, and the clamp keeps the result within [0, size].
        int len = items.size();
        if (len == 0) {
            return 0;
        }
        // Clamp the search result to [0; size].
        int pos = binarySearchPosition(item.getTimestamp(), 0, len - 1);
        if (pos < 0) {
            pos = 0;
        } else if (pos > len) {
            pos = len;
        }
        return pos;
    }

    public final SenderDivider createSenderDivider(Date date, boolean shouldDelete) {
        Date d = new Date(date.getTime());
        String dateText = DateFormatter.dayFormat.format(d);
        // The banner's time is the formatted day label parsed back, minus one millisecond, so it
        // sorts just before that day's messages.
        SenderDivider separator = new SenderDivider(dateText, dayEndMillis(dateText), shouldDelete);
        // initialize receives the executor and platform before the banner is returned.
        separator.initialize(executor, platform);
        return separator;
    }

    public final DateSeparator createDateSeparator(Date date, boolean shouldDelete, Long senderId) {
        Date d = new Date(date.getTime());
        String dateText = DateFormatter.dayFormat.format(d);
        DateSeparator separator = new DateSeparator(dateText, dayEndMillis(dateText), shouldDelete);
        separator.initialize(executor, platform);
        // Only date separators and name headers get a sender here; createSenderDivider leaves that
        // to its callers.
        separator.senderId = senderId;
        return separator;
    }

    public final SplitSeparator createSplitSeparator(String name, Date date, boolean shouldDelete, Long senderId) {
        Date d = new Date(date.getTime());
        String dateText = DateFormatter.dayFormat.format(d);
        SplitSeparator separator = new SplitSeparator(name, dateText, dayEndMillis(dateText), shouldDelete);
        separator.initialize(executor, platform);
        separator.senderId = senderId;
        return separator;
    }

    public final Date toDate(Message message) {
        return new Date(message.getTimestamp());
    }

    public final long dayEndMillis(String value) {
        // Gives the millisecond before the instant the label parses to.
        return DateFormatter.parseMillis(value) - 1;
    }

    public final ConsentState getConsentState(Message item) {
        // A missing item, or a sender not in infoById, gives UNKNOWN.
        if (item == null) {
            return ConsentState.UNKNOWN;
        }
        SenderInfo member = getInfo(item.senderId);
        if (member == null) {
            return ConsentState.UNKNOWN;
        }
        return member.state;
    }

    public final Message getItemAt(int position) {
        // Out-of-range positions give null, which the walking and neighbour checks treat as the
        // list's edge.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }
}
