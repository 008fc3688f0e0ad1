/*
 * Extension shorthands that run the upstream work of Observable, Single and Completable chains on
 * RxJava's IO scheduler and deliver to the Android main thread. The combined forms apply both, in
 * that order.
 */
package rxhelpers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/** Runs the work (the subscription) on the IO threads. */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = subscribeOn(Schedulers.io())
fun Completable.subscribeOnIo(): Completable = subscribeOn(Schedulers.io())

/** Delivers the results on the main thread. */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())
fun Completable.observeOnMain(): Completable = observeOn(AndroidSchedulers.mainThread())

/** Work on the IO threads, results on the main thread. */
fun <T : Any> Observable<T>.subscribeOnIoObserveOnMain(): Observable<T> = subscribeOnIo().observeOnMain()
/**
 * observeOn comes last, so the operators the caller adds after this call and the subscriber run on
 * the main thread. subscribeOn decides only where the source starts.
 */
fun <T : Any> Single<T>.subscribeOnIoObserveOnMain(): Single<T> = subscribeOnIo().observeOnMain()
fun Completable.subscribeOnIoObserveOnMain(): Completable = subscribeOnIo().observeOnMain()
