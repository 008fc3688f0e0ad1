/*
 * Gives Java callers RxJava's IO scheduler through one static call. Its thread pool grows as
 * blocking work needs more threads.
 */
package threads;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** The threads for blocking work (network, files) as a scheduler. */
public final class IoThread {
    private IoThread() {
    }

    public static Scheduler scheduler() {
        return Schedulers.io();
    }
}
