/*
 * Gives Java callers the Android main-thread scheduler through one static call. The private
 * constructor keeps the holder from being instantiated.
 */
package schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;

/** The main (UI) thread as a scheduler. */
public final class MainThread {
    private MainThread() {
    }

    public static Scheduler scheduler() {
        return AndroidSchedulers.mainThread();
    }
}
