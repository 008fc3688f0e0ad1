/*
 * An RxJava observer base that ignores the subscription's disposable, so subclasses implement only
 * the remaining callbacks.
 */
package observer;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/** An observer of a server call; subclasses take the answer, the error and the end. */
public abstract class FlapObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }
}
