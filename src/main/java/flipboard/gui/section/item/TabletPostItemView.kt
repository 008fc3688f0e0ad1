/*
 * Renders one feed item as a tablet card with a title, an excerpt, an optional image with its
 * credit, an attribution row and flip and overflow buttons. bind copies the item's text and images
 * into the child views and wires the buttons. onMeasure then picks one of six ImageLayout
 * arrangements from the available size, the image's original size, mustFullBleed and oneUp. It
 * also sets colours, tints and margins and measures each child. onLayout places the children
 * according to the arrangement stored by the last measure pass. bind must run before measuring,
 * because onMeasure reads the item and the title text that bind set.
 */
package flipboard.gui.section.item

import ui.getColorDrawable
import ui.getThemeColor
import ui.setTextOrGone
import views.applyInvertedTint
import util.findActivity
import views.layoutDirectionForLanguage
import flipboard.core.R
import flipboard.gui.AlignedLinearLayout
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.applyMargins
import flipboard.gui.bindView
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimen
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FlipTarget
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.ShareBarConfig
import flipboard.gui.section.getSubtitleText
import flipboard.gui.section.ActionHandlers.openOverflowMenu
import flipboard.gui.section.ActionHandlers.performFlip
import flipboard.model.FeedItem
import flipboard.service.Section
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale
import kotlin.math.max

