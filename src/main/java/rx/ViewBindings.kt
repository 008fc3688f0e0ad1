/*
 * Ends a stream when a view is detached from its window. An attach-state listener is wrapped in an
 * observable that signals once on detach, and takeUntil stops the stream on that signal.
 */
package rx

import android.view.View
import io.reactivex.rxjava3.core.Observable

/** Ties streams to views. */
object ViewBindings {
    /**
     * [source] for as long as [view] stays attached to its window: the stream ends when the view is detached, so a
     * subscription made while attached (e.g. in onAttachedToWindow) does not outlive the view.
     */
    @JvmStatic
    fun <T : Any> bindTo(source: Observable<T>, view: View): Observable<T> = source.takeUntil(detaches(view))

    private fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // One signal, then completion; takeUntil stops the source at the signal.
                emitter.onNext(Unit)
                emitter.onComplete()
            }
        }
        view.addOnAttachStateChangeListener(listener)
        // The listener is removed when this observable ends or is disposed, so it doesn't remain
        // on the view.
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }
}
