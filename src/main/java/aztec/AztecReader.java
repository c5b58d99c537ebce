package aztec;

import java.util.List;
import java.util.Map;

import mb.DecodeHintType;
import mb.c_2;
import mb.f_2;
import mb.j_2;
import mb.l_2;
import mb.n_2;
import mb.o_2;
import mb.p_2;
import mb.q_2;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements l_2 {

  @Override
  public n_2 a(c_2 image)
      throws j_2, f_2 {
    return b(image, null);
  }

  @Override
  public n_2 b(c_2 image, Map<DecodeHintType,?> hints)
      throws j_2, f_2 {

    // Both exception kinds from the first attempt are kept, because the second attempt's exception
    // is thrown only if the first attempt threw none.
    j_2 exception = null;
    f_2 otherException = null;
    // One detector serves both attempts; a new one is built on every call, so no state carries
    // over.
    pb.a_2 detector = new pb.a_2(image.a());
    p_2[] points = null;
    sb.e_2 decoderResult = null;
    try {
      AztecDecodeResult details = detector.a(false);
      points = details.b();
      decoderResult = new ob.a_2().c(details);
    } catch (j_2 e) {
      exception = e;
    } catch (f_2 e) {
      otherException = e;
    }
    // Retry with the second detection mode; report the first failure if both fail.
    if (decoderResult == null) {
      try {
        AztecDecodeResult details = detector.a(true);
        points = details.b();
        decoderResult = new ob.a_2().c(details);
      } catch (j_2 | f_2 e) {
        // From the first attempt, a j_2 is preferred over an f_2.
        if (exception != null) {
          throw exception;
        }
        if (otherException != null) {
          throw otherException;
        }
        throw e;
      }
    }

    // Only the result point callback is read from hints; any other hint has no effect.
    if (hints != null) {
      q_2 rpcb = (q_2) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // The points come from whichever attempt produced the decoder result.
        for (p_2 point : points) {
          rpcb.a(point);
        }
      }
    }

    n_2 result = new n_2(decoderResult.i(), decoderResult.e(),
        decoderResult.c(), points, mb.a_2.AZTEC, System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(o_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // The identifier is "]z" followed by the value of decoderResult.h().
    result.h(o_2.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.h());

    return result;
  }

  /**
   * Nothing is kept between calls, so there is nothing to reset.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
