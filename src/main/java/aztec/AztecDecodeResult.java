package aztec;

import mb.p_2;
import decoding.g_2;

/**
 * <p>Encapsulates the result of detecting an Aztec code in an image.</p>
 */
public final class AztecDecodeResult extends g_2 {
  /**
   * Stored as given; no range check is made on the codeword or layer counts.
   */
  public final boolean compact;
  public final int codewordCount;
  public final int layerCount;

  public AztecDecodeResult(sb.b_2 bits,
                           p_2[] points,
                           boolean compact,
                           int codeWords,
                           int layers) {
    super(bits, points);
    this.compact = compact;
    this.codewordCount = codeWords;
    this.layerCount = layers;
  }

  public int getLayerCount() {
    return layerCount;
  }

  public int getCodewordCount() {
    return codewordCount;
  }

  public boolean isCompact() {
    return compact;
  }

}
