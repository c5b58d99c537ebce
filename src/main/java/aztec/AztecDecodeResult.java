package aztec;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * <p>Encapsulates the result of detecting an Aztec code in an image.</p>
 */
public final class AztecDecodeResult extends DetectorResult {
  /**
   * Stored as given; no range check is made on the codeword or layer counts.
   */
  public final boolean compact;
  public final int codewordCount;
  public final int layerCount;

  public AztecDecodeResult(BitMatrix bits,
                           ResultPoint[] points,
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
