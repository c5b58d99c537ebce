package app.trie;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.IndexFactory;

@RunWith(RobolectricTestRunner.class)
public class TrieIndexerTest {

  /**
   * Every word of FAQ n is inserted under id n, so the ids that search returns are positions in
   * the argument list.
   */
  private static void index(String... faqs) {
    TrieIndexer indexer = new TrieIndexer(faqs.length);
    for (int id = 0; id < faqs.length; id++) {
      for (String word : faqs[id].split(" ")) {
        indexer.insert(word, 1, id);
      }
    }
    // The assertions query IndexFactory.search rather than the indexer, so the entries have to be
    // written out first.
    indexer.writeAll();
  }

  @Test
  public void searchReturnsTheMatchingQuestionFirstWhateverTheCase() {
    index("How do I reset my WiFi", "How do I change my password", "Why is my WiFi monitor offline");

    // "reset wifi" hits FAQ 0 on both words and FAQ 2 only on "WiFi", so 0 must come first. "wifi"
    // also has to match "WiFi".
    assertEquals(Arrays.asList(0, 2), IndexFactory.search("reset wifi"));
    assertEquals(Collections.singletonList(1), IndexFactory.search("PASSWORD"));
    // "offl" is only a prefix of "offline", so prefix matching is required.
    assertEquals(Collections.singletonList(2), IndexFactory.search("offl"));
  }

  @Test
  public void entriesPastTheFirstBatchReachTheIndex() {
    // 1500 entries, so ids beyond the first batch must still be found (checked with 1499).
    String[] faqs = new String[1500];
    for (int i = 0; i < faqs.length; i++) {
      faqs[i] = "w" + i;
    }
    index(faqs);

    assertEquals(Collections.singletonList(7), IndexFactory.search("w7"));
    assertEquals(Collections.singletonList(1499), IndexFactory.search("w1499"));
  }
}
