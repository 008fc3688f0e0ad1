/*
 * Bridges a Coil image request into RxJava: subscribing waits on the request's job and emits its
 * single outcome.
 */
package rxhelpers

import coil.request.Disposable
import coil.request.ImageResult
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.ExperimentalCoroutinesApi

/** Emits the result of the image load once it ends (loaded or failed), then completes. */
@OptIn(ExperimentalCoroutinesApi::class)
fun Disposable.toObservable(): Observable<ImageResult> = Observable.create { emitter ->
    job.invokeOnCompletion { cause ->
        if (cause != null) {
            // A cancelled load also ends here, with a cancellation as its cause; tryOnError drops
            // the error if the subscriber is already gone.
            emitter.tryOnError(cause)
        } else {
            // A null cause means the job finished normally, so getCompleted has a result to
            // return.
            emitter.onNext(job.getCompleted())
            emitter.onComplete()
        }
    }
}
