// Stands in for the support-chat server's conversation endpoints: messages (a sent file served under /attachments/), read receipts, CSAT, FAQ-suggestion reads, the sync-token exchange.
package supportchat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The conversations the support server holds, keyed by issue (or pre-issue) id. Each keeps its
 * messages as the JSON the SDK reads, its status, the read receipts and CSAT it got.
 */
public class Conversations {
    public static class Conversation {
        public final String id;
        /** The pre-issue an agent took up as this issue, if any. */
        public String preissueId;
        /** A pre-issue no agent has taken up yet: its id is the pre-issue's. */
        public boolean preissue;
        public String status = "WAITING_FOR_AGENT";
        public boolean csatExpired;
        public boolean reopenExpired;
        public final List<Map<String, String>> messages = new ArrayList<>();
        public final List<String> readAts = new ArrayList<>();
        public Integer rating;
        public String feedback;

        Conversation(String id) {
            this.id = id;
        }
    }

    private static final Pattern MESSAGES = Pattern.compile("/(issues|preissues)/([^/]+)/messages/");
    private static final Pattern SURVEY = Pattern.compile("/issues/([^/]+)/customer-survey/");
    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    public final List<Map<String, String>> suggestionReads = new ArrayList<>();
    private int nextMessageId = 1;
    /** Serves the files sent in messages. */
    private final SupportServer server;

    Conversations(SupportServer server) {
        this.server = server;
    }

    public synchronized Conversation open(String id) {
        Conversation c = conversations.get(id);
        if (c == null) {
            c = new Conversation(id);
            conversations.put(id, c);
        }
        return c;
    }

    /** An agent takes up the pre-issue as issue issueId: one conversation, with its messages, under both ids. */
    public synchronized Conversation takeUp(String preissueId, String issueId) {
        Conversation issue = open(issueId);
        issue.preissueId = preissueId;
        issue.messages.addAll(open(preissueId).messages);
        conversations.put(preissueId, issue);
        return issue;
    }

    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * An agent's message (role agent) in the conversation; type admin_text unless given.
     */
    public synchronized Map<String, String> agentReply(String conversationId, String type, String body) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", "m" + nextMessageId++);
        m.put("type", type);
        m.put("body", body);
        m.put("created_at", now());
        m.put("role", "agent");
        open(conversationId).messages.add(m);
        return m;
    }

    public static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static String json(Map<String, String> m) {
        return "{\"id\":" + quote(m.get("id")) + ",\"type\":" + quote(m.get("type")) + ",\"body\":" + quote(m.get("body"))
                + ",\"created_at\":" + quote(m.get("created_at")) + ",\"refers\":" + quote(m.get("refers"))
                + (m.containsKey("url") ? ",\"attachment\":{\"file_name\":" + quote(m.get("file_name")) + ",\"content_type\":" + quote(m.get("content_type"))
                + ",\"size\":" + m.get("size") + ",\"url\":" + quote(m.get("url")) + "}" : "")
                + ",\"author\":{\"id\":" + quote(m.get("role") + "-1") + ",\"name\":" + quote(m.get("role")) + ",\"role\":" + quote(m.get("role")) + "}}";
    }

    /**
     * The conversation as the server sends it: id, the pre-issue it was (or only its pre-issue id while no agent took it up), status and messages.
     */
    public synchronized String conversationJson(String id) {
        Conversation c = open(id);
        StringBuilder b = new StringBuilder("{" + (c.preissue ? "\"preissue_id\":" + quote(c.id) : "\"id\":" + quote(c.id)
                + (c.preissueId == null ? "" : ",\"preissue_id\":" + quote(c.preissueId))) + ",\"status\":" + quote(c.status) + ",\"created_at\":"
                + quote(c.messages.isEmpty() ? now() : c.messages.get(0).get("created_at")) + ",\"messages\":[");
        for (int i = 0; i < c.messages.size(); i++) {
            b.append(i == 0 ? "" : ",").append(json(c.messages.get(i)));
        }
        return b.append("]}").toString();
    }

    /**
     * {status, body, extra header or null}, or null when the path is not a conversation endpoint.
     */
    public synchronized Object[] api(String method, String path, Map<String, String> params) {
        Matcher messages = MESSAGES.matcher(path);
        if (messages.matches()) {
            Conversation c = open(messages.group(2));
            c.preissue |= "preissues".equals(messages.group(1)) && c.id.equals(messages.group(2));
            if ("ARCHIVED".equals(c.status)) {
                return new Object[]{410, "{\"error\":\"conversation archived\"}", null};
            }
            if ("PUT".equals(method)) {
                c.readAts.add(params.get("read_at"));
                return new Object[]{200, "{}", null};
            }
            String type = params.get("type");
            if (c.reopenExpired && ("ca".equals(type) || "ncr".equals(type))) {
                return new Object[]{410, "{\"error\":\"resolution question timer expired\"}", null};
            }
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", "m" + nextMessageId++);
            m.put("type", type);
            m.put("body", params.get("body"));
            m.put("created_at", now());
            m.put("refers", params.get("refers"));
            m.put("role", "user");
            if (params.containsKey("file")) {
                m.put("file_name", params.get("filename"));
                m.put("content_type", params.get("content_type"));
                m.put("file", params.get("file"));
                byte[] file = Base64.getDecoder().decode(params.get("file"));
                server.putAttachment("upload-" + m.get("id"), params.get("content_type"), file);
                m.put("size", String.valueOf(file.length));
                m.put("url", "http://" + server.domain() + "/attachments/upload-" + m.get("id"));
            }
            c.messages.add(m);
            if ("ca".equals(type)) {
                c.status = "RESOLUTION_ACCEPTED";
            } else if ("ncr".equals(type) || "RESOLUTION_REJECTED".equals(c.status)) {
                c.status = "WAITING_FOR_AGENT";
            }
            return new Object[]{200, json(m), null};
        }
        Matcher survey = SURVEY.matcher(path);
        if (survey.matches() && "POST".equals(method)) {
            Conversation c = open(survey.group(1));
            if (c.csatExpired) {
                return new Object[]{410, "{\"error\":\"csat timer expired\"}", null};
            }
            c.rating = Integer.valueOf(params.get("rating"));
            c.feedback = params.get("feedback");
            return new Object[]{200, "{}", null};
        }
        if ("/sync-token/".equals(path) && "POST".equals(method)) {
            // The kept sync token is exchanged for a new auth token; the conversations held come with it.
            StringBuilder data = new StringBuilder("[");
            for (Conversation c : new LinkedHashSet<>(conversations.values())) {
                data.append(data.length() == 1 ? "" : ",").append(conversationJson(c.id));
            }
            return new Object[]{200, "{\"token\":" + quote(UUID.randomUUID().toString()) + ",\"data\":" + data.append("]") + "}", null};
        }
        if ("/faqs_suggestion_read/".equals(path)) {
            suggestionReads.add(params);
            return new Object[]{200, "{}", null};
        }
        return null;
    }
}
