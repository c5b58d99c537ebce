package core;

/**
 * A unit of SDK work; run() executes it.
 */
public abstract class Task implements Runnable {
    public abstract void execute();

    @Override
    public void run() {
        // Runs on the caller's thread; a thrown exception reaches the caller.
        execute();
    }
}
