/*
 * Locates and decodes an Aztec symbol in a binarized image, then wraps the decoded text, raw bytes
 * and corner points in a ZXing Result. The two-argument decode builds one Detector over the
 * image's black matrix and tries detect(false), then detect(true). Whichever detection succeeds
 * goes to a new Decoder; the points go to an optional callback hint, and byte segments,
 * error-correction level and symbology identifier are attached as metadata. The reader keeps no
 * state between calls.
 */
package aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image)
      throws NotFoundException, FormatException {
    // Passes null hints, so no result-point callback is invoked.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws NotFoundException, FormatException {

    // The first attempt sets at most one of these two; they are kept so that the first attempt's
    // failure, not the retry's, is what gets rethrown.
    NotFoundException exception = null;
    FormatException otherException = null;
    // The same detector serves both attempts; getBlackMatrix can itself throw NotFoundException,
    // which escapes before any retry.
    Detector detector = new Detector(image.getBlackMatrix());
    ResultPoint[] points = null;
    DecoderResult decoderResult = null;
    try {
      // Points are stored before decoding, so a FormatException from the decoder leaves them set
      // until the retry overwrites them.
      AztecDetectorResult details = detector.detect(false);
      points = details.getPoints();
      decoderResult = new Decoder().decode(details);
    } catch (NotFoundException e) {
      exception = e;
    } catch (FormatException e) {
      otherException = e;
    }
    // Retry with the second detection mode; report the first failure if both fail.
    if (decoderResult == null) {
      try {
        AztecDetectorResult details = detector.detect(true);
        points = details.getPoints();
        decoderResult = new Decoder().decode(details);
      } catch (NotFoundException | FormatException e) {
        // From the first attempt, a NotFoundException is preferred over a FormatException.
        if (exception != null) {
          throw exception;
        }
        if (otherException != null) {
          throw otherException;
        }
        throw e;
      }
    }

    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // Any path that reaches here has completed a detect call, so points is non-null.
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    // The timestamp is wall-clock milliseconds at the moment the result is built.
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
        decoderResult.getNumBits(), points, BarcodeFormat.AZTEC, System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // The identifier is "]z" followed by the value of decoderResult.getSymbologyModifier().
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());

    return result;
  }

  /**
   * Nothing to clear, since decode keeps all its working state in locals.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
