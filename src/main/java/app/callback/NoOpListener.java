package app.callback;

import hj.a_2;

/**
 * Both callbacks have empty bodies, so every event passed in is ignored.
 */
public class NoOpListener implements a_2 {
    @Override
    public void g(b_2 obj) {
    }

    @Override
    public void i(b_2 obj) {
    }
}