class TabletPostItemView(context: Context) : AlignedLinearLayout(context), PostItemHost {
    /**
     * Children of the layout inflated in init, found by their ids.
     */
    private val excerptTextView: FLStaticTextView by bindView(R.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by bindView(R.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by bindView(R.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by bindView(R.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by bindView(R.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(R.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by bindView(R.id.item_post_tablet_attribution)
    /**
     * Spacing used as the margin between the buttons, title and excerpt, and as the gap between
     * the two half-width columns.
     */
    private val gap: Int by lazyDimen(R.dimen.item_space_mini)
    /**
     * Normal title colour from the theme; the white inverted colour is used only in FULL_BLEED,
     * where the title is drawn over the darkened image.
     */
    private val titleColor: Int = getThemeColor(context, R.attr.textPrimary)
    private val titleInvertedColor: Int by lazyColor(R.color.white)
    /**
     * Handed to the image view, so a tap or long press on the image triggers this whole card's own
     * click or long-click handling.
     */
    private val clickListener = View.OnClickListener {
        performClick()
    }
    private val longClickListener = View.OnLongClickListener {
        performLongClick()
    }

    /**
     * Set only by bind; being lateinit, getItem and onMeasure throw if they run before the first
     * successful bind.
     */
    private lateinit var feedItem: FeedItem
    override fun getItem(): FeedItem = feedItem
    override fun getView() = this
    /**
     * Written by onMeasure and read by onLayout, so a layout pass always uses the arrangement
     * chosen by the most recent measure.
     */
    private var imageLayout = ImageLayout.NO_IMAGE
    /**
     * When true and the image has usable dimensions, onMeasure picks FULL_BLEED or
     * FULL_BLEED_ONE_UP instead of the size-based choice.
     */
    var mustFullBleed = false
    /**
     * Consulted only when mustFullBleed is true, to choose FULL_BLEED_ONE_UP over FULL_BLEED.
     */
    private var oneUp = false

    /**
     * Inflates the card into this view and pads every side by item_space. Clipping to padding is
     * off because the full-bleed arrangements place the image at 0,0, inside the padding area.
     */
    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_post_tablet, this)
        val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        clipToPadding = false
    }

    /**
     * Throws ClassCastException if a child's layout params are not MarginLayoutParams.
     */
    private fun marginLayoutParams(view: View) = view.layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Ignores the offset and always reports false.
     */
    override fun setTopOffset(offset: Int) = false

    /**
     * A null section or item returns before anything changes, so the card keeps whatever it showed
     * before.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null)
            return
        this.feedItem = item

        // The direction comes from the item's language so that right-to-left text flows correctly
        // in the card, the title and the excerpt.
        val direction = layoutDirectionForLanguage(item.language)
        layoutDirection = direction
        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        titleTextView.setTextOrGone(item.strippedTitle)

        // Falls back to the primary item's plain text when there is no stripped excerpt;
        // hasExcerpt is true only for a non-null, non-blank result.
        val excerpt = item.strippedExcerptText ?: item.primaryItem.plainText
        val hasExcerpt = excerpt?.isBlank() == false

        // A non-blank subtitle is joined in front with a bullet, so subtitle "Sports" and excerpt
        // "Text" give "Sports • Text". A blank excerpt leaves the old text in place but hides the
        // view.
        if (excerpt?.isBlank() == false) {
            val subtitle = getSubtitleText(section, item)
            excerptTextView.setText(
                if (subtitle != null && !subtitle.isBlank()) "$subtitle \u2022 $excerpt" else excerpt,
                item.language
            )
        }
        excerptTextView.visibility = if (hasExcerpt) View.VISIBLE else View.GONE

        // Shows up to four croppable images, or the single available image when none are
        // croppable. Visibility is set back to VISIBLE here because the IMAGE_RIGHT measure can
        // hide the image and its credit for a narrow image.
        val image = item.availableImage
        if (image != null) {
            val images = item.getCroppableImages(4)
            with(imageView) {
                setImages(if (images.isEmpty()) listOf(image) else images, clickListener,
                    longClickListener)
                visibility = View.VISIBLE
            }
            // The image credit is uppercased in the default locale.
            imageAttributionTextView.setTextOrGone(item.imageAttribution?.uppercase(Locale.getDefault()))
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        // Flip is shown only for items whose link can be shared.
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // Both listeners are replaced on each bind so that they capture the current section and
        // item.
        flipButton.setOnClickListener {
            performFlip(
                SectionNavArgs(findActivity(), section, "layout"),
                FlipTarget.FlipItemTarget(item, topicName = item.topicName)
            )
        }
        overflowButton.setOnClickListener {
            openOverflowMenu(
                SectionNavArgs(findActivity(), section, "layout"),
                ShareBarConfig.FeedItemShareBar(item, overflowButton)
            )
        }
    }

    /**
     * Reports the flag that callers set directly on mustFullBleed.
     */
    override fun isMustFullBleed() = mustFullBleed

    /**
     * layoutWidth and layoutHeight are the right and bottom edges of the padded content area in
     * local coordinates. The values that layoutAtTop and layoutAtBottom return are added to or
     * subtracted from the running top, so each is treated as the height its child took.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val layoutWidth = r - l - paddingRight
        val layoutHeight = b - t - paddingBottom
        when (imageLayout) {
            // Title and buttons share the first row, and top advances by the taller of the two;
            // attribution and excerpt follow below.
            ImageLayout.NO_IMAGE -> {
                var top = paddingTop
                top += max(
                    layoutAtTop(
                        titleTextView, top, paddingLeft, layoutWidth,
                        Gravity.START or Gravity.LEFT
                    ),
                    layoutAtTop(
                        buttonsContainerView, top, paddingLeft,
                        layoutWidth, Gravity.END or Gravity.RIGHT
                    )
                )
                top += layoutAtTop(
                    attributionView, top, paddingLeft, layoutWidth,
                    Gravity.CENTER_HORIZONTAL
                )
                layoutAtTop(excerptTextView, top, paddingLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
            }
            // The image ignores padding and spans from 0,0. Attribution and buttons share a row
            // resting on the image's bottom edge, with the title stacked above them over the
            // image. Below the image come the end-aligned credit and then the excerpt.
            ImageLayout.FULL_BLEED -> {
                var top = imageView.measuredHeight
                imageView.layout(
                    0, 0, imageView.measuredWidth,
                    top
                )
                top -= max(
                    layoutAtBottom(
                        attributionView, top, paddingLeft, layoutWidth,
                        Gravity.START or Gravity.LEFT
                    ),
                    layoutAtBottom(
                        buttonsContainerView, top, paddingLeft,
                        layoutWidth, Gravity.END or Gravity.RIGHT
                    )
                )
                layoutAtBottom(
                    titleTextView, top, paddingLeft, layoutWidth,
                    Gravity.START or Gravity.LEFT
                )
                // top is reset to the image's bottom so the content below the image starts there,
                // not from the overlay rows.
                top = imageView.measuredHeight
                top += layoutAtTop(
                    imageAttributionTextView, top, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
                layoutAtTop(
                    excerptTextView, top, paddingLeft, layoutWidth,
                    Gravity.CENTER_HORIZONTAL
                )
            }
            // The buttons rest on the image's bottom edge. Below the image, title and attribution
            // form the start column. The credit and excerpt start again from the image bottom in
            // the end column, matching the half-width specs from onMeasure.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                var top = imageView.measuredHeight
                imageView.layout(
                    0, 0, imageView.measuredWidth,
                    top
                )
                layoutAtBottom(
                    buttonsContainerView, top, paddingLeft,
                    layoutWidth, Gravity.END or Gravity.RIGHT
                )
                top += layoutAtTop(
                    titleTextView, top, paddingLeft, layoutWidth,
                    Gravity.START or Gravity.LEFT
                )
                layoutAtTop(
                    attributionView, top, paddingLeft, layoutWidth,
                    Gravity.START or Gravity.LEFT
                )
                top = imageView.measuredHeight
                top += layoutAtTop(
                    imageAttributionTextView, top, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
                layoutAtTop(
                    excerptTextView, top, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
            }
            // Plain vertical stack: image, its credit, then the title and buttons row, attribution
            // and excerpt.
            ImageLayout.IMAGE_TOP -> {
                var top = paddingTop
                top += layoutAtTop(
                    imageView, top, paddingLeft, layoutWidth,
                    Gravity.CENTER_HORIZONTAL
                )
                top += layoutAtTop(
                    imageAttributionTextView, top, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
                top += max(
                    layoutAtTop(
                        titleTextView, top, paddingLeft, layoutWidth,
                        Gravity.START or Gravity.LEFT
                    ),
                    layoutAtTop(
                        buttonsContainerView, top, paddingLeft,
                        layoutWidth, Gravity.END or Gravity.RIGHT
                    )
                )
                top += layoutAtTop(
                    attributionView, top, paddingLeft, layoutWidth,
                    Gravity.CENTER_HORIZONTAL
                )
                layoutAtTop(excerptTextView, top, paddingLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
            }
            // top is not advanced after the excerpt, so the image sits at the end side level with
            // the excerpt's top. onMeasure's corner exclusion keeps the excerpt text out of that
            // corner, and the credit goes directly under the image.
            ImageLayout.IMAGE_RIGHT -> {
                var top = paddingTop
                top += max(
                    layoutAtTop(
                        titleTextView, top, paddingLeft, layoutWidth,
                        Gravity.START or Gravity.LEFT
                    ),
                    layoutAtTop(
                        buttonsContainerView, top, paddingLeft,
                        layoutWidth, Gravity.END or Gravity.RIGHT
                    )
                )
                top += layoutAtTop(
                    attributionView, top, paddingLeft, layoutWidth,
                    Gravity.CENTER_HORIZONTAL
                )
                layoutAtTop(excerptTextView, top, paddingLeft, layoutWidth, Gravity.CENTER_HORIZONTAL)
                top += layoutAtTop(
                    imageView, top, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
                layoutAtTop(
                    imageAttributionTextView, top, paddingLeft, layoutWidth, Gravity.END or Gravity.RIGHT
                )
            }
            // Title, attribution and excerpt run down the start side, and the image starts at the
            // top on the end side. The credit is bottom-aligned to the content's bottom edge. The
            // buttons also sit at the top end over the image, which is why onMeasure darkens the
            // image and inverts their tint.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                var top = paddingTop
                top += layoutAtTop(
                    titleTextView, top, paddingLeft, layoutWidth,
                    Gravity.START or Gravity.LEFT
                )
                top += layoutAtTop(
                    attributionView, top, paddingLeft, layoutWidth,
                    Gravity.START or Gravity.LEFT
                )
                layoutAtTop(excerptTextView, top, paddingLeft, layoutWidth, Gravity.START or Gravity.LEFT)
                layoutAtTop(
                    imageView, paddingTop, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
                layoutAtBottom(
                    imageAttributionTextView, layoutHeight, paddingLeft, layoutWidth, Gravity.END or Gravity.RIGHT
                )
                layoutAtTop(
                    buttonsContainerView, paddingTop, paddingLeft, layoutWidth,
                    Gravity.END or Gravity.RIGHT
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Spec sizes are taken regardless of mode, and the same sizes are reported at the end.
        val layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
        val layoutHeight = MeasureSpec.getSize(heightMeasureSpec)
        val width = layoutWidth - paddingLeft - paddingRight
        val height = layoutHeight - paddingTop - paddingBottom
        // Thresholds are in dp, with the title's length standing in for how much it will wrap.
        val density = resources.displayMetrics.density
        val densWidth = width / density
        val densHeight = height / density
        val textLength = titleTextView.text.length
        // Small when the content is under 300 dp wide or 271 dp tall, or the title is over 100
        // characters. Large when it is over 500 dp wide and 271 dp tall with a title under 60
        // characters. For example, 600x400 dp with a 50-character title is large, an 80-character
        // title is normal, and 280 dp wide is always small.
        val textSizeResId = if (densWidth < 300 || densHeight < 271 || textLength > 100) {
            R.dimen.section_post_title_small_tablet
        } else if (densWidth > 500F && densHeight > 271F && textLength < 60) {
            R.dimen.section_post_title_large
        } else {
            R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(textSizeResId).toFloat())

        val image = item.availableImage
        imageLayout = when {
            // Any image layout needs a positive content size and an image with positive original
            // width and height; otherwise NO_IMAGE is chosen and image is known non-null in the
            // other branches.
            width > 0 && height > 0 && image?.original_width?.let { it > 0 } ?: false && image.original_height > 0 -> if (mustFullBleed) {
                if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
            } else {
                // imageAspectRatio and layoutAspectRatio are width/height ratios. heightBelowImage
                // is the content height left over once the image is scaled to the full content
                // width. With an 800 px tall area, 600 px wide, and a 1200x800 image, the image
                // would be 400 px tall and 400 px would remain.
                val imageAspectRatio = image.original_width.toFloat() / image.original_height
                val layoutAspectRatio = width / height.toFloat()
                val heightBelowImage = height - (image.original_height * width).toFloat() / image.original_width
                // Continuing the example above at density 1: 400 dp remain, which is over 240, the
                // image is landscape and 1200 is over 200, so IMAGE_TOP is chosen. At density 2
                // only 200 dp remain, so the image is not stacked on top.
                val heightBelowImageSignificant =
                    heightBelowImage / density > 240 && image.original_width > image.original_height && image.original_width > width / 3f
                // The content is proportionally more than twice as wide as the image. For example,
                // 1000x300 content (3.33) with a square image (1.0) gives 3.33, so
                // IMAGE_RIGHT_FULL_HEIGHT is chosen. In the 600x800 example the ratio is 0.75 /
                // 1.5 = 0.5, which gives IMAGE_RIGHT.
                val forceRunt = layoutAspectRatio / imageAspectRatio > 2f
                if (heightBelowImageSignificant) {
                    ImageLayout.IMAGE_TOP
                } else if (forceRunt) {
                    ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                } else {
                    ImageLayout.IMAGE_RIGHT
                }
            }
            else -> ImageLayout.NO_IMAGE
        }

        // Margins are cleared on every pass because each branch below adds margins to only some
        // views; without this, margins from an earlier arrangement would carry over.
        marginLayoutParams(titleTextView).setMargins(0, 0, 0, 0)
        marginLayoutParams(excerptTextView).setMargins(0, 0, 0, 0)
        marginLayoutParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        when (imageLayout) {
            // The buttons are measured first so their width, margins included, is passed as width
            // already used, leaving the title the rest of the row. The excerpt's used height is
            // the taller of the title and buttons plus the attribution.
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                flipButton.applyInvertedTint(false, false)
                overflowButton.applyInvertedTint(false, false)
                titleTextView.setTextColor(titleColor)
                marginLayoutParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)
                buttonsContainerView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec,
                    buttonsContainerView.measuredWidthWithMargins, heightMeasureSpec, 0
                )
                attributionView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                val yOffset = max(buttonsContainerView.measuredHeightWithMargins, titleTextView.measuredHeightWithMargins) +
                    attributionView.measuredHeightWithMargins
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec, 0,
                    heightMeasureSpec, yOffset
                )
            }

            // The image is darkened and the attribution, buttons and title are inverted because
            // they are drawn over it. The image spans the full unpadded width and at most four
            // fifths of the height, so a height of 1000 px allows at most 800. The excerpt is
            // measured at exactly the content width, below the image, the credit and the bottom
            // padding.
            ImageLayout.FULL_BLEED -> {
                imageView.setMediaViewGroupForeground(getColorDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(true)
                flipButton.applyInvertedTint(true, false)
                overflowButton.applyInvertedTint(true, false)
                titleTextView.setTextColor(titleInvertedColor)
                marginLayoutParams(excerptTextView).topMargin = gap
                marginLayoutParams(buttonsContainerView).applyMargins(gap, 0, 0, gap)
                imageView.measureView(
                    MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(4 * layoutHeight / 5, MeasureSpec.AT_MOST)
                )
                imageAttributionTextView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                val yOffset = imageView.measuredHeightWithMargins + imageAttributionTextView.measuredHeightWithMargins
                excerptTextView.measureViewWithMargins(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    0, MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST), yOffset + paddingBottom
                )
                buttonsContainerView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                // The attribution gets the row width minus the buttons, since the two share a row
                // in onLayout.
                measureChildWithMargins(
                    attributionView, widthMeasureSpec,
                    buttonsContainerView.measuredWidthWithMargins, heightMeasureSpec, 0
                )
                titleTextView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
            }

            // The buttons are inverted because they sit on the image's edge, while the title and
            // attribution keep normal colours because they lie below it. Each column is (width -
            // gap) / 2, so width 1000 with a 16 px gap gives 492 px.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(getColorDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                flipButton.applyInvertedTint(true, false)
                overflowButton.applyInvertedTint(true, false)
                titleTextView.setTextColor(titleColor)
                marginLayoutParams(titleTextView).topMargin = gap
                marginLayoutParams(excerptTextView).topMargin = gap
                marginLayoutParams(buttonsContainerView).bottomMargin = gap
                buttonsContainerView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                val halfWidthSpec = MeasureSpec.makeMeasureSpec((width - gap) / 2, MeasureSpec.EXACTLY)

                attributionView.measureView(halfWidthSpec, heightMeasureSpec)
                val titleYOffset = attributionView.measuredHeightWithMargins
                titleTextView.measureViewWithMargins(halfWidthSpec, 0, heightMeasureSpec, titleYOffset)

                // The attribution and title heights are passed as height already used, so the
                // image can only take what is left and the text column still fits under it.
                val imageYOffset = titleYOffset + titleTextView.measuredHeightWithMargins
                imageView.measureViewWithMargins(
                    MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), 0,
                    heightMeasureSpec, imageYOffset
                )
                // The height left below the image is for the image attribution and the excerpt.
                val heightBelowImage = layoutHeight - imageView.measuredHeightWithMargins - paddingBottom
                val heightBelowImageSpec = MeasureSpec.makeMeasureSpec(heightBelowImage, MeasureSpec.AT_MOST)

                imageAttributionTextView.measureView(halfWidthSpec, heightBelowImageSpec)
                excerptTextView.measureViewWithMargins(halfWidthSpec, 0, heightBelowImageSpec, imageAttributionTextView.measuredHeightWithMargins)
            }

            // No darkening, since nothing overlaps the image. The image is exactly the content
            // width and at most three fifths of the content height, and each later child is given
            // the height used above it.
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                flipButton.applyInvertedTint(false, false)
                overflowButton.applyInvertedTint(false, false)
                titleTextView.setTextColor(titleColor)
                marginLayoutParams(titleTextView).topMargin = gap
                marginLayoutParams(buttonsContainerView).applyMargins(gap, gap, 0, 0)
                imageView.measureView(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(3 * height / 5, MeasureSpec.AT_MOST)
                )
                imageAttributionTextView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                var yOffset = imageView.measuredHeightWithMargins + imageAttributionTextView.measuredHeightWithMargins
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, yOffset)
                yOffset += attributionView.measuredHeightWithMargins
                buttonsContainerView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec,
                    buttonsContainerView.measuredWidthWithMargins, heightMeasureSpec, yOffset
                )
                yOffset += max(buttonsContainerView.measuredHeightWithMargins, titleTextView.measuredHeightWithMargins)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, yOffset)
            }

            // leftTextHeight is the attribution plus the title and buttons row; the image box is
            // half the width minus the gap, by the height left below that text.
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                flipButton.applyInvertedTint(false, false)
                overflowButton.applyInvertedTint(false, false)
                titleTextView.setTextColor(titleColor)
                marginLayoutParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)

                buttonsContainerView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                attributionView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                val yOffset = attributionView.measuredHeightWithMargins
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec,
                    buttonsContainerView.measuredWidthWithMargins, heightMeasureSpec, yOffset
                )
                val leftTextHeight = yOffset + max(buttonsContainerView.measuredHeightWithMargins, titleTextView.measuredHeightWithMargins)

                val rightImageWidth = (width - gap) / 2
                val rightImageHeight = height - leftTextHeight

                // The non-null assertion holds because this arrangement is chosen only when the
                // image had positive dimensions.
                val imageAspectRatio = image?.aspectRatio()!!
                val boxAspectRatio = rightImageWidth / rightImageHeight.toFloat()
                var imageWidth = rightImageWidth
                var imageHeight = rightImageHeight
                // The image is fitted into the box. For a 492x300 box (1.64), an image with aspect
                // ratio 2.0 keeps width 492 and becomes 246 tall, while a square image keeps
                // height 300 and becomes 300 wide. An image with aspect ratio 0.2 would be 60
                // wide, which is under 120, so the image and its credit are hidden.
                if (imageAspectRatio >= boxAspectRatio) {
                    imageHeight = (rightImageWidth / imageAspectRatio).toInt()
                } else {
                    imageWidth = (imageAspectRatio * rightImageHeight).toInt()
                    // Too narrow to be worth showing next to the text.
                    if (imageWidth < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                imageView.measureView(
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
                )
                val rightYOffset = imageView.measuredHeightWithMargins
                val rightXOffset = gap + imageView.measuredWidthWithMargins
                // The credit is no wider than the image, and the text plus the image height are
                // passed as height already used.
                imageAttributionTextView.measureViewWithMargins(
                    MeasureSpec.makeMeasureSpec(imageView.measuredWidthWithMargins, MeasureSpec.AT_MOST), 0,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), leftTextHeight + rightYOffset
                )
                // Keep the excerpt text clear of the image and its attribution in the top-right corner.
                excerptTextView.setCornerExclusion(
                    FLStaticTextView.Corner.TOP_RIGHT, width - rightXOffset,
                    rightYOffset + imageAttributionTextView.measuredHeightWithMargins
                )
                // The excerpt gets the full width below the left text; the corner exclusion set
                // just above is what keeps it clear of the image.
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec, 0,
                    heightMeasureSpec, leftTextHeight
                )
            }

            // The image is darkened and the buttons are inverted because onLayout places the
            // buttons over the image's top end.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(getColorDrawable(context, R.color.image_foreground_darkening))
                attributionView.setInverted(false)
                flipButton.applyInvertedTint(true, false)
                overflowButton.applyInvertedTint(true, false)
                titleTextView.setTextColor(titleColor)
                marginLayoutParams(buttonsContainerView).applyMargins(0, gap, gap, 0)
                buttonsContainerView.measureWithMargins(widthMeasureSpec, heightMeasureSpec)
                val halfWidthWithGapSpec = MeasureSpec.makeMeasureSpec((width - gap) / 2, MeasureSpec.AT_MOST)
                val fullHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)

                // The credit is first measured at half width only to reserve its height below the
                // image. The image is then measured within what remains, and the credit is
                // measured again at the image's actual width so it never runs wider than the
                // image.
                imageAttributionTextView.measureView(halfWidthWithGapSpec, fullHeightSpec)
                imageView.measureViewWithMargins(halfWidthWithGapSpec, 0, fullHeightSpec, imageAttributionTextView.measuredHeightWithMargins)
                val rightWidth = imageView.measuredWidthWithMargins
                imageAttributionTextView.measureView(
                    MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.AT_MOST), fullHeightSpec
                )
                // The text column's used width is the image column plus the gap. With width 1000,
                // a 400 px image and a 16 px gap, the attribution, title and excerpt get 584 px.
                val titleXOffset = gap + rightWidth
                measureChildWithMargins(
                    attributionView, widthMeasureSpec, titleXOffset,
                    heightMeasureSpec, 0
                )
                val titleYOffset = attributionView.measuredHeightWithMargins
                measureChildWithMargins(
                    titleTextView, widthMeasureSpec, titleXOffset,
                    heightMeasureSpec, titleYOffset
                )
                val excerptYOffset = titleYOffset + titleTextView.measuredHeightWithMargins
                measureChildWithMargins(
                    excerptTextView, widthMeasureSpec,
                    titleXOffset, heightMeasureSpec, excerptYOffset
                )
            }
        }

        // The card always reports exactly the sizes it was offered.
        setMeasuredDimension(layoutWidth, layoutHeight)
    }

    /**
     * Only stores the flag; it takes effect at the next onMeasure, and only when mustFullBleed is
     * true.
     */
    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    /**
     * The six arrangements onMeasure chooses between; each changes both how children are measured
     * and where onLayout places them.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }
}
