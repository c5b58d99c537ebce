package aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AztecReaderTest {

  /** The writer's symbol, drawn 4 px per module inside a white margin. */
  static BinaryBitmap image(BitMatrix symbol) {
    int scale = 4;
    int margin = 16;
    // For a 15-module symbol: 15 * 4 + 2 * 16 = 92 px per side.
    int size = symbol.getWidth() * scale + 2 * margin;
    int[] pixels = new int[size * size];
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        // Integer division truncates toward zero, so margin pixels 13..15 give -3/4 = 0. Only the
        // x >= margin and y >= margin checks keep them white.
        int mx = (x - margin) / scale;
        int my = (y - margin) / scale;
        boolean black = x >= margin && y >= margin && mx < symbol.getWidth() && my < symbol.getHeight()
            && symbol.get(mx, my);
        pixels[y * size + x] = black ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
  }

  @Test
  public void decodesTheWritersSymbolWithMetadataAndPoints() throws Exception {
    // Width and height 0 leave the matrix at one cell per module. image() does all the scaling.
    BitMatrix symbol = new AztecWriter().encode("Hello Aztec 123", BarcodeFormat.AZTEC, 0, 0);
    List<Object> seen = new ArrayList<>();

    Result result = new AztecReader().decode(image(symbol),
        Collections.singletonMap(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) seen::add));

    assertEquals("Hello Aztec 123", result.getText());
    assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    // Besides the text, the reader must fill in the symbology identifier and the error-correction
    // level.
    assertEquals("]z0", result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    assertTrue(result.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    // Every returned result point must also reach the callback, once each.
    assertEquals(result.getResultPoints().length, seen.size());
  }

  @Test(expected = NotFoundException.class)
  public void blankImageIsNotFound() throws Exception {
    // new BitMatrix(20) is 20x20 with every module clear, so the image is all white and no symbol
    // can be located.
    new AztecReader().decode(image(new BitMatrix(20)));
  }
}
