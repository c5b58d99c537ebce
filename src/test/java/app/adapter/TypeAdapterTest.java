package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class TypeAdapterTest {

  /**
   * On its own this adapter cannot handle null: write unboxes the value, and read expects a number
   * token.
   */
  static final TypeAdapter<Integer> INTS = new TypeAdapter<Integer>() {
    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
      out.value(value.intValue());
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
      return in.nextInt();
    }
  };

  @Test
  public void nullSafeHandlesNullBothWays() throws IOException {
    // nullSafe writes JSON null and reads it back as Java null. It passes every other value to
    // INTS.
    TypeAdapter<Integer> adapter = INTS.nullSafe();
    StringWriter text = new StringWriter();
    JsonWriter writer = new JsonWriter(text);
    writer.beginArray();
    adapter.write(writer, null);
    adapter.write(writer, 5);
    writer.endArray();

    assertEquals("[null,5]", text.toString());
    assertNull(adapter.read(new JsonReader(new StringReader("null"))));
    assertEquals(Integer.valueOf(7), adapter.read(new JsonReader(new StringReader("7"))));
  }

  @Test
  public void toJsonTreeBuildsTheElement() {
    // toJsonTree runs write into a tree, so 42 becomes a JsonPrimitive holding 42.
    assertEquals(new JsonPrimitive(42), INTS.toJsonTree(42));
  }
}
