package utils

import android.util.Log

/** Reports an unexpected error that the app carries on after, with what it was doing. */
object ErrorReporter {
    @JvmStatic
    fun report(error: Throwable, details: String) {
        Log.e("ErrorReporter", details, error)
    }
}
