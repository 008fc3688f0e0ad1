/*
 * Feeds a RecyclerView from a list of section items and picks a header holder or a row holder by
 * each item's viewType. getItemViewType reads the item's viewType. onCreateViewHolder maps 0 to a
 * header holder and 1 to a row holder. onBindViewHolder hands the item at that position to the
 * holder's bind, which casts or matches it to its concrete kind. Holders are recycled, so the
 * ServiceCardItem and ActionRow branches set every view they use instead of relying on what an
 * earlier bind left.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeUtils
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

class SectionItemAdapter : RecyclerView.Adapter<SectionItemAdapter.BindableViewHolder>() {

    /**
     * Count, view type and binding all read from this list by position. Reassigning it does not
     * call any notify method here.
     */
    var items: List<SectionListItem> = emptyList()

    /**
     * Any viewType other than 0 or 1 throws, so every item must report one of these two values.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder =
        when (viewType) {
            // 0: header items, 1: action and service rows
            0 -> HeaderViewHolder(parent)
            1 -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }

    /**
     * The view type and the bind use the same position, so the holder built for
     * items[position].viewType receives that same item.
     */
    override fun onBindViewHolder(holder: BindableViewHolder, position: Int) =
        holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    /**
     * Keeps onBindViewHolder independent of item kind, because each holder decides how to read the
     * item it is given.
     */
    abstract class BindableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: SectionListItem)
    }

    private class HeaderViewHolder(parent: ViewGroup) : BindableViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)
    ) {
        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        override fun bind(item: SectionListItem) {
            // This cast is unchecked: an item of view type 0 that is not an ActionListItem throws
            // ClassCastException here.
            val headerItem = item as ActionListItem
            titleView.text = headerItem.title
            ThemeUtils.setTextOrGone(actionView, headerItem.actionName)
            // The click listener is attached whether or not any action text is shown.
            actionView.setOnClickListener { headerItem.doAction() }
        }
    }

    private class ItemViewHolder(parent: ViewGroup) : BindableViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
    ) {
        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionView: ImageView = itemView.findViewById(R.id.list_item_action)

        override fun bind(item: SectionListItem) {
            // Only these three kinds are matched. Any other item with view type 1 falls through,
            // and the views keep whatever the previous bind set.
            when (item) {
                is ActionListItem -> {
                }
                is ServiceCardItem -> {
                    // clipRound returns a builder of the same type, so loader is reassigned. Round
                    // clipping is applied only when the item asks for it.
                    var loader = ImageLoader.with(itemView.context).placeholder(item.placeholderResId)
                    if (item.clipRound) {
                        loader = loader.clipRound()
                    }
                    // A non-null validImage takes precedence over item.image. Only when validImage
                    // is null does item.image go through loadImage.
                    val validImage = item.validImage
                    if (validImage != null) {
                        loader.load(validImage).into(iconView)
                    } else {
                        loader.loadImage(item.image).into(iconView)
                    }
                    // Each bind sets the badge explicitly to visible or gone, because a recycled
                    // holder may still show a badge from another item.
                    FlipboardManager.getInstance().let { manager: FlipboardManager ->
                        manager.getBadgeUrl(item.service)?.let { badgeUrl: String ->
                            badgeView.setBadgeUrl(badgeUrl)
                            badgeView.visibility = View.VISIBLE
                        } ?: run {
                            badgeView.visibility = View.GONE
                        }
                    }
                    titleView.text = item.title
                    ThemeUtils.setTextOrGone(descriptionView, item.description)
                    itemView.setOnClickListener { item.openItem() }
                    // A zero resource id means the item has no action icon, so the action view is
                    // hidden.
                    if (item.actionIconResId != 0) {
                        // Tints the drawable only when actionIconTintColorResId is nonzero. The
                        // let chain then passes the result, even a null drawable, straight to
                        // setImageDrawable and makes the view visible.
                        itemView.context.let { context: Context ->
                            ThemeUtils.getDrawable(context, item.actionIconResId)?.let { drawable: Drawable ->
                                if (item.actionIconTintColorResId != 0)
                                    ThemeUtils.tint(drawable, ThemeUtils.getColor(itemView.context, item.actionIconTintColorResId))
                                else drawable
                            }
                        }.let { drawable: Drawable? ->
                            actionView.setImageDrawable(drawable)
                            actionView.visibility = View.VISIBLE
                        }
                    } else {
                        actionView.visibility = View.GONE
                    }
                    // This listener is set even when the action view is gone. If doAction is null,
                    // a tap does nothing.
                    actionView.setOnClickListener { item.doAction?.invoke() }
                }
                is ActionRow -> {
                    iconView.setImageResource(item.actionIconResId)
                    // An ActionRow has no badge or trailing action, so both are hidden in case the
                    // recycled holder last showed them for a service card.
                    badgeView.visibility = View.GONE
                    titleView.text = item.actionName
                    ThemeUtils.setTextOrGone(descriptionView, item.actionDescription)
                    actionView.visibility = View.GONE
                    itemView.setOnClickListener { item.doAction() }
                }
            }
        }
    }
}
