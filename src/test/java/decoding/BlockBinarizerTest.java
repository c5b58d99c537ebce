package decoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class BlockBinarizerTest {

  /**
   * A width by height luminance plane. Columns before lightFrom are dark (20 + y) and the rest are
   * light (150 + y). At y = 40, for example, that gives 60 and 190.
   */
  static LuminanceSource source(int width, int height, int lightFrom) {
    byte[] yuv = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // dark left part, light right part, under light that grows from top to bottom
        yuv[y * width + x] = (byte) ((x < lightFrom ? 20 : 150) + y);
      }
    }
    return new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
  }

  @Test
  public void blackMatrixFollowsLocalContrastAndIsCached() throws Exception {
    // A 48 px side takes the same block path as HybridBinarizer, as the equality below asserts.
    BlockBinarizer binarizer = new BlockBinarizer(source(48, 48, 20));

    BitMatrix matrix = binarizer.getBlackMatrix();

    // Dark columns stay black and light columns stay white at the top and at the bottom, even
    // though the light brightens both down the image.
    assertTrue(matrix.get(5, 2) && matrix.get(19, 40));
    assertFalse(matrix.get(20, 0) || matrix.get(47, 40));
    assertEquals(new HybridBinarizer(source(48, 48, 20)).getBlackMatrix(), matrix);
    // A second call returns the cached matrix itself, not a new one.
    assertSame(matrix, binarizer.getBlackMatrix());
  }

  @Test
  public void smallImageUsesTheGlobalHistogram() throws Exception {
    // At 32 px the result equals the global histogram's, as the assert below checks.
    BitMatrix matrix = new BlockBinarizer(source(32, 32, 16)).getBlackMatrix();

    assertTrue(matrix.get(3, 3));
    assertFalse(matrix.get(28, 3));
    assertEquals(new GlobalHistogramBinarizer(source(32, 32, 16)).getBlackMatrix(), matrix);
  }
}
