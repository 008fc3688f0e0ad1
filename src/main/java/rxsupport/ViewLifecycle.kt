package rxsupport

import android.view.View
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import rx.ViewBindings

/** Delivers on the main thread, and only until [view] is detached from its window. */
fun <T : Any> Observable<T>.bindLifecycle(view: View): Observable<T> =
    ViewBindings.bindTo(observeOn(AndroidSchedulers.mainThread()), view)
