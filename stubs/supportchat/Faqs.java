// Stands in for the support-chat server's FAQ endpoints: FAQ sections and single FAQs.
package supportchat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FAQs the support server holds, grouped in sections: GET /faq_sections/{id}/ gives a section
 * with its questions, GET /faqs/{publish id}/ one question with its answer.
 */
public class Faqs {
    private static final Pattern SECTION = Pattern.compile("/faq_sections/([^/]+)/");
    private static final Pattern FAQ = Pattern.compile("/faqs/([^/]+)/");
    private final Map<String, String> sectionTitles = new LinkedHashMap<>();
    private final Map<String, List<String[]>> sectionFaqs = new LinkedHashMap<>();
    private final Map<String, String[]> faqs = new LinkedHashMap<>();

    /** Adds a question {publish id, title, body} to the section (made when missing). */
    public synchronized void add(String sectionId, String sectionTitle, String publishId, String title, String body) {
        sectionTitles.put(sectionId, sectionTitle);
        if (!sectionFaqs.containsKey(sectionId)) {
            sectionFaqs.put(sectionId, new ArrayList<String[]>());
        }
        String[] faq = {publishId, title, body};
        sectionFaqs.get(sectionId).add(faq);
        faqs.put(publishId, faq);
    }

    private static String json(String[] faq) {
        return "{\"publish_id\":" + Conversations.quote(faq[0]) + ",\"title\":" + Conversations.quote(faq[1])
                + ",\"body\":" + Conversations.quote(faq[2]) + "}";
    }

    /** {status, body, null}, or null when the path is not an FAQ endpoint. */
    public synchronized Object[] api(String method, String path) {
        Matcher section = SECTION.matcher(path);
        if (section.matches() && "GET".equals(method)) {
            List<String[]> list = sectionFaqs.get(section.group(1));
            if (list == null) {
                return new Object[]{404, "{\"error\":\"no such section\"}", null};
            }
            StringBuilder b = new StringBuilder("{\"id\":" + Conversations.quote(section.group(1)) + ",\"title\":"
                    + Conversations.quote(sectionTitles.get(section.group(1))) + ",\"faqs\":[");
            for (int i = 0; i < list.size(); i++) {
                b.append(i == 0 ? "" : ",").append(json(list.get(i)));
            }
            return new Object[]{200, b.append("]}").toString(), null};
        }
        Matcher faq = FAQ.matcher(path);
        if (faq.matches() && "GET".equals(method)) {
            String[] found = faqs.get(faq.group(1));
            return found == null ? new Object[]{404, "{\"error\":\"no such faq\"}", null} : new Object[]{200, json(found), null};
        }
        return null;
    }
}
