package util;

/**
 * Scoring of the FAQ search index. l is the weight of the field a word comes from (a title word
 * weighs more than a body word).
 */
public class Maths {

    /** The factor a word's score gets for the weight of its field. */
    public static double weight(int l) {
        // The factor equals the weight, e.g. 3 gives 3.0.
        return l;
    }

    /** Points for one occurrence of a word of the given length: longer matches count more. */
    public static int score(int length, int l) {
        // Points equal the word length, e.g. 5 for a five-letter word.
        return length;
    }
}
