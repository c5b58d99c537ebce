package app.platform;

import analytics.AnalyticsStore;
import app.messaging.Conversation;
import chat.messages.Author;
import chat.messages.ConfirmationAcceptedMessage;
import chat.messages.ConfirmationRejectedMessage;
import chat.messages.FaqListMessage;
import chat.messages.FileAttachmentMessage;
import chat.messages.GenericAttachmentMessage;
import chat.messages.ImageAttachmentMessage;
import chat.messages.Message;
import chat.messages.MessageType;
import chat.messages.QuaraToMessage;
import chat.messages.ReviewRequestMessage;
import chat.messages.ScreenshotAttachmentMessage;
import chat.messages.SelectableOptionMessage;
import chat.messages.TextMessage;
import csat.CsatState;
import dates.DateFormatter;
import errors.ApiException;
import forms.FormState;
import intents.LeafIntent;
import intents.RootIntent;
import intents.Section;
import intents.SmartIntent;
import message.CacheStore;
import message.EventLogger;
import message.HistoryStore;
import message.ImageLoader;
import message.UserDatabase;
import messages.AdminActionCardMessage;
import messages.AdminTextMessage;
import messages.AgentRequestMessage;
import messages.BotControlMessage;
import messages.FormResponseMessage;
import messages.OptionInputMessage;
import messages.OptionResponseMessage;
import messages.ReopenRequestMessage;
import messages.ReopenResponseMessage;
import messages.RequestedScreenshotMessage;
import messages.ReviewResponseMessage;
import messages.TextInputMessage;
import messages.UnsupportedAdminMessage;
import messages.UnsupportedBotMessage;
import model.Metrics;
import model.SearchIndex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import persistence.Persistence;
import request.ResponseParser;
import session.SessionManager;
import status.ConversationStatus;
import store.FileStore;
import store.LocalStore;
import store.RemoteConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the support server's answers (JSON) into the message model.
 *
 * A message: {"id", "type", "body", "created_at", "author": {"id", "name", "role"}, "request_id",
 * "refers", "read_at", "redacted", plus per type: "input" {"key", "type" (text|options), "required",
 * "skip_label", "options": [{"text", "key"}]}, "faqs" [{"id", "title", "content"}], "attachment"
 * {"url", "thumbnail_url", "content_type", "file_name", "size"}, "card" {"title", "image_url",
 * "action_url"}, "bot_event", "intents", "handled", "reviewed"}.
 * A conversation: {"id", "preissue_id", "status", "created_at", "acid", "csat_state", "end_time",
 * "messages": [...]}. An error: {"error": text}.
 */
public class ResponseParserImpl implements ResponseParser {

