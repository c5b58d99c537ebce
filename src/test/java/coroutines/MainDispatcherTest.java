package coroutines;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.android.HandlerDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDispatcherTest {

  @Test
  public void mainDispatcherRunsTheBlockOnTheMainLooper() {
    // The dispatcher is expected to post to the main looper.
    HandlerDispatcher main = HandlerDispatcherKt.Main;
    assertNotNull(main);
    boolean[] ranOnMain = {false};

    // dispatch only posts the block, so it must not run before the looper is idled.
    main.dispatch(EmptyCoroutineContext.INSTANCE, () -> ranOnMain[0] = Looper.myLooper() == Looper.getMainLooper());
    // Robolectric's paused main looper holds posted work until it is idled.
    assertFalse(ranOnMain[0]);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(ranOnMain[0]);
  }
}
