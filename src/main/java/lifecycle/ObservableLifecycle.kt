/*
 * Ends a stream when a lifecycle owner is destroyed. A lifecycle observer completes a subject on
 * onDestroy, and takeUntil completes the stream when that happens.
 */
package lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.CompletableSubject

/** Emits until [owner] is destroyed, then completes. */
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> {
    // A completable subject keeps its completion, so a subscription made after onDestroy still
    // ends at once.
    val destroyed = CompletableSubject.create()
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = destroyed.onComplete()
    })
    return takeUntil(destroyed.toObservable<Any>())
}
