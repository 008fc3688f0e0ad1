/*
 * Lays out a header that inflates its children from a layout resource and then measures and
 * positions them itself rather than stacking them linearly. The options button is pinned to the
 * top end corner with the follow button beside it. The avatar, title, author row and description
 * stack down the start side in a column narrowed by the buttons' width. The options button's
 * visibility also decides the follow button's margins and vertical alignment on the next measure
 * and layout pass.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ui.setTextOrGone
import flipboard.core.R
import flipboard.gui.AlignedLinearLayout
import flipboard.gui.FollowButton
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : AlignedLinearLayout(context, attrs) {
    /**
     * Used both as the top and bottom padding and as the follow button's margin when the options
     * button is hidden.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_8)
    private val optionsView: View
    private val followButton: FollowButton
    private val avatarView: ImageView
    private val titleView: TextView
    private val authorRow: View
    private val authorAvatarView: ImageView
    private val authorNameView: TextView
    private val descriptionView: TextView
    private var avatarDisplayType = AvatarDisplayType.SMALL_INLINE
    /**
     * Defaults to a handler that does nothing, so a click before a caller assigns one is ignored.
     */
    var onOptionsClick: (View) -> Unit = ::noOpClickHandler

    private fun noOpClickHandler(view: View) {
        // no-op
    }

    /**
     * The click listener calls through this method instead of holding onOptionsClick itself, so
     * reassigning onOptionsClick later takes effect without registering the listener again.
     */
    private fun invokeOptionsClick(view: View) {
        onOptionsClick(view)
    }

    init {
        // Inflating into this view must come before the findViewById calls below, which read the
        // inflated children; horizontal padding is zero, so the content column starts at the
        // view's edges.
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        setPadding(0, spacing, 0, spacing)
        optionsView = findViewById(R.id.section_content_guide_header_options)
        followButton = findViewById(R.id.section_content_guide_header_follow)
        avatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar)
        authorNameView = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)
        optionsView.setOnClickListener(::invokeOptionsClick)
    }

    /**
     * HIDDEN hides both the large avatar and the author row, SMALL_INLINE shows the author row
     * with the name and a circular avatar, and LARGE_TOP shows only the large circular avatar,
     * ignoring the name; the chosen type is stored in avatarDisplayType.
     */
    fun setAvatar(avatarDisplayType: AvatarDisplayType, avatarImage: Image? = null, name: CharSequence? = null) {
        this.avatarDisplayType = avatarDisplayType
        when (avatarDisplayType) {
            AvatarDisplayType.HIDDEN -> {
                avatarView.visibility = GONE
                authorRow.visibility = GONE
            }
            AvatarDisplayType.SMALL_INLINE -> {
                avatarView.visibility = GONE
                authorRow.visibility = VISIBLE
                authorNameView.setTextOrGone(name)
                ImageLoader.with(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_default)
                    .load(avatarImage)
                    .into(authorAvatarView)
            }
            AvatarDisplayType.LARGE_TOP -> {
                avatarView.visibility = VISIBLE
                authorRow.visibility = GONE
                ImageLoader.with(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_default)
                    .load(avatarImage)
                    .into(avatarView)
            }
        }
    }

    fun setAvatarUrl(avatarDisplayType: AvatarDisplayType, avatarImageUrl: String?, name: CharSequence?) {
        // A null URL passes a null image to setAvatar.
        setAvatar(avatarDisplayType, avatarImageUrl?.let { Image(it) }, name)
    }

    fun updateFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val user = FlipboardManager.getInstance().getCurrentUser()
        // The button is shown only when the section is followable by the current user and that
        // user is not read-only; otherwise it is hidden and left unconfigured.
        val showFollowButton = section.isFollowableBy(user) && !user.isReadOnly()
        followButton.visibility = if (showFollowButton) VISIBLE else GONE
        if (showFollowButton) {
            // Prefers the user's own section with the same feed id and falls back to the passed
            // section when the user has none.
            val sectionToFollow = user.findSectionById(section.getFeedId()) ?: section
            followButton.section = sectionToFollow
            followButton.feedId = sectionToFollow.getFeedId()
            followButton.from = "fast_section_switcher"
            followButton.setOnShowPersonalizeSheet(onShowPersonalizeSheet)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        // Bounds are in this view's own coordinates, so the content box runs from the padding to
        // the width or height minus the padding.
        val bottom = b - t - paddingBottom
        val left = paddingLeft
        val right = r - l - paddingRight
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Horizontal placement starts from the end edge, which is the right edge in left-to-right
        // and the left edge in right-to-left.
        var startX = if (isRtl) left else right

        // Options button, then follow button
        val overflowViewWidth = AlignedLinearLayout.layoutHorizontal(
            view = optionsView,
            contentLeftOrRightX = startX,
            contentTopY = top,
            contentBottomY = bottom,
            verticalPosition = Gravity.TOP,
            isRtl = isRtl,
        )
        // Move the start point past the options button (leftwards in LTR, rightwards in RTL) so the
        // follow button lands beside it.
        startX += if (isRtl) overflowViewWidth else -overflowViewWidth

        // With the options button shown, the follow button is centered vertically on it; without
        // it, the follow button sits at the top of the content box, set off by its spacing
        // margins.
        if (optionsView.visibility == View.VISIBLE) {
            AlignedLinearLayout.layoutHorizontal(
                view = followButton,
                contentLeftOrRightX = startX,
                contentTopY = optionsView.top,
                contentBottomY = optionsView.bottom,
                verticalPosition = Gravity.CENTER_VERTICAL,
                isRtl = isRtl,
            )
        } else {
            AlignedLinearLayout.layoutHorizontal(
                view = followButton,
                contentLeftOrRightX = startX,
                contentTopY = top,
                contentBottomY = bottom,
                verticalPosition = Gravity.TOP,
                isRtl = isRtl,
            )
        }

        // Content
        var contentY = top + AlignedLinearLayout.layoutVertical(
            view = avatarView,
            top = top,
            left = left,
            right = right,
            horizontalPosition = Gravity.START,
        )
        // Each call returns the height the view took, so the next view starts below it; with top
        // padding 16, an avatar taking 48 and a title taking 24, the author row starts at y 88.
        contentY += AlignedLinearLayout.layoutVertical(
            view = titleView,
            top = contentY,
            left = left,
            right = right,
            horizontalPosition = Gravity.START,
        )
        contentY += AlignedLinearLayout.layoutVertical(
            view = authorRow,
            top = contentY,
            left = left,
            right = right,
            horizontalPosition = Gravity.START,
        )
        AlignedLinearLayout.layoutVertical(
            view = descriptionView,
            top = contentY,
            left = left,
            right = right,
            horizontalPosition = Gravity.START,
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Only the padding and the four content views add to the height, since the buttons sit
        // beside the content; the width always takes the size from the spec.
        var contentHeight = paddingTop + paddingBottom

        // Options button
        measureView(optionsView, widthMeasureSpec, heightMeasureSpec)

        // Follow button, with margins only when the options button is hidden
        (followButton.layoutParams as MarginLayoutParams).apply {
            // The margins are set before the follow button is measured so that they count in its
            // width with margins below.
            val margin = if (optionsView.visibility == View.VISIBLE) {
                0
            } else {
                spacing
            }
            setMargins(
                margin,
                margin,
                margin,
                margin,
            )
        }
        measureView(followButton, widthMeasureSpec, heightMeasureSpec)

        // Content, leaving room for the options and follow buttons
        val horizontalPadding = AlignedLinearLayout.getMeasuredWidthWithMargins(optionsView) +
            AlignedLinearLayout.getMeasuredWidthWithMargins(followButton)
        // The buttons' combined width is passed as width already used, so the avatar, title and
        // author row get what remains; with a 400 px spec, a 48 px options button and a 96 px
        // follow button, each gets at most 256 px minus its own margins.
        measureChildWithMargins(avatarView, widthMeasureSpec, horizontalPadding, heightMeasureSpec, 0)
        contentHeight += AlignedLinearLayout.getMeasuredHeightWithMargins(avatarView)

        measureChildWithMargins(titleView, widthMeasureSpec, horizontalPadding, heightMeasureSpec, 0)
        contentHeight += AlignedLinearLayout.getMeasuredHeightWithMargins(titleView)

        measureChildWithMargins(authorRow, widthMeasureSpec, horizontalPadding, heightMeasureSpec, 0)
        contentHeight += AlignedLinearLayout.getMeasuredHeightWithMargins(authorRow)

        // The description is measured without reserving the buttons' width, so it can take the
        // full width.
        measureView(descriptionView, widthMeasureSpec, heightMeasureSpec)
        contentHeight += AlignedLinearLayout.getMeasuredHeightWithMargins(descriptionView)

        setMeasuredDimension(parentWidth, contentHeight)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextOrGone(description)
    }

    fun setOptionsButtonVisibility(isVisible: Boolean) {
        // This visibility decides the follow button's margins in the next onMeasure and its
        // alignment in the next onLayout.
        optionsView.visibility = if (isVisible) VISIBLE else GONE
    }

    /**
     * Selects which avatar elements setAvatar shows.
     */
    enum class AvatarDisplayType {
        HIDDEN,
        SMALL_INLINE,
        LARGE_TOP,
    }
}
