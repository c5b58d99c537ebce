/*
 * Guesses the character set of a byte array. A CHARACTER_SET hint wins first, then a UTF-16 byte
 * order mark. Otherwise a single pass tracks in parallel whether the bytes can still be UTF-8,
 * ISO-8859-1 or Shift_JIS, counting features of each, and stops once all three are ruled out. The
 * final choice prefers UTF-8 with a BOM or multibyte sequences. Next comes Shift_JIS when the
 * default charset is SJIS or EUC_JP or long katakana or double-byte runs appear, then ISO-8859-1,
 * then the platform default.
 */
package decoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.DecodeHintType;

public final class CharsetDetector {
  public static final Charset defaultCharset = Charset.defaultCharset();
  public static final Charset sjisCharset = Charset.forName("SJIS");
  public static final Charset gb2312Charset = Charset.forName("GB2312");
  public static final Charset eucJpCharset = Charset.forName("EUC_JP");
  public static final boolean isAsianDefault = sjisCharset.equals(defaultCharset) || eucJpCharset.equals(defaultCharset);
  
  public static Charset detectCharset(byte[] bytes, Map<DecodeHintType, ?> hints) {
    // The hint's toString is used as the charset name, so an unknown name makes Charset.forName
    // throw.
    if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET))
      return Charset.forName(hints.get(DecodeHintType.CHARACTER_SET).toString()); 
    // Signed -2, -1 is 0xFE 0xFF, and the reverse is 0xFF 0xFE, the two UTF-16 byte order marks.
    // Arrays of two bytes or fewer skip this check.
    if (bytes.length > 2 && ((bytes[0] == -2 && bytes[1] == -1) || (bytes[0] == -1 && bytes[1] == -2)))
      return StandardCharsets.UTF_16; 
    int length = bytes.length;
    int utf8Bom = 0;
    // -17, -69, -65 are 0xEF 0xBB 0xBF, the UTF-8 byte order mark. It only adds evidence; the
    // bytes are still validated below.
    if (bytes.length > 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65)
      utf8Bom = 1; 
    int canBeIso = 1;
    int canBeSjis = 1;
    int canBeUtf8 = 1;
    int utf8BytesLeft = 0;
    int sjisBytesLeft = 0;
    int utf8TwoByteChars = 0;
    int utf8ThreeByteChars = 0;
    int utf8FourByteChars = 0;
    int isoHighChars = 0;
    int sjisKatakanaChars = 0;
    int sjisCurKatakanaRun = 0;
    int sjisMaxKatakanaRun = 0;
    int sjisCurDoubleByteRun = 0;
    int sjisMaxDoubleByteRun = 0;
    for (int index = 0; index < length && (canBeIso != 0 || canBeSjis != 0 || canBeUtf8 != 0); index++) {
      int value = bytes[index] & 0xFF;
      // UTF-8: lead bytes announce how many continuation bytes follow
      if (canBeUtf8 != 0)
        if (utf8BytesLeft > 0) {
          if ((value & 0x80) != 0) {
            utf8BytesLeft--;
          } else {
            canBeUtf8 = 0;
          } 
        } else if ((value & 0x80) != 0) {
          if ((value & 0x40) != 0) {
            utf8BytesLeft++;
            if ((value & 0x20) == 0) {
              utf8TwoByteChars++;
            } else {
              utf8BytesLeft++;
              if ((value & 0x10) == 0) {
                utf8ThreeByteChars++;
              } else {
                utf8BytesLeft++;
                if ((value & 0x8) == 0) {
                  utf8FourByteChars++;
                } else {
                  canBeUtf8 = 0;
                } 
              } 
            } 
          } else {
            canBeUtf8 = 0;
          } 
        }  
      // Bytes 128 to 159 are C1 control codes and rule out ISO-8859-1. Bytes 160 to 191 and the
      // signs at 215 and 247 count as high characters.
      if (canBeIso != 0)
        if (value > 127 && value < 160) {
          canBeIso = 0;
        } else if (value > 159 && (value < 192 || value == 215 || value == 247)) {
          isoHighChars++;
        }  
      // Trail bytes must be 64 to 252 and not 127. Lead bytes 128, 160 or above 239 rule Shift_JIS
      // out, 161 to 223 are single-byte katakana, and other bytes above 127 start a two-byte
      // character.
      if (canBeSjis != 0) {
        if (sjisBytesLeft > 0) {
          if (value < 64 || value == 127 || value > 252) {
            canBeSjis = 0;
          } else {
            sjisBytesLeft--;
          } 
        } else if (value == 128 || value == 160 || value > 239) {
          canBeSjis = 0;
        } else if (value > 160 && value < 224) {
          // half-width katakana
          sjisKatakanaChars++;
          sjisCurKatakanaRun++;
          if (sjisCurKatakanaRun > sjisMaxKatakanaRun)
            sjisMaxKatakanaRun = sjisCurKatakanaRun; 
          sjisCurDoubleByteRun = 0;
        } else {
          if (value > 127) {
            sjisBytesLeft++;
            sjisCurDoubleByteRun++;
            if (sjisCurDoubleByteRun > sjisMaxDoubleByteRun)
              sjisMaxDoubleByteRun = sjisCurDoubleByteRun; 
          } else {
            sjisCurDoubleByteRun = 0;
          } 
          sjisCurKatakanaRun = 0;
        } 
      } 
    } 
    // A multibyte sequence cut off at the end of the input rules out that encoding.
    if (canBeUtf8 != 0 && utf8BytesLeft > 0)
      canBeUtf8 = 0; 
    if (canBeSjis != 0 && sjisBytesLeft > 0)
      canBeSjis = 0; 
    if (canBeUtf8 != 0 && (utf8Bom != 0 || utf8TwoByteChars + utf8ThreeByteChars + utf8FourByteChars > 0))
      return StandardCharsets.UTF_8; 
    if (canBeSjis != 0 && (isAsianDefault || 
      sjisMaxKatakanaRun >= 3 || sjisMaxDoubleByteRun >= 3))
      return sjisCharset; 
    // When both remain, exactly two katakana in one run choose Shift_JIS. Otherwise high
    // characters making up at least a tenth of the length do; e.g. 3 in 30 bytes gives 30 >= 30,
    // so Shift_JIS.
    if (canBeIso != 0 && canBeSjis != 0)
      return (sjisMaxKatakanaRun == 2 && sjisKatakanaChars == 2) ? sjisCharset : ((isoHighChars * 10 >= length) ? sjisCharset : StandardCharsets.ISO_8859_1); 
    if (canBeIso != 0)
      return StandardCharsets.ISO_8859_1; 
    if (canBeSjis != 0)
      return sjisCharset; 
    // Reached when neither ISO-8859-1 nor Shift_JIS fits; UTF-8 without multibyte evidence still
    // wins over the platform default.
    return (canBeUtf8 != 0) ? StandardCharsets.UTF_8 : defaultCharset;
  }
}
