/*
 * Lays out up to three avatar ImageViews in an overlapping row. setFacePileList rebuilds the
 * children, inserting each new avatar at index 0 so that earlier faces are drawn last. Each
 * child's tag holds its position in the list, and onLayout uses that tag, not the child index, for
 * the horizontal offset. onMeasure sizes the view to the overlapped row, and setAvatarSize forces
 * a new measure and layout.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.core.R
import flipboard.util.ImageLoader

/**
 * The avatars of a few people in a row, each overlapping the one before it by a third. The first face is on top.
 */
class OverlappingFacePileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /** One person of the pile: the name (read out for accessibility) and the avatar's address. */
    class FaceItem(val name: String, val url: String?)

    /**
     * Defaults to 24 dp converted to pixels, truncated to an Int.
     */
    private var avatarSize = (24 * resources.displayMetrics.density).toInt()

    fun setAvatarSize(size: Int) {
        avatarSize = size
        /**
         * Existing children keep their old LayoutParams, but onMeasure measures them at avatarSize
         * EXACTLY, so they still resize.
         */
        requestLayout()
    }

    /** Shows the first [MAX_FACES] of [faces]. */
    fun setFacePileList(faces: List<FaceItem>) {
        // Replaces any earlier pile, so the method can be called again with a new list.
        removeAllViews()
        faces.take(MAX_FACES).forEachIndexed { index, face ->
            val avatar = ImageView(context)
            avatar.contentDescription = face.name
            avatar.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageLoader.from(context).circleCrop().loadUrl(face.url).placeholder(R.drawable.avatar_default).into(avatar)
            // Later faces are added first-under: index 0 is drawn last, on top.
            addView(avatar, 0, LayoutParams(avatarSize, avatarSize))
            // The child index is reversed by the insert at 0, so the list position is kept here.
            // onLayout reads it back as an Int, so every child needs this tag.
            avatar.tag = index
        }
        // Joins every name, including those past MAX_FACES. With four names, three avatars show
        // and all four names are read out.
        contentDescription = faces.joinToString(", ") { it.name }
        requestLayout()
    }

    /**
     * The distance between left edges. For 72 px it is 72 − 24 = 48, an overlap of a third.
     * Integer division makes 25 px give 25 − 8 = 17.
     */
    private val step: Int get() = avatarSize - avatarSize / 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val spec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
        val count = childCount
        // Three faces at 72 px give 72 + 48 × 2 = 168 px before padding. An empty pile measures 0
        // × 0.
        val width = if (count == 0) 0 else avatarSize + step * (count - 1)
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(if (count == 0) 0 else avatarSize + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val position = child.tag as Int
            val offset = position * step
            // In RTL the first face sits at the right padding and later faces step leftward. r − l
            // is the view's own width.
            val left = if (rtl) r - l - paddingRight - avatarSize - offset else paddingLeft + offset
            child.layout(left, paddingTop, left + avatarSize, paddingTop + avatarSize)
        }
    }

    companion object {
        /**
         * The cap applied by take() in setFacePileList.
         */
        const val MAX_FACES = 3
    }
}
