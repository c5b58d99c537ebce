package app.platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import articles.Article;
import customfields.CustomField;
import events.AnalyticsEvent;
import userdata.Field;
import userdata.Tag;

/**
 * Builds the SDK's JSON payloads.
 */
public class PayloadBuilderImpl implements PayloadBuilder {

    /** The events as a JSON array of {id, t, ts, d}. */
    @Override
    public String serializeEvents(List<AnalyticsEvent> events) {
        JSONArray array = new JSONArray();
        try {
            for (AnalyticsEvent e : events) {
                JSONObject o = new JSONObject();
                o.put("id", e.id);
                o.put("t", e.type.key);
                o.put("ts", e.time);
                // "d" is left out when there are no params.
                if (e.params != null) {
                    o.put("d", new JSONObject(e.params));
                }
                array.put(o);
            }
        } catch (JSONException ex) {
            // org.json refuses values such as non-finite numbers; that error is rethrown
            // unchecked.
            throw new IllegalArgumentException(ex);
        }
        return array.toString();
    }

    @Override
    public <T> Object buildList(List<T> values) {
        return new JSONArray(values);
    }

    /** Parses JSON text into a JSON value. */
    @Override
    public Object buildString(String s) {
        try {
            // Returns only the first value, so "42" gives a number and "[1]" an array. Text that
            // is not JSON comes back as the string itself.
            return new JSONTokener(s).nextValue();
        } catch (JSONException e) {
            return s;
        }
    }

    /** A JSON object holding the single pair "key<separator>value". */
    @Override
    public Object buildPair(String kv, String separator) {
        JSONObject o = new JSONObject();
        int i = kv.indexOf(separator);
        try {
            // Splits at the first separator only. Example: "a=b=c" with "=" gives {"a":"b=c"}, and
            // "abc" gives {"abc":""}.
            o.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + separator.length()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The values as a JSON array. */
    @Override
    public String toJsonArray(Collection values) {
        return new JSONArray(values).toString();
    }

    /** The JSON object text without the given key; null or non-object text is returned as is. */
    @Override
    public String removeJsonKey(String json, String key) {
        if (json == null) {
            return null;
        }
        try {
            // Text that is not a JSON object throws here and is returned unchanged.
            JSONObject o = new JSONObject(json);
            o.remove(key);
            return o.toString();
        } catch (JSONException e) {
            return json;
        }
    }

    @Override
    public Object buildMap(Map<String, Object> data) {
        return new JSONObject(data);
    }

    @Override
    public String serializeMap(Map<String, Object> data) {
        return new JSONObject(data).toString();
    }

    @Override
    public Object buildTags(List<Tag> tags) {
        return strings(tags);
    }

    @Override
    public Object buildSettings(Map<String, Serializable> data) {
        return new JSONObject(data);
    }

    @Override
    public Object buildFields(List<Field> fields) {
        return strings(fields);
    }

    @Override
    public Object buildCustomFields(List<CustomField> fields) {
        return strings(fields);
    }

    @Override
    public Object buildArticles(List<Article> articles) {
        return strings(articles);
    }

    private JSONArray strings(List<?> items) {
        JSONArray array = new JSONArray();
        for (Object o : items) {
            // Each item becomes its toString() text; a null item becomes "null".
            array.put(String.valueOf(o));
        }
        return array;
    }
}
