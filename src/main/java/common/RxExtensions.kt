package common

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import rxhelpers.observeOnMain
import rxhelpers.subscribeOnIo

/** Thread hops for streams, as plain functions. */
object RxExtensions {
    /** The work (the subscription) runs on the IO threads. */
    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    /** Values are handed on from an IO thread, so the operators that follow run off the main thread. */
    @JvmStatic
    fun <T : Any> observeOnIo(observable: Observable<T>): Observable<T> = observable.observeOn(Schedulers.io())

    /** Values are handed on on the main thread. */
    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()
}
