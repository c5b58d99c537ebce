package app.adapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Returns an adapter for the given type, resolved with the supplied Gson.
 */
public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken);
}
