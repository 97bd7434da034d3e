/*
 * One shared thread pool for the app, offered both as a plain Executor and as an Rx Scheduler.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's background executor, and an Rx scheduler over it.
 */
public final class Schedulers2 {
    /**
     * A cached pool creates threads as tasks arrive and reuses idle ones, so it sets no upper
     * bound on concurrent work.
     */
    private static final Executor executor = Executors.newCachedThreadPool();
    private static final Scheduler background = Schedulers.from(executor);

    private Schedulers2() {
    }

    public static Executor getExecutor() {
        return executor;
    }

    public static Scheduler background() {
        return background;
    }
}
