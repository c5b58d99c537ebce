package app.pattern;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

import java.util.Arrays;

import org.junit.Test;

public class PatternEncoderTest {

  static PatternNode node(int start, Integer end) {
    return new PatternNode(new DataCharacter(start, 0), end == null ? null : new DataCharacter(end, 0),
        new FinderPattern(0, new int[] {0, 1}, 0, 1, 0));
  }

  /**
   * Reads 12 bits starting at from, most significant bit first.
   */
  static int read(BitArray bits, int from) {
    int value = 0;
    for (int i = 0; i < 12; i++) {
      value = value << 1 | (bits.get(from + i) ? 1 : 0);
    }
    return value;
  }

  @Test
  public void firstEndThenEachStartAndEndInTwelveBits() {
    // Only the first node's end is written, then each later start and end; the first start 0xFFF
    // and the missing last end are skipped, so four values of 12 bits give 48 bits.
    BitArray bits = PatternEncoder.toBitSet(Arrays.asList(node(0xFFF, 0xABC), node(0x123, 0x456), node(0x789, null)));

    assertEquals(48, bits.getSize());
    assertEquals(0xABC, read(bits, 0));
    assertEquals(0x123, read(bits, 12));
    assertEquals(0x456, read(bits, 24));
    assertEquals(0x789, read(bits, 36));
  }
}
