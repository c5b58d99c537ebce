/*
 * Packs a list of pattern nodes into a ZXing BitArray, writing each data character's value as a
 * 12-bit field, most significant bit first.
 */
package app.pattern;

import com.google.zxing.common.BitArray;

import java.util.List;

public final class PatternEncoder {

        /**
         * Writes the first node's end, then each later node's start and end, skipping any null
         * end; the first node's start is never written. The list must be non-empty, and its first
         * node must have an end. Size example: three nodes whose last is endless give (3*2-1-1)*12
         * = 48 bits.
         */
        public static BitArray toBitSet(List<PatternNode> nodes) {
        int nbits = 0;

        nbits += nodes.size() * 2 - 1;
        if (nodes.get(nodes.size() - 1).getEnd() == null)
            nbits --;
        nbits *= 12;

        BitArray bs = new BitArray(nbits);
        int pos = 0;

        // every value takes 12 bits, most significant bit first
        int previous_marker = nodes.get(0).getEnd().getValue();
        // Bits 11 down to 0 of the value go to consecutive positions, so any bits above bit 11 are
        // dropped.
        for (int i = 11; i >= 0; --i) {
            if ((previous_marker & (1 << i)) != 0)
                bs.set(pos);
            pos ++;
        }

        for (int i = 1; i < nodes.size(); ++i) {
            PatternNode node = nodes.get(i);

            int marker = node.getStart().getValue();
            for (int j = 11; j >= 0; --j) {
                if ((marker & (1 << j)) != 0)
                    bs.set(pos);
                pos ++;
            }

            if (node.getEnd() != null) {
                marker = node.getEnd().getValue();
                for (int j = 11; j >= 0; --j) {
                    if ((marker & (1 << j)) != 0)
                        bs.set(pos);
                    pos ++;
                }
            }
        }

        return bs;
    }

}
