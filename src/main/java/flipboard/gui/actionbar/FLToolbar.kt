/*
 * Extends the AppCompat Toolbar with three views at the end (follow button, personalize button,
 * preview label) built in init, a divider drawn along the bottom, and two levels of menu dispatch.
 * The inverted attribute is read once and picks the colours of the divider, text, follow button
 * and navigation icon. Callers bind a section, then pick an end view with setFollowState,
 * setupPersonalizeButton or showPreviewActions. Only setupPersonalizeButton hides another view;
 * the other calls leave the others as they are.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.service.Section
import theme.ThemeUtils
import util.findActivity

/**
 * A section page's toolbar: the section's title view, its menu, an up button, and a follow or a personalize
 * button at the end. Taps on menu items go to the page's listener first, then to the listeners added with
 * [addMenuItemClickListener], until one handles them. The inverted kind (light on dark) comes from
 * R.layout.toolbar_inverted, the regular one from R.layout.toolbar_regular.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    /**
     * Read once from the styled attributes during construction and fixed from then on.
     */
    private val inverted: Boolean
    private val menuItemClickListeners = mutableListOf<OnMenuItemClickListener>()
    private var pageMenuItemClickListener: OnMenuItemClickListener? = null
    private val followButton: FollowButton
    private val personalizeButton: TextView
    private val previewLabel: TextView
    private var dividerEnabled = true
    private val dividerPaint: Paint
    private var section: Section? = null

    /** The custom title view set with [setCustomTitleView], if any. */
    var titleView: View? = null
        private set

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar)
        inverted = a.getBoolean(R.styleable.FLToolbar_inverted, false)
        // The typed array is recycled as soon as the flag is read.
        a.recycle()
        dividerPaint = Paint().apply {
            color = ThemeUtils.getColor(context, if (inverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)
            strokeWidth = resources.getDimension(R.dimen.toolbar_divider_height)
        }
        setWillNotDraw(false)
        // Every menu tap goes through dispatchMenuItemClick; setting another listener directly
        // would replace this routing.
        setOnMenuItemClickListener { item -> dispatchMenuItemClick(item) }
        // A lambda, so each view gets its own LayoutParams, placed at the end and centred
        // vertically.
        val endParams = { LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL) }
        followButton = FollowButton(context).apply {
            visibility = View.GONE
            setInverted(inverted)
        }
        addView(followButton, endParams())
        personalizeButton = TextView(context).apply {
            visibility = View.GONE
            setText(R.string.personalize_button)
            setTextColor(ThemeUtils.getColor(context, if (inverted) R.color.toolbar_text_inverted else R.color.toolbar_text))
            val padding = resources.getDimensionPixelSize(R.dimen.toolbar_button_padding)
            setPadding(padding, padding, padding, padding)
            // A tap works as the section menu's personalize item, which the screen's menu listener handles.
            setOnClickListener { menu.findItem(R.id.section_personalize)?.let { dispatchMenuItemClick(it) } }
        }
        addView(personalizeButton, endParams())
        previewLabel = TextView(context).apply {
            visibility = View.GONE
            setText(R.string.preview_label)
            setTextColor(ThemeUtils.getColor(context, if (inverted) R.color.toolbar_text_inverted else R.color.toolbar_text))
        }
        addView(previewLabel, endParams())
    }

    fun isInverted(): Boolean = inverted

    private fun dispatchMenuItemClick(item: MenuItem): Boolean {
        if (pageMenuItemClickListener?.onMenuItemClick(item) == true) return true
        // Iterates over a copy, so a listener that adds another during the call does not break the
        // loop. any stops at the first listener that returns true, so later ones never see that
        // tap.
        return menuItemClickListeners.toList().any { it.onMenuItemClick(item) }
    }

    /** Adds a listener for menu taps (one listener is added once). */
    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        // A listener already present, by equals, is skipped, so it never runs twice for one tap;
        // nothing here removes listeners.
        if (listener !in menuItemClickListeners) {
            menuItemClickListeners.add(listener)
        }
    }

    /** The listener of the page that now shows this toolbar; it replaces the one of the page that showed it before. */
    fun setPageMenuItemClickListener(listener: OnMenuItemClickListener?) {
        pageMenuItemClickListener = listener
    }

    /** Adds the items of the menu resource [menuRes]. */
    fun addMenu(menuRes: Int) {
        inflateMenu(menuRes)
    }

    fun setMenuItemVisible(id: Int, visible: Boolean) {
        menu.findItem(id)?.isVisible = visible
    }

    fun setMenuItemTitle(id: Int, title: String) {
        menu.findItem(id)?.title = title
    }

    /** Shows or hides the item [id]; [showAsAction] is a MenuItem.SHOW_AS_ACTION_* value (0 keeps it in the overflow). */
    fun showMenuItem(id: Int, visible: Boolean, showAsAction: Int) {
        menu.findItem(id)?.let { item ->
            item.isVisible = visible
            item.setShowAsAction(showAsAction)
        }
    }

    /** Puts the layout [layoutRes] in the title's place. */
    fun setCustomTitleView(layoutRes: Int) {
        // The previous custom title is removed first, so calls replace it instead of stacking. The
        // new one wraps its width, fills the height and sits at the start.
        titleView?.let { removeView(it) }
        val view = LayoutInflater.from(context).inflate(layoutRes, this, false)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
        titleView = view
    }

    /** Shows [section]'s title (in the custom title view when there is one) and follows it with the follow button. */
    fun bindSection(section: Section) {
        this.section = section
        // With a custom title, the text goes into its header_title TextView, and one without that
        // view shows no title. The built-in title is used only when there is no custom view.
        val titleText = titleView?.findViewById<View>(R.id.header_title)
        if (titleText is TextView) {
            titleText.text = section.getTitle()
        } else if (titleView == null) {
            title = section.getTitle()
        }
        // The follow button tracks the section even while hidden; its visibility does not change
        // here.
        followButton.section = section
    }

    /**
     * Shows the up button when [showUp]: it closes the screen, or runs [upClickListener] when one is given. When
     * another app opened the screen, the button shows a close icon instead, as it leaves the app.
     */
    fun setupNavigation(showUp: Boolean, isOpenedFromThirdParty: Boolean, upClickListener: OnClickListener?) {
        if (!showUp) {
            navigationIcon = null
            setNavigationOnClickListener(null)
            return
        }
        setNavigationIcon(if (isOpenedFromThirdParty) R.drawable.ic_close else R.drawable.ic_back)
        // The tint is applied to the icon just set, so any later icon change would need it again.
        navigationIcon?.setTint(ThemeUtils.getColor(context, if (inverted) R.color.toolbar_text_inverted else R.color.toolbar_text))
        navigationContentDescription = resources.getString(if (isOpenedFromThirdParty) R.string.close_button else R.string.back_button)
        // By default the up button finishes the activity that holds the toolbar.
        setNavigationOnClickListener(upClickListener ?: OnClickListener { findActivity().finish() })
    }

    /** Shows the follow button for [section], telling the follow it is made from [navFrom]. */
    fun setFollowState(section: Section, navFrom: String) {
        followButton.section = section
        followButton.from = navFrom
        followButton.visibility = View.VISIBLE
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton.visibility = visibility
    }

    fun getFollowButton(): FollowButton = followButton

    /** Shows the personalize button for [section] in place of the follow button. */
    fun setupPersonalizeButton(section: Section) {
        this.section = section
        // Follow is hidden here, but hidePersonalizeButton does not bring it back.
        followButton.visibility = View.GONE
        personalizeButton.visibility = View.VISIBLE
    }

    fun hidePersonalizeButton() {
        personalizeButton.visibility = View.GONE
    }

    fun isPersonalizeButtonShown(): Boolean = personalizeButton.visibility == View.VISIBLE

    /** Marks the section as a preview, with the follow button to take it. */
    fun showPreviewActions(section: Section, navFrom: String) {
        previewLabel.visibility = View.VISIBLE
        setFollowState(section, navFrom)
    }

    fun hidePreviewActions() {
        // Only the label is hidden; the follow button shown by showPreviewActions stays visible.
        previewLabel.visibility = View.GONE
    }

    fun isPreviewShown(): Boolean = previewLabel.visibility == View.VISIBLE

    /** Whether a line is drawn along the bottom of the toolbar. */
    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        // Redraws at once, so the line appears or disappears straight away.
        invalidate()
    }

    fun isDividerEnabled(): Boolean = dividerEnabled

    override fun dispatchDraw(canvas: Canvas) {
        // The line is drawn after the children, so it lies over them.
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // The line is centred half a stroke above the bottom edge, so the whole stroke stays
            // inside the view; a 2px stroke is drawn at height minus 1.
            val y = height - dividerPaint.strokeWidth / 2
            canvas.drawLine(0f, y, width.toFloat(), y, dividerPaint)
        }
    }
}
