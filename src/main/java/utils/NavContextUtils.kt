package utils

import android.view.View
import flipboard.activities.FlipboardActivity
import util.findActivity

/** The screen a view belongs to. */
object NavContextUtils {
    /** The activity [view] is shown in; throws when it is not shown in one of the app's screens. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = view.findActivity()

    /** The same as [getActivity]. */
    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = view.findActivity()
}
