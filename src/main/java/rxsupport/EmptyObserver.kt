/*
 * Provides a do-nothing subscriber that works with all four RxJava stream kinds, so a chain can be
 * subscribed for its side effects alone. Subclasses override just the callbacks they need, and
 * errors are only logged.
 */
package rxsupport

import android.util.Log
import flipboard.util.FLLog
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * An observer for streams whose effects happen in their operators: it takes every value and ends quietly, and
 * logs an error instead of letting it crash the app. Fits Observable, Single, Maybe and Completable.
 */
open class EmptyObserver<T : Any> : Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver {
    /**
     * The Disposable is not kept, so this observer can never cancel the stream itself.
     */
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) {}
    override fun onSuccess(t: T) {}
    override fun onComplete() {}
    override fun onError(e: Throwable) {
        Log.w(FLLog.tag, "Stream ended with an error", e)
    }
}
