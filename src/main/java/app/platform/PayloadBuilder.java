/*
 * Declares how SDK model objects (analytics events, tags, user fields, custom fields, articles,
 * settings maps) are turned into request payloads. Methods returning String give serialized text,
 * while those returning Object give built values whose concrete type each implementation chooses.
 */
package app.platform;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import articles.Article;
import customfields.CustomField;
import events.AnalyticsEvent;
import userdata.Field;
import userdata.Tag;

public interface PayloadBuilder {
    String serializeEvents(List<AnalyticsEvent> events);
    <T> Object buildList(List<T> values);
    Object buildString(String s);
    Object buildPair(String kv, String separator);
    String toJsonArray(Collection values);
    String removeJsonKey(String json, String key);
    Object buildMap(Map<String, Object> data);
    String serializeMap(Map<String, Object> data);
    Object buildTags(List<Tag> tags);
    Object buildSettings(Map<String, Serializable> data);
    Object buildFields(List<Field> fields);
    Object buildCustomFields(List<CustomField> fields);
    Object buildArticles(List<Article> articles);
}
