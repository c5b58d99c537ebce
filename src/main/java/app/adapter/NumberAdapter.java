/*
 * Declares a single hook that reads one numeric value from a Gson JsonReader.
 */
package app.adapter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface NumberAdapter {
    Number readNumber(JsonReader jsonReader) throws IOException;
}
