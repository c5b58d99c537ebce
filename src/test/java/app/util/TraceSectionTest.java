package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceSectionTest {

  @Test
  public void sectionsAreCroppedToTheTraceLimit() {
    // Builds a 200-character string of 'x': the array starts as '\0' and every one is replaced.
    String longMessage = new String(new char[200]).replace('\0', 'x');

    TraceSection.begin(longMessage);
    // Longer names are cut to 124 characters plus "...", 127 in all, the longest name Trace
    // accepts.
    assertEquals(longMessage.substring(0, 124) + "...", ShadowTrace.getCurrentSections().peekFirst());
    TraceSection.end();
    assertTrue(ShadowTrace.getCurrentSections().isEmpty());

    // Async sections are opened and closed by name plus cookie, here 7.
    TraceSection.beginAsyncSection("upload", 7);
    assertEquals("upload", ShadowTrace.getCurrentAsyncSections().iterator().next().getSectionName());
    TraceSection.endAsyncSection("upload", 7);
    assertTrue(ShadowTrace.getCurrentAsyncSections().isEmpty());
  }
}
