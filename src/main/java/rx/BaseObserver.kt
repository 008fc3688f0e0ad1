/*
 * A disposable observer whose callbacks do nothing, except that an error is logged as a warning
 * under the app's log tag.
 */
package rx

import android.util.Log
import flipboard.util.FLLog
import io.reactivex.rxjava3.observers.DisposableObserver

/** An observer whose stream does its work in its operators; it can be disposed, and logs an error it ends with. */
open class BaseObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}
    override fun onComplete() {}
    override fun onError(e: Throwable) {
        Log.w(FLLog.tag, "Stream ended with an error", e)
    }
}
