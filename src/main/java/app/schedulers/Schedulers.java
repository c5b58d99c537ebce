package app.schedulers;

import java.util.concurrent.Callable;

import qk.j_2;

public final class Schedulers {
    public static final ak.k_2 mainScheduler = wk.a_2.h(new MainCallable());
    public static final ak.k_2 ioScheduler = wk.a_2.e(new IoCallable());
    public static final ak.k_2 computationScheduler = wk.a_2.f(new ComputationCallable());
    /**
     * Built directly, unlike the others, with no Callable or holder class.
     */
    public static final ak.k_2 singleScheduler = qk.k_2.d();
    public static final ak.k_2 newThreadScheduler = wk.a_2.g(new NewThreadCallable());

    /**
     * Goes through wk.a_2.p on every call instead of returning ioScheduler directly.
     */
    public static ak.k_2 getIoScheduler() {
        return wk.a_2.p(ioScheduler);
    }

    public static ak.k_2 getComputationScheduler() {
        return wk.a_2.r(computationScheduler);
    }

    /**
     * The scheduler is read from a holder class, so it is constructed when call() first runs, not
     * when Schedulers loads.
     */
    public static final class MainCallable implements Callable<ak.k_2> {
        @Override
        public ak.k_2 call() throws Exception {
            return MainHolder.scheduler;
        }
    }

    public static final class NewThreadCallable implements Callable<ak.k_2> {
        @Override
        public ak.k_2 call() throws Exception {
            return NewThreadHolder.scheduler;
        }
    }

    public static final class ComputationCallable implements Callable<ak.k_2> {
        @Override
        public ak.k_2 call() throws Exception {
            return ComputationHolder.scheduler;
        }
    }

    public static final class IoCallable implements Callable<ak.k_2> {
        @Override
        public ak.k_2 call() throws Exception {
            return IoHolder.scheduler;
        }
    }

    /**
     * The JVM initializes each holder class, and so its scheduler, only on first access to its
     * field.
     */
    public static final class NewThreadHolder {
        public static final ak.k_2 scheduler = new qk.d_2();
    }

    public static final class ComputationHolder {
        public static final ak.k_2 scheduler = new qk.c_2();
    }

    public static final class IoHolder {
        public static final ak.k_2 scheduler = new qk.b_2();
    }

    public static final class MainHolder {
        public static final ak.k_2 scheduler = new j_2();
    }
}
