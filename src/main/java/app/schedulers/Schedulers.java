/*
 * Holds the app's shared RxJava schedulers. The single, IO, computation and new-thread schedulers
 * are registered through RxJavaPlugins, so an installed init handler can replace them. Each is
 * produced by a Callable that reads a static field of its own holder class, and that holder, with
 * its scheduler, is initialized only on the first read. Trampoline bypasses the plugins. The two
 * getters apply the per-call hooks again on every call.
 */
package app.schedulers;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

public final class Schedulers {
    /**
     * initSingleScheduler calls the Callable unless an init handler is installed, in which case
     * the handler supplies the scheduler; a null result throws NullPointerException.
     */
    public static final Scheduler singleScheduler = RxJavaPlugins.initSingleScheduler(new SingleCallable());
    public static final Scheduler ioScheduler = RxJavaPlugins.initIoScheduler(new IoCallable());
    public static final Scheduler computationScheduler = RxJavaPlugins.initComputationScheduler(new ComputationCallable());
    /**
     * Trampoline is a shared singleton taken directly, with no init hook.
     */
    public static final Scheduler trampolineScheduler = TrampolineScheduler.instance();
    public static final Scheduler newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(new NewThreadCallable());

    /**
     * Goes through RxJavaPlugins.onIoScheduler on every call instead of returning ioScheduler directly.
     */
    public static Scheduler getIoScheduler() {
        return RxJavaPlugins.onIoScheduler(ioScheduler);
    }

    /**
     * Like getIoScheduler, this applies any computation hook on each call, so reading
     * computationScheduler directly skips that hook.
     */
    public static Scheduler getComputationScheduler() {
        return RxJavaPlugins.onComputationScheduler(computationScheduler);
    }

    public static final class SingleCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return SingleHolder.scheduler;
        }
    }

    public static final class NewThreadCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return NewThreadHolder.scheduler;
        }
    }

    public static final class ComputationCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return ComputationHolder.scheduler;
        }
    }

    public static final class IoCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return IoHolder.scheduler;
        }
    }

    /**
     * The JVM initializes each holder class, and so builds its scheduler, once and thread-safely,
     * on the first access to its field.
     */
    public static final class NewThreadHolder {
        public static final Scheduler scheduler = new NewThreadScheduler();
    }

    public static final class ComputationHolder {
        public static final Scheduler scheduler = new ComputationScheduler();
    }

    public static final class IoHolder {
        public static final Scheduler scheduler = new IoScheduler();
    }

    public static final class SingleHolder {
        public static final Scheduler scheduler = new SingleScheduler();
    }
}
