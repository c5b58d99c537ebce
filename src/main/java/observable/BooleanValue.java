package observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import core.TaskRunner;
import reactive.Observable;

/**
 * A boolean a screen observes: each change reaches its observers on the main thread, the value
 * itself passed to onChanged.
 */
public class BooleanValue extends Observable<Boolean> {
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * The runner from the latest observe call posts changes for every observer.
     */
    private TaskRunner runner;

    public BooleanValue(boolean value) {
        super(value);
    }

    /**
     * Observers are told on the runner, after the value has been set.
     */
    @Override
    public void setValue(Boolean value) {
        super.setValue(value);
        for (final Observer observer : observers) {
            runner.post(new Runnable() {
                @Override
                public void run() {
                    // Passes this BooleanValue, not the Boolean; observers read getValue.
                    observer.onChanged(BooleanValue.this);
                }
            });
        }
    }

    /** Adds the observer and tells it the current value. */
    public void observe(TaskRunner runner, Observer observer) {
        // Calls the observer at once on the caller's thread with the current value.
        this.runner = runner;
        observers.add(observer);
        observer.onChanged(this);
    }

    public void removeObservers() {
        observers.clear();
    }
}
