package decoding;

import static org.junit.Assert.assertEquals;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class CharsetDetectorTest {

  @Test
  public void tellsUtf8FromShiftJis() {
    String text = "日本語のテキスト";

    assertEquals(StandardCharsets.UTF_8, CharsetDetector.detectCharset(text.getBytes(StandardCharsets.UTF_8), null));
    // The same text in Shift_JIS must be told apart from the UTF-8 bytes above.
    assertEquals(CharsetDetector.sjisCharset, CharsetDetector.detectCharset(text.getBytes(Charset.forName("Shift_JIS")), null));
    // In ISO-8859-1, "é" is a single byte that is not valid UTF-8, so the check falls back to
    // ISO-8859-1.
    assertEquals(StandardCharsets.ISO_8859_1, CharsetDetector.detectCharset("café".getBytes(StandardCharsets.ISO_8859_1), null));
  }

  @Test
  public void hintAndByteOrderMarkComeFirst() {
    byte[] utf8 = "é".getBytes(StandardCharsets.UTF_8);

    // The hint wins, even though the bytes are valid UTF-8.
    assertEquals(StandardCharsets.UTF_16LE, CharsetDetector.detectCharset(utf8,
        Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-16LE")));
    // FE FF is the UTF-16 big-endian byte order mark; it is honoured ahead of any content check.
    assertEquals(StandardCharsets.UTF_16, CharsetDetector.detectCharset(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 65}, null));
  }
}
