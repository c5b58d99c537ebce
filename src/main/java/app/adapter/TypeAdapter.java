/*
 * Defines an abstract two-way converter between a value of type T and Gson's streaming JSON reader
 * and writer. Subclasses supply write and read. nullSafe wraps this adapter so that JSON null and
 * Java null map to each other in both directions. toJsonTree runs the same write against an
 * in-memory tree writer to produce a JsonElement.
 */
package app.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
    public abstract void write(JsonWriter jsonWriter, T t) throws IOException;

    public abstract T read(JsonReader jsonReader) throws IOException;

    /**
     * Returns a new wrapper on every call. The wrapped adapter never receives a null value on
     * write, and never sees a NULL token on read.
     */
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    TypeAdapter.this.write(out, value);
                }
            }

            public T read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token has to be consumed before returning, or the reader would stay
                    // positioned on it.
                    reader.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }
        };
    }

    /**
     * Builds an in-memory tree instead of text; an IOException is rethrown unchecked as
     * JsonIOException.
     */
    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            // get returns the single element that the preceding write built.
            return jsonWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
