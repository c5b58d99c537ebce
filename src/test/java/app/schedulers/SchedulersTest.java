package app.schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Test;

public class SchedulersTest {

  @After
  public void resetHooks() {
    // Plugin hooks are global; resetting keeps the io handler set below from leaking into other
    // tests.
    RxJavaPlugins.reset();
  }

  static String threadOf(Scheduler scheduler) {
    // blockingGet waits for the callable and returns the name of the thread it ran on.
    return Single.fromCallable(() -> Thread.currentThread().getName()).subscribeOn(scheduler).blockingGet();
  }

  @Test
  public void schedulersRunWorkOnTheirOwnThreads() {
    assertTrue(threadOf(Schedulers.getIoScheduler()).startsWith("RxCachedThreadScheduler"));
    assertTrue(threadOf(Schedulers.getComputationScheduler()).startsWith("RxComputationThreadPool"));
    assertTrue(threadOf(Schedulers.singleScheduler).startsWith("RxSingleScheduler"));
    assertTrue(threadOf(Schedulers.newThreadScheduler).startsWith("RxNewThreadScheduler"));
    // The trampoline runs work on the subscribing thread, here the test's own.
    assertEquals(Thread.currentThread().getName(), threadOf(Schedulers.trampolineScheduler));
  }

  @Test
  public void ioLookupGoesThroughThePluginHookEachTime() {
    // The handler is applied at lookup, so getIoScheduler returns the hook's scheduler rather than
    // a cached one.
    RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampolineScheduler);

    assertSame(Schedulers.trampolineScheduler, Schedulers.getIoScheduler());
  }
}
