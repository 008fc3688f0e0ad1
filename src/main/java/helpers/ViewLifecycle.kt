/*
 * Prefers the owner set on the view tree; otherwise walks the chain of wrapped contexts until one
 * is a lifecycle owner, and throws when none is, as for an application context.
 */
package helpers

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

/** The lifecycle the view lives in: its tree's owner, else the activity (or other owner) its context is. */
fun View.findLifecycleOwner(): LifecycleOwner {
    findViewTreeLifecycleOwner()?.let { return it }
    var context: Context? = context
    while (context is ContextWrapper) {
        if (context is LifecycleOwner) return context
        context = context.baseContext
    }
    throw IllegalStateException("View is not shown in a lifecycle owner")
}
