package rxsupport

import android.view.View
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/** Delivers on the main thread, and only until [view] is detached from its window. */
fun <T : Any> Observable<T>.bindLifecycle(view: View): Observable<T> =
    observeOn(AndroidSchedulers.mainThread()).takeUntil(detaches(view))

private fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            emitter.onNext(Unit)
            emitter.onComplete()
        }
    }
    view.addOnAttachStateChangeListener(listener)
    emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
}
