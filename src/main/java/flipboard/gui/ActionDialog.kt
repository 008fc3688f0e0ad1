/*
 * Builds a swipeable dialog around an EduSheetView that shows a title, a description and up to two
 * action buttons. The companion factories build each instance, fill in the text, attach the view
 * and set the dismiss flags. Callers then chain the action setters, each of which returns the same
 * dialog, and call show last. A button click closes the dialog before its callback runs.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import util.applyText

/**
 * The constructor is private, so every instance comes from the factories, which attach the content
 * view before any setter or show call.
 */
class ActionDialog private constructor(private val activity: Activity) {
    private val dialog = SwipeDialog(activity)

    private val contentView = EduSheetView(activity)

    fun setOnDismissListener(onDismiss: () -> Unit) = apply { dialog.setOnDismissListener { onDismiss() } }

    fun setPrimaryAction(
        @StringRes actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = { }
    ) = apply { setPrimaryActionText(activity.getString(actionPrimaryResId), onPrimaryActionClick) }

    fun setPrimaryActionText(
        actionPrimaryText: CharSequence,
        onPrimaryActionClick: () -> Unit
    ) = apply {
        // Each action setter both labels and reveals its button, so one that is never set keeps
        // whatever visibility EduSheetView gives it.
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.text = actionPrimaryText
        contentView.actionButtonPrimary.setOnClickListener {
            // Dismissing first means the callback runs with the dialog already closed, so it can
            // open another dialog without stacking.
            dialog.dismiss()
            onPrimaryActionClick()
        }
    }

    fun setSecondaryAction(
        @StringRes actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = {}
    ) = apply { setSecondaryActionText(activity.getString(actionSecondaryResId), onSecondaryActionClick) }

    fun setSecondaryActionText(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = {}
    ) = apply {
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.text = actionSecondaryText
        contentView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
    }

    fun show() {
        // Does nothing once the activity is finishing, so a late show() call after teardown is
        // skipped.
        if (!activity.isFinishing) dialog.show()
    }

    companion object {
        fun create(
            activity: Activity,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialog = createWithText(activity, activity.getString(titleResId), activity.getString(descriptionResId), swipeDismissable, cancelable, enableClickableLinks)

        fun createWithText(
            activity: Activity,
            titleText: CharSequence,
            descriptionText: CharSequence,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialog =
            ActionDialog(activity).apply {
                contentView.titleTextView.applyText(titleText)
                contentView.descriptionTextView.applyText(descriptionText)
                if (enableClickableLinks) {
                    // Without LinkMovementMethod, link spans in the description render but do not
                    // react to taps.
                    contentView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
                }
                dialog.setContentView(contentView)
                dialog.setSwipeDismissable(swipeDismissable)
                dialog.setCancelable(cancelable)
            }
    }
}
