package app.adapter;

import reflect.TypeToken;

/**
 * Returns an adapter for the given type, resolved with the supplied context.
 */
public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(AdapterContext adapterContext, TypeToken<T> typeToken);
}
