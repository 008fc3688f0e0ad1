/*
 * Renders one audio feed item as a dark, inverted card. bind fills the title, duration, subtitle,
 * source icon and action bar, then loads the item image and replaces the view background with a
 * blurred, darkened copy of it. The play overlay starts playback in a coroutine tied to the
 * nearest lifecycle owner. While the view is attached, a ServiceStore listener swaps the overlay
 * between the play and pause icons. bind must run before getItem or a play click, since item is
 * lateinit and validItem is only set there.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionSubtitles
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import helpers.GroupType
import helpers.findLifecycleOwner
import items.ValidItem
import kotlinx.coroutines.launch
import media.ServiceStore
import rxhelpers.subscribeOnIo
import rxhelpers.toObservable
import rxsupport.EmptyObserver
import rxsupport.OptionalValue
import rxsupport.bindLifecycle
import uitools.ThemeUtils

class AudioView constructor(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs),
        PostItemHost {
    private val titleView: TextView by bindView(R.id.item_title)
    private val durationView: TextView by bindView(R.id.item_duration)
    private val subtitleView: TextView by bindView(R.id.item_subtitle)
    private val serviceIconView: ImageView by bindView(R.id.item_service_icon)
    private val imageView: FLMediaView by bindView(R.id.item_image)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)

    private val playOverlay: ImageView by bindView(R.id.item_play_overlay)

    /**
     * Set by bind; its id is compared with the id reported by the player to choose the overlay
     * icon.
     */
    private var validItem: ValidItem<FeedItem>? = null

    override fun getView(): AudioView = this

    private lateinit var item: FeedItem

    override fun getItem() = item

    /**
     * Replaces any earlier click listener, so after a rebind a click always uses the latest
     * section.
     */
    private fun bindPlayOverlay(section: Section) {
        playOverlay.setOnClickListener {
            onPlayClicked(this, section, it)
        }
    }

    private fun updatePlayOverlay(itemId: String, isPlaying: Boolean) {
        // Only the item this view shows gets the pause icon; when another item plays or playback
        // stops, the play icon comes back. If validItem is null, no id matches and the play icon
        // stays.
        val isCurrentItem = validItem?.id == itemId
        playOverlay.setImageResource(
            if (isCurrentItem && isPlaying) {
                R.drawable.audio_pause_button_inverted
            } else {
                R.drawable.audio_play_button_inverted
            }
        )
    }

    override fun usesInvertedStyle() = true

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        // When the conversion gives null, `validItem` stays null. Play clicks then do nothing.
        validItem = item.toValidItem(false)
        titleView.setText(item.title)

        // Non-positive durations become null, which hides the duration view below; for example 0
        // gives null, while a positive value is formatted by GroupType.
        val duration = item.duration.takeIf { it > 0} ?.let { GroupType.formatDuration(it) }

        durationView.text = duration
        durationView.isVisible = duration != null

        setBackgroundColor(ThemeUtils.getColor(context, R.color.true_black))

        // With no available image nothing is loaded, and the background keeps the solid black set
        // above.
        item.availableImage?.let {
            ImageLoader.get(context).load(it)
                .into(imageView)
                .toObservable()
                .map {
                    // Draws the loaded drawable into a bitmap of its intrinsic size, blurs it,
                    // then darkens it with a tint. If the image view has no drawable, the chain
                    // yields null, which is wrapped so the stream can still emit it.
                    OptionalValue(
                        imageView.drawable
                            ?.let { drawable ->
                                Bitmap.createBitmap(
                                    drawable.intrinsicWidth,
                                    drawable.intrinsicHeight,
                                    Bitmap.Config.ARGB_8888
                                ).also { bm ->
                                    drawable.draw(Canvas(bm))
                                }
                            }
                            ?.let { bm ->
                                SectionSubtitles.blurBitmap(context, bm, 250)
                            }
                            ?.let { bitmap ->
                                BitmapDrawable(resources, bitmap)
                                    .also { drawable ->
                                        ThemeUtils.applyTint(
                                            drawable,
                                            ThemeUtils.getColor(context, R.color.image_foreground_darkening),
                                            BlendModeCompat.DARKEN
                                        )
                                    }
                            })


                }
                .subscribeOnIo()
                .bindLifecycle(this)
                .doOnNext {
                    // A null value clears the black background set earlier in bind.
                    background = it.value
                }
                .subscribe(EmptyObserver())
        }

        // With no subtitle, both the subtitle and the service icon are hidden, so a recycled view
        // does not show the previous item's values.
        val subtitle = SectionSubtitles.subtitleFor(item)

        if (subtitle != null) {
            subtitleView.text = subtitle
            subtitleView.isVisible = true

            // Show the service icon only for SoundCloud items.
            val service: ConfigService? = FlipboardManager.instance.configServiceForDomain(item.sourceDomain)
            if (service != null && service.id == "soundcloud") {
                serviceIconView.isVisible = true
                ImageLoader.get(context).load(service.icon).into(serviceIconView)
            } else {
                serviceIconView.isVisible = false
            }
        } else {
            subtitleView.isVisible = false
            serviceIconView.isVisible = false
        }

        // Matches usesInvertedStyle so the action bar is drawn for the dark background.
        itemActionBar.setInverted(true)

        itemActionBar.bind(section, item, this)

        bindPlayOverlay(section)
    }

    private fun onPlayClicked(audioView: AudioView, section: Section, view: View) {
        // The coroutine runs in the owner's lifecycleScope, so it is cancelled when that owner is
        // destroyed.
        audioView.validItem?.let { validItem ->
            audioView.findLifecycleOwner().lifecycleScope.launch {
                playItem(audioView, validItem, section)
            }
        }
    }

    /**
     * Keeps the play overlay in sync with the player state while attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ServiceStore.get(context).addListener(::updatePlayOverlay)
    }

    override fun onDetachedFromWindow() {
        // Removes the listener added on attach, so a detached view stops receiving player updates.
        ServiceStore.get(context).removeListener(::updatePlayOverlay)
        super.onDetachedFromWindow()
    }

    /**
     * Returns false for every offset, which is otherwise ignored.
     */
    override fun setTopOffset(offset: Int) = false

    fun setFullBleedIntoHeader(fullBleedIntoHeader: Boolean) {
        // Only the top padding varies. It is the action bar height when the flag is set and the
        // manager reports an overlay action bar, and zero otherwise.
        setPadding(
            0,
            if (fullBleedIntoHeader && FlipboardManager.instance.usesOverlayActionBar()) resources.getDimensionPixelSize(R.dimen.action_bar_height) else 0,
            0,
            0
        )
    }
}
