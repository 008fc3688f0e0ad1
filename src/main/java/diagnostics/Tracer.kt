/*
 * Records a zero-length named section in the system trace, as a point marker.
 */
package diagnostics

import android.os.Trace

/** Marks a step in the system trace, for profiling. */
object Tracer {
    @JvmStatic
    fun trace(name: String) {
        Trace.beginSection(name)
        Trace.endSection()
    }
}
