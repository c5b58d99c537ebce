/*
 * Turns a luminance image into a black-and-white BitMatrix using local thresholds over 8x8 pixel
 * blocks. getBlackMatrix computes one black point per block with calculateBlackPoints.
 * binarizeBlocks then thresholds each block at the mean of the 5x5 black points around it, writing
 * pixels through setBlockPixels. Images under 40 pixels on either side use the parent's global
 * histogram method instead. The result is kept in cachedMatrix, so later calls return the same
 * matrix without recomputing.
 */
package decoding;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class BlockBinarizer extends GlobalHistogramBinarizer {

    public BitMatrix cachedMatrix;

    public BlockBinarizer(LuminanceSource luminanceSource) {
      super(luminanceSource);
    }

    /**
     * Edge blocks are moved back to end at the image border and overlap their neighbours; e.g.
     * width 50 gives maxXOffset 42, so block x=6 starts at 42 instead of 48.
     */
    public static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height) {
      int maxYOffset = height - 8;
      int maxXOffset = width - 8;
      int[][] blackPoints = new int[subHeight][subWidth];
      for (int y = 0; y < subHeight; y++) {
        int yOffset = y << 3;
        if (yOffset > maxYOffset)
          yOffset = maxYOffset; 
        for (int x = 0; x < subWidth; x++) {
          int xOffset = x << 3;
          if (xOffset > maxXOffset)
            xOffset = maxXOffset; 
          int offset = yOffset * width + xOffset;
          int min = 255;
          int row = 0;
          int sum = 0;
          int max = 0;
          while (row < 8) {
            for (int column = 0; column < 8; column++) {
              int pixel = luminances[offset + column] & 0xFF;
              sum += pixel;
              if (pixel < min)
                min = pixel; 
              if (pixel > max)
                max = pixel; 
            }
            if (max - min > 24) {
              // enough contrast: only the sum of the remaining rows is still needed
              while (true) {
                row++;
                offset += width;
                if (row >= 8)
                  break; 
                for (int column = 0; column < 8; column++)
                  sum += luminances[offset + column] & 0xFF; 
              }
            }
            // After the high-contrast inner loop, row is already 8, so this step ends the outer
            // loop too. Otherwise it moves on to the next of the eight rows.
            row++;
            offset += width;
          }
          // Shifting by 6 divides by 64, the pixel count of a block; e.g. a sum of 6400 gives 100.
          int average = sum >> 6;
          if (max - min <= 24) {
            // low contrast: half the minimum, or the neighbours' average when that is above the minimum
            average = min / 2;
            if (y > 0 && x > 0) {
              // The left neighbour is weighted twice; e.g. above 40, left 60, above-left 40 gives
              // (40 + 120 + 40) / 4 = 50.
              int neighborAverage = (blackPoints[y - 1][x] + 2 * blackPoints[y][x - 1] + blackPoints[y - 1][x - 1]) / 4;
              if (min < neighborAverage)
                average = neighborAverage; 
            }
          }
          blackPoints[y][x] = average;
        } 
      } 
      return blackPoints;
    }

    public static void binarizeBlocks(byte[] luminances, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix) {
      int maxYOffset = height - 8;
      int maxXOffset = width - 8;
      for (int y = 0; y < subHeight; y++) {
        int yOffset = y << 3;
        if (yOffset > maxYOffset)
          yOffset = maxYOffset; 
        // Clamping the window centre keeps all five rows inside the grid; e.g. with subHeight 7, y
        // 0 and 1 use centre 2 and y 5 and 6 use centre 4, so rows stay within 0..6.
        int top = clampBlock(y, subHeight - 3);
        for (int x = 0; x < subWidth; x++) {
          int xOffset = x << 3;
          if (xOffset > maxXOffset)
            xOffset = maxXOffset; 
          int left = clampBlock(x, subWidth - 3);
          int sum = 0;
          // average of the surrounding 5x5 blocks
          for (int z = -2; z <= 2; z++) {
            int[] blackRow = blackPoints[top + z];
            sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
          } 
          // The threshold is the integer mean of the 25 black points.
          setBlockPixels(luminances, xOffset, yOffset, sum / 25, width, matrix);
        } 
      } 
    }

    public static int clampBlock(int value, int max) {
      return value >= 2 ? Math.min(value, max) : 2;
    }

    /**
     * Pixels at or below the threshold become set, meaning black, bits. The stride is the image
     * width and moves the offset down one row per pass.
     */
    public static void setBlockPixels(byte[] luminances, int xOffset, int yOffset, int threshold, int stride, BitMatrix matrix) {
      int offset = yOffset * stride + xOffset;
      for (int row = 0; row < 8; row++) {
        for (int column = 0; column < 8; column++) {
          if ((luminances[offset + column] & 0xFF) <= threshold) {
            matrix.set(xOffset + column, yOffset + row);
          }
        }
        offset += stride;
      }
    }

    /**
     * Each new instance wraps the given source and starts with an empty cache.
     */
    @Override
    public Binarizer createBinarizer(LuminanceSource luminanceSource) {
      return new BlockBinarizer(luminanceSource);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
      if (cachedMatrix != null)
        return cachedMatrix; 
      LuminanceSource luminanceSource = getLuminanceSource();
      int width = luminanceSource.getWidth();
      int height = luminanceSource.getHeight();
      // Forty pixels gives at least five blocks per side, which the 5x5 window in binarizeBlocks
      // needs.
      if (width >= 40 && height >= 40) {
        byte[] luminances = luminanceSource.getMatrix();
        // Rounds up to whole blocks; e.g. width 50 gives 6 full blocks plus one partial, so 7.
        int subWidth = width >> 3;
        if ((width & 0x7) != 0)
          subWidth++; 
        int subHeight = height >> 3;
        if ((height & 0x7) != 0)
          subHeight++; 
        int[][] blackPoints = calculateBlackPoints(luminances, subWidth, subHeight, width, height);
        BitMatrix bitMatrix = new BitMatrix(width, height);
        binarizeBlocks(luminances, subWidth, subHeight, width, height, blackPoints, bitMatrix);
        cachedMatrix = bitMatrix;
      } else {
        cachedMatrix = super.getBlackMatrix();
      } 
      return cachedMatrix;
    }
  }
