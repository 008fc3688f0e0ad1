/*
 * Only holds the callback interface; the private constructor keeps the class from being
 * instantiated.
 */
package flipboard.service;

/** Callbacks of the calls to the app's server. */
public final class Flap {
    private Flap() {
    }

    /** Told the answer of one call, or why it failed. */
    public interface ResultObserver<T> {
        void notifySuccess(T result);

        void notifyFailure(String message);
    }
}
