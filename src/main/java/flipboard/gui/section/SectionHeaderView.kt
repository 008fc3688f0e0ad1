/*
 * Fills one inflated header layout in one of several modes. Each bind method writes the same title
 * and subtitle views through showTitle; bindCompactHeader also sets the follow button and the
 * subsections bar, while bindSubsectionTitle only touches the subsection row. Child views are
 * looked up lazily, on first use, so the layout must be inflated before any bind call. setToolbar
 * handles the toolbar separately and keeps it at index 0.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import ext.ColorFilters
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.SubsectionsBar
import flipboard.space.TopicSpaceSubsectionsBar
import theme.ThemeUtils

/**
 * The header of a section page (the root of R.layout.section_header). It holds the page's toolbar on top and,
 * below it, the header the page asks for: a large title (title pages), a preview title, a franchise title, a
 * compact topic header with its subsections, or a subsection's title with an up button.
 */
class SectionHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var currentToolbar: FLToolbar? = null
    /**
     * Each lookup runs once, on first use, and its result is kept.
     */
    private val subsectionRow: View by lazy { findViewById(R.id.section_header_subsection_row) }
    private val upButton: ImageView by lazy { findViewById(R.id.section_header_up) }
    private val subsectionTitle: TextView by lazy { findViewById(R.id.section_header_subsection_title) }
    private val subsectionArrow: ImageView by lazy { findViewById(R.id.section_header_drop_arrow) }
    private val titleView: TextView by lazy { findViewById(R.id.section_header_title) }
    private val subtitleView: TextView by lazy { findViewById(R.id.section_header_subtitle) }
    private val followButton: FollowButton by lazy { findViewById(R.id.section_header_follow) }
    private val subsectionsBar: TopicSpaceSubsectionsBar by lazy { findViewById(R.id.section_header_subsections) }

    init {
        orientation = VERTICAL
    }

    /** The toolbar this header holds, while it holds one. */
    val toolbar: FLToolbar?
        get() = currentToolbar?.takeIf { it.parent === this }

    /** Puts [toolbar] on top of the header, in place of the one it held. */
    fun setToolbar(toolbar: FLToolbar) {
        // Removes the old toolbar only if it is a different toolbar and still a child of this
        // header; one that another parent has taken is left alone.
        currentToolbar?.takeIf { it !== toolbar && it.parent === this }?.let { removeView(it) }
        // Adding the same toolbar again is skipped. A toolbar that belongs to another parent must
        // be detached first, because addView throws for a child that already has a parent.
        if (toolbar.parent !== this) {
            // Index 0 keeps the toolbar above every header row.
            addView(toolbar, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        currentToolbar = toolbar
    }

    /**
     * The compact header of a topic: its title, a follow button, and the bar of its subsections (when it has any)
     * with [section] marked. Picking a subsection calls [onSubsectionSelected].
     */
    fun bindCompactHeader(
        section: Section,
        parentSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: SubsectionsBar.SubsectionsBarState?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // A subsection shows its parent's title and follow button, while the bar still marks the
        // subsection itself.
        val titled = parentSection ?: section
        showTitle(titled.getTitle(), null)
        val repository = FlipboardManager.getInstance().getSectionRepository()
        // A read-only repository hides the button even for a section that can be followed.
        if (titled.canFollow(repository) && !repository.isReadOnly()) {
            followButton.section = titled
            followButton.from = navFrom
            followButton.visibility = View.VISIBLE
        } else {
            followButton.visibility = View.GONE
        }
        if (!subsections.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            // With a null onSubsectionSelected, picking a subsection does nothing here.
            subsectionsBar.setSubsections(subsections, section.getRemoteId(), subsectionsBarState) { onSubsectionSelected?.invoke(it) }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }

    /** The large title of a title page. */
    fun bindTitleHeader(section: Section) {
        showTitle(section.getTitle(), null)
    }

    /** The title of a section shown as a preview, marked as one. */
    fun bindPreviewHeader(section: Section) {
        showTitle(section.getTitle(), resources.getString(R.string.preview_label))
    }

    /** The title of a franchise (a series of stories) and the place of this page in it. */
    fun bindFranchiseHeader(section: Section, franchiseMeta: FranchiseMeta?) {
        // Example: index 2 and count 5 without a detail title give the position string with 3 and
        // 5. A detail title takes precedence over the position, and a count of 1 falls back to the
        // section title.
        val subtitle = when {
            franchiseMeta == null -> section.getTitle()
            !franchiseMeta.detailTitle.isNullOrBlank() -> franchiseMeta.detailTitle
            franchiseMeta.count > 1 -> resources.getString(R.string.franchise_page_position, franchiseMeta.index + 1, franchiseMeta.count)
            else -> section.getTitle()
        }
        // The franchise's title, when set, replaces the section title on the main line.
        showTitle(franchiseMeta?.title ?: section.getTitle(), subtitle)
    }

    /**
     * A subsection's [title] in [tint], with an up button that runs [onUpClickListener]; tapping the title runs
     * [onTitleClick] (which opens the list of subsections).
     */
    fun bindSubsectionTitle(title: CharSequence?, tint: Int, onUpClickListener: OnClickListener, onTitleClick: () -> Unit) {
        subsectionRow.visibility = View.VISIBLE
        // One tint colours the up button, the subsection title and the drop arrow.
        upButton.setColorFilter(ColorFilters.tint(tint))
        upButton.setOnClickListener(onUpClickListener)
        subsectionTitle.text = title
        subsectionTitle.setTextColor(tint)
        // The title and the arrow share one click action, so tapping either opens the subsection
        // list.
        subsectionTitle.setOnClickListener { onTitleClick() }
        subsectionArrow.setColorFilter(ColorFilters.tint(tint))
        subsectionArrow.setOnClickListener { onTitleClick() }
    }

    private fun showTitle(title: CharSequence?, subtitle: CharSequence?) {
        titleView.text = title
        // Every bind resets the colour to the theme's primary text.
        titleView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.textPrimary))
        // A blank title hides the view so that it takes no space.
        titleView.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
        subtitleView.text = subtitle
        subtitleView.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
