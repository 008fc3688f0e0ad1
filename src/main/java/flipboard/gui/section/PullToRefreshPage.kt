package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

/**
 * A view containing the text and arrow for pulling to refresh a page.
 */
class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private val arrowView: View by bindView(R.id.pull_to_refresh_arrow)

    val textView: FLTextView by bindView(R.id.pull_to_refresh_text)


    /**
     * ID for a string resource to be shown when not over-flipping.
     */
    var stateNotOverFlipTextId = R.string.flip_down_to_refresh

    /**
     * ID for a string resource to be shown when over-flipping.
     */
    var stateOverFlipTextId = R.string.release_to_refresh

    /**
     * Determines whether arrow and text state are set to the "refreshing" state.
     */
    var willRefresh = false
        set(willRefresh) {
            // Only a real change animates. Since rotation is relative, each 180 degree turn must
            // be undone by a later -180 turn, or the arrow ends up pointing the wrong way.
            if (willRefresh != field) {
                field = willRefresh
                if (willRefresh) {
                    arrowView.animate().rotationBy(180f).setDuration(300).start()
                    textView.setText(stateOverFlipTextId)
                } else {
                    arrowView.animate().rotationBy(-180f).setDuration(300).start()
                    textView.setText(stateNotOverFlipTextId)
                }
            }
        }
}