    public static JSONObject json(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            throw ApiException.wrap(new JSONException("unreadable answer: " + body));
        }
    }

    public static Author author(JSONObject json) {
        JSONObject a = json.optJSONObject("author");
        if (a == null) {
            // A message without an author object counts as sent by this device's user.
            return new Author("mobile", "", Author.AuthorType.LOCAL_USER);
        }
        Author.AuthorType type;
        switch (a.optString("role")) {
            case "agent":
                type = Author.AuthorType.AGENT;
                break;
            case "bot":
                type = Author.AuthorType.BOT;
                break;
            case "system":
                type = Author.AuthorType.SYSTEM;
                break;
            // A missing or unknown role also maps to the local user.
            default:
                type = Author.AuthorType.LOCAL_USER;
        }
        Author author = new Author(a.optString("id"), a.optString("name"), type);
        // Null, not empty, when there is no avatar_url.
        author.avatarUrl = a.optString("avatar_url", null);
        return author;
    }

    public static FormState input(JSONObject json) {
        JSONObject in = json.optJSONObject("input");
        if (in == null) {
            return null;
        }
        List<FormState.Option> options = new ArrayList<>();
        JSONArray array = in.optJSONArray("options");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            options.add(new FormState.Option(o.optString("text"), o.optString("key")));
        }
        // With no input key, the message's own id is used as the key.
        return new FormState(in.optString("key", json.optString("id")), in.optBoolean("required"), in.optString("skip_label", null), options);
    }

    /**
     * A message of the kind its "type" names.
     */
    public static Message message(JSONObject json) {
        String body = json.optString("body");
        String createdAt = json.optString("created_at");
        // created_at is kept both as text and as millis.
        long ts = DateFormatter.toMillis(createdAt);
        Author author = author(json);
        String type = json.optString("type");
        JSONObject att = json.optJSONObject("attachment");
        if (att == null) {
            // An empty object lets the attachment reads below fall back to defaults without null
            // checks.
            att = new JSONObject();
        }
        // Parsed for every type. It is used only by admin_text, faq_list and options.
        FormState input = input(json);
        Message m;
        switch (type) {
            case "txt":
                m = new TextMessage(body, createdAt, ts, author);
                break;
            case "si": {
                List<String> intents = new ArrayList<>();
                JSONArray array = json.optJSONArray("intents");
                for (int i = 0; array != null && i < array.length(); i++) {
                    intents.add(array.optString(i));
                }
                m = new QuaraToMessage(intents, createdAt, ts, author);
                break;
            }
            case "ca":
                m = new ConfirmationAcceptedMessage(body, createdAt, ts, author, 2);
                break;
            case "ncr":
                m = new ConfirmationRejectedMessage(body, createdAt, ts, author, 2);
                break;
            case "sc":
                m = new ScreenshotAttachmentMessage(body, createdAt, ts, author, att.optString("content_type", null),
                        att.optString("url", null), att.optString("file_name", null), att.optString("thumbnail_url", null),
                        att.optInt("size"), false);
                break;
            case "at":
                m = new GenericAttachmentMessage(body, createdAt, ts, author, 0, att.optString("content_type", null),
                        att.optString("url", null), att.optString("file_name", null), false);
                break;
            case "text_response":
                m = new FormResponseMessage(body, createdAt, ts, author, new TextInputMessage(null, null, 0, null,
                        new FormState(json.optString("refers"), false, null, null), true), json.optBoolean("skipped"));
                break;
            case "option_response":
                SelectableOptionMessage referred = new SelectableOptionMessage(null, null, 0, null, null, null);
                // Only the key is filled in; the other fields of the referred option message stay
                // empty.
                referred.key = json.optString("refers");
                m = new OptionResponseMessage(body, createdAt, ts, author, referred, true);
                break;
            case "review":
                m = new ReviewResponseMessage(body, createdAt, ts, author, json.optString("refers"));
                break;
            case "reopen":
                m = new ReopenResponseMessage(body, createdAt, ts, author, json.optString("refers"), 2);
                break;
            case "agent_request":
                m = new AgentRequestMessage(body, createdAt, ts, author, json.optString("refers"), 2);
                break;
            case "bot_cancelled":
                m = new UnsupportedBotMessage(body, createdAt, ts, author, type, json.optString("reason"),
                        json.optString("input"), json.optString("refers"), 2);
                break;
            case "admin_text":
                // A non-null input means the "input" object exists. Its type picks options, text
                // or unsupported, and the unsupported case keeps that type.
                if (input == null) {
                    m = new AdminTextMessage(body, createdAt, ts, author, MessageType.ADMIN_TEXT);
                } else if ("options".equals(json.optJSONObject("input").optString("type"))) {
                    m = new OptionInputMessage(body, createdAt, ts, author, input);
                } else if ("text".equals(json.optJSONObject("input").optString("type"))) {
                    m = new TextInputMessage(body, createdAt, ts, author, input, json.optBoolean("responded"));
                } else {
                    m = new UnsupportedAdminMessage(body, createdAt, ts, author, json.optJSONObject("input").optString("type"));
                }
                break;
            case "faq_list": {
                List<FaqListMessage.FaqItem> faqs = new ArrayList<>();
                JSONArray array = json.optJSONArray("faqs");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject f = array.optJSONObject(i);
                    faqs.add(new FaqListMessage.FaqItem(f.optString("id"), f.optString("title"), f.optString("content")));
                }
                // The whole JSON text is stored with the message.
                m = new FaqListMessage(body, createdAt, json.toString(), ts, author, faqs, json.optString("id"),
                        input == null ? MessageType.FAQ_LIST : MessageType.FAQ_LIST_WITH_OPTION_INPUT);
                break;
            }
            case "image":
                m = new ImageAttachmentMessage(body, createdAt, ts, author, att.optString("content_type", null),
                        att.optString("url", null), att.optString("file_name", null), att.optString("thumbnail_url", null), att.optLong("size"));
                break;
            case "file":
                m = new FileAttachmentMessage(body, createdAt, ts, author, att.optString("content_type", null),
                        att.optString("url", null), att.optString("file_name", null), att.optLong("size"));
                break;
            case "options":
                m = new SelectableOptionMessage(body, createdAt, ts, author, input, MessageType.ADMIN_TEXT_WITH_OPTION_INPUT);
                break;
            case "request_reopen":
                m = new ReopenRequestMessage(body, createdAt, ts, author, json.optBoolean("handled"));
                break;
            case "request_screenshot":
                m = new RequestedScreenshotMessage(body, createdAt, ts, author, json.optBoolean("attached"));
                break;
            case "review_request":
                m = new ReviewRequestMessage(body, createdAt, ts, author, json.optBoolean("reviewed"));
                break;
            case "card": {
                JSONObject c = json.optJSONObject("card");
                if (c == null) {
                    c = new JSONObject();
                }
                m = new AdminActionCardMessage(body, createdAt, ts, author,
                        new AdminActionCardMessage.Card(c.optString("title"), c.optString("image_url", null), c.optString("action_url", null)));
                break;
            }
            case "bot_control":
                m = new BotControlMessage(body, createdAt, ts, author, json.optString("bot_event"));
                // Visible unless the answer says otherwise.
                m.visible = json.optBoolean("visible", true);
                break;
            default:
                // Unknown types are kept as unsupported messages, not dropped.
                m = new UnsupportedAdminMessage(body, createdAt, ts, author, type);
        }
        m.id = json.optString("id", null);
        // The key is the server id; EventCacheImpl.findMessage looks messages up by key.
        m.key = m.id;
        m.refers = json.optString("request_id", null);
        m.readAt = json.optString("read_at", null);
        m.redacted = json.optBoolean("redacted");
        return m;
    }

    @Override
    public Message parseMessage(String body, boolean allowCache) {
        return message(json(body));
    }

    @Override
    public TextMessage parseTextMessage(String body) {
        // The casts in these parse methods throw ClassCastException when "type" names another
        // kind.
        return (TextMessage) message(json(body));
    }

    @Override
    public ConfirmationAcceptedMessage parseConfirmationAccepted(String body) {
        return (ConfirmationAcceptedMessage) message(json(body));
    }

    @Override
    public ConfirmationRejectedMessage parseConfirmationRejected(String body) {
        return (ConfirmationRejectedMessage) message(json(body));
    }

    @Override
    public ScreenshotAttachmentMessage parseScreenshotMessage(String body) {
        return (ScreenshotAttachmentMessage) message(json(body));
    }

    @Override
    public GenericAttachmentMessage parseAttachmentMessage(String body) {
        return (GenericAttachmentMessage) message(json(body));
    }

    /**
     * A conversation with its messages.
     */
    @Override
    public Conversation parseConversation(String body) {
        JSONObject json = json(body);
        String createdAt = json.optString("created_at");
        String issueId = json.optString("id", null);
        String preissueId = json.optString("preissue_id", null);
        // A missing status means NEW. An unknown status makes valueOf throw
        // IllegalArgumentException, and the same goes for csat_state below.
        ConversationStatus status = ConversationStatus.valueOf(json.optString("status", ConversationStatus.NEW.name()));
        Conversation conversation = new Conversation(json.optString("source", null), status, createdAt, DateFormatter.toMillis(createdAt),
                null, null, json.optString("mc", null), issueId == null ? "preissue" : "issue", json.optString("acid", null));
        conversation.name = issueId;
        conversation.tag = preissueId;
        conversation.state = CsatState.valueOf(json.optString("csat_state", CsatState.NONE.name()));
        // endTime is set only when present, so otherwise it keeps its default.
        if (json.has("end_time")) {
            conversation.endTime = json.optLong("end_time");
        }
        List<Message> messages = new ArrayList<>();
        JSONArray array = json.optJSONArray("messages");
        for (int i = 0; array != null && i < array.length(); i++) {
            messages.add(message(array.optJSONObject(i)));
        }
        // Messages are parsed in array order; they are not sorted here.
        conversation.setEntries(messages);
        return conversation;
    }

    /**
     * The error text of an error answer ({"error": text}, or plain text).
     */
    @Override
    public String parseErrorText(String body) {
        if (body == null) {
            return null;
        }
        try {
            // JSON without an "error" key returns the body untrimmed. Plain text is trimmed.
            return new JSONObject(body).optString("error", body);
        } catch (JSONException e) {
            return body.trim();
        }
    }

    /**
     * The SDK's configuration: the settings its store keeps (a text, flag or number each, such as
     * avatarTemplateUrl or idempotentStorageEnabled) and {"smart_intents": {"title", "hint",
     * "intents": [{"label", "leaves": [text]}]}}, the sheet's first page.
     */
    @Override
    public RemoteConfig parseConfig(String body) {
        JSONObject json = json(body);
        RemoteConfig config = new RemoteConfig();
        try {
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                Object value = json.get(name);
                // Only text, flag and number values become settings. Objects and arrays such as
                // smart_intents are skipped here.
                if (value instanceof String || value instanceof Boolean || value instanceof Number) {
                    config.settings.put(name, (Serializable) value);
                }
            }
            // Null when the setting is missing. A value that is not a flag throws
            // ClassCastException.
            config.idempotentStorageEnabled = (Boolean) config.settings.get("idempotentStorageEnabled");
            JSONObject intents = json.optJSONObject("smart_intents");
            List<SmartIntent> topics = new ArrayList<>();
            // With smart_intents present, "intents" and each "leaves" and "label" are required. A
            // missing one throws, and the error is wrapped below.
            JSONArray array = intents == null ? new JSONArray() : intents.getJSONArray("intents");
            for (int i = 0; i < array.length(); i++) {
                List<SmartIntent> leaves = new ArrayList<>();
                JSONArray texts = array.getJSONObject(i).getJSONArray("leaves");
                for (int j = 0; j < texts.length(); j++) {
                    leaves.add(new LeafIntent(texts.getString(j)));
                }
                topics.add(new RootIntent(array.getJSONObject(i).getString("label"), leaves));
            }
            // intents is non-null whenever topics is non-empty. With no topics the config has no
            // smart intents at all.
            config.smartIntents = topics.isEmpty() ? null : new Section(intents.optString("title"), intents.optString("hint"), topics, true);
        } catch (JSONException e) {
            throw ApiException.wrap(e);
        }
        return config;
    }

    @Override
    public ImageLoader getImageLoader(String key) {
        // These answer kinds are not read; calling any of these methods throws.
        throw new UnsupportedOperationException("image loader answers are not read");
    }

    @Override
    public CacheStore getCacheStore(String key) {
        throw new UnsupportedOperationException("cache answers are not read");
    }

    @Override
    public SearchIndex getSearchIndex(String key) {
        throw new UnsupportedOperationException("search index answers are not read");
    }

    @Override
    public LocalStore getLocalStore(String key) {
        throw new UnsupportedOperationException("local store answers are not read");
    }

    @Override
    public EventLogger getEventLogger(String key) {
        throw new UnsupportedOperationException("event log answers are not read");
    }

    @Override
    public SessionManager getSessionManager(String key) {
        throw new UnsupportedOperationException("session answers are not read");
    }

    @Override
    public FileStore getFileStore(String key) {
        throw new UnsupportedOperationException("file answers are not read");
    }

    @Override
    public Metrics parseMetrics(String body) {
        throw new UnsupportedOperationException("metrics answers are not read");
    }

    @Override
    public AnalyticsStore getAnalyticsStore(String key) {
        throw new UnsupportedOperationException("analytics answers are not read");
    }

    @Override
    public UserDatabase getUserDatabase(String key) {
        throw new UnsupportedOperationException("user answers are not read");
    }

    @Override
    public HistoryStore getHistoryStore(String key) {
        throw new UnsupportedOperationException("history answers are not read");
    }

    @Override
    public Persistence getPersistence(String key) {
        throw new UnsupportedOperationException("persistence answers are not read");
    }
}
