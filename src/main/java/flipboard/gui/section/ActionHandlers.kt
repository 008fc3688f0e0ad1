/*
 * Maps each ActionType to a handler. createDispatcher captures the provider lambdas and returns a
 * function of (actionType, external) that calls dispatchAction. Each handler switches on its
 * target's subtype and forwards to ShareUtils, FeedItemMenus, CommentActions or the network API.
 * The activity, section, navFrom and promoted flag come from SectionNavArgs. Only the Mastodon
 * boost makes its own network request, and it completes asynchronously.
 */
package flipboard.gui.section

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import comments.CommentActions
import flipboard.service.FlipboardManager
import flipboard.util.ShareUtils
import rxhelpers.observeOnMain
import rxhelpers.subscribeOnIo
import rxsupport.EmptyObserver
import uitools.ThemeUtils

/**
 * Routes item and section actions (like, comment, flip, share, repost, boost) to their handlers.
 */
object ActionHandlers {

    /**
     * Perform a share operation based on the information provided.
     */
    @JvmStatic
    fun performShare(navArgs: SectionNavArgs, target: ShareSheetTarget) {
        // Each branch passes `navArgs` values plus its own target. A section share takes its
        // section from `target`, not from `navArgs.section`.
        when (target) {
            is ShareSheetTarget.FeedItemTarget -> ShareUtils.shareItem(
                navArgs.flipboardActivity,
                target.item,
                navArgs.section,
                navArgs.navFrom,
                target.sheetTitleResId,
                target.useTemporaryBackground,
                navArgs.isNavFromItemPromoted
            )

            is ShareSheetTarget.SectionTarget -> ShareUtils.shareSection(
                navArgs.flipboardActivity,
                target.section,
                navArgs.navFrom,
                target.sheetTitleResId
            )
        }
    }

    /**
     * Perform a flip operation based on the information provided.
     */
    @JvmStatic
    fun performFlip(navArgs: SectionNavArgs, target: FlipTarget) {
        // A null `externalServiceId` flips under the "flipboard" service id. A section flip
        // ignores `topicName`.
        when (target) {
            is FlipTarget.FlipItemTarget -> ShareUtils.flipItem(
                navArgs.flipboardActivity,
                target.externalServiceId ?: "flipboard",
                navArgs.section,
                target.item,
                navArgs.navFrom,
                target.topicName,
                navArgs.isNavFromItemPromoted
            )

            is FlipTarget.FlipSectionTarget -> ShareUtils.flipSection(
                navArgs.flipboardActivity,
                target.section,
                navArgs.navFrom
            )

            is FlipTarget.FlipUrlTarget -> ShareUtils.flipUrl(
                navArgs.flipboardActivity,
                target.url,
                navArgs.section,
                navArgs.navFrom
            )
        }
    }

    /**
     * Open the overflow menu for the specified view and item.
     */
    @JvmStatic
    fun openOverflowMenu(navArgs: SectionNavArgs, target: ShareBarConfig) {
        // This does nothing when `navArgs.section` is null or `target` is not a feed-item share bar.
        when (target) {
            is ShareBarConfig.FeedItemShareBar ->
                navArgs.section?.let {
                    // The like, flip and share visibility flags come from the share bar config.
                    // The scrolling state and promoted flag come from navArgs, and `it` is the
                    // non-null section.
                    FeedItemMenus.showOverflowMenu(
                        navArgs.flipboardActivity,
                        target.anchorView,
                        target.item,
                        it,
                        target.showLike,
                        target.showFlip,
                        target.showShare,
                        navArgs.isScrolling,
                        navArgs.isNavFromItemPromoted
                    )
                }
        }
    }


    /**
     * Like an item provided in `target`.
     */
    fun likeItem(navArgs: SectionNavArgs, target: ItemViewHolder) {
        // A target other than FeedItemViewHolder does nothing here.
        when (target) {
            is ItemViewHolder.FeedItemViewHolder -> {
                // The service passed on is the view holder's own, not the section's.
                navArgs.section?.let {
                    // Nothing happens when `navArgs.section` is null, so a like without a section
                    // is dropped.
                    ShareUtils.likeItem(
                        navArgs.flipboardActivity,
                        it,
                        target.item,
                        navArgs.navFrom,
                        target.itemView,
                        target.service,
                        navArgs.isNavFromItemPromoted
                    )
                }
            }
        }
    }

    /**
     * Open the in-flipboard comments for the provided item navArgs.
     */
    @JvmStatic
    fun openComment(
        navArgs: SectionNavArgs,
        target: CommentInfo,
        openFromCustomTabs: Boolean = false
    ) {
        // `openFromCustomTabs` defaults to false. The dispatcher never passes it, so dispatched
        // comment opens always use false.
        when (target) {
            is CommentInfo.ItemComment ->
                navArgs.section?.let {
                    // Comment type, level and parent commentary all come from the target. navArgs
                    // supplies only the activity, section and navFrom.
                    CommentActions.openComment(
                        navArgs.flipboardActivity,
                        it,
                        target.item,
                        navArgs.navFrom,
                        target.commentType,
                        target.level,
                        target.parentCommentary,
                        openFromCustomTabs
                    )
                }
        }
    }

    /**
     * Like an in-flipboard comment
     */
    fun likeComment(
        navArgs: SectionNavArgs,
        target: CommentInfo
    ) {
        // Any CommentInfo other than ItemComment is ignored.
        when (target) {
            is CommentInfo.ItemComment ->
                navArgs.section?.let {
                    // Both comment actions need a non-null `navArgs.section`. Otherwise the call
                    // is skipped.
                    CommentActions.likeComment(
                        navArgs.flipboardActivity,
                        it,
                        target.item,
                        navArgs.navFrom,
                        target.parentCommentary
                    )
                }
        }
    }

    /**
     * Flip an in-flipboard comment.
     */
    fun flipComment(
        navArgs: SectionNavArgs,
        target: CommentInfo
    ) {
        when (target) {
            is CommentInfo.ItemComment ->
                navArgs.section?.let {
                    // Same shape as likeComment. The parent commentary tells CommentActions which
                    // comment is flipped.
                    CommentActions.flipComment(
                        navArgs.flipboardActivity,
                        it,
                        target.item,
                        navArgs.navFrom,
                        target.parentCommentary
                    )
                }
        }
    }

    /**
     * Tell the user that the item has been shared, if the item's service has a title for that.
     */
    private fun showShareAlert(target: FeedItemBox, navArgs: SectionNavArgs) {
        // A toast appears only when the item's service config has a past-tense share title. A null
        // title shows nothing.
        FlipboardManager.instance.configServiceById(target.item.service).pastTenseShareAlertTitle()
            ?.let { title ->
                ThemeUtils.showToast(navArgs.flipboardActivity, title)
            }
    }

    /**
     * (Re)share an item to Mastodon.
     */
    fun boostToMastodon(
        navArgs: SectionNavArgs,
        target: FeedItemBox
    ) {
        // For a flipped item, the boost targets the attributed original's `socialActivityId`. An
        // item with no attribution item boosts itself.
        val flipAttributionItem = target.item.flipAttributionItem ?: target.item
        // The request runs on the IO scheduler. Completion is observed on main, so the toast is
        // shown from the main thread.
        FlipboardManager.instance.networkClient().api()
            .share(flipAttributionItem.socialActivityId)
            .observeOnMain()
            .subscribeOnIo()
            .doOnComplete {
                // This runs only on completion, so the alert appears after the share request
                // finishes.
                showShareAlert(target, navArgs)
            }.subscribe(EmptyObserver<Unit>())
    }

    /**
     * Open the section that `link` points to.
     */
    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        // `navFrom` is passed through to the launcher unchanged.
        SectionLauncher.fromSectionLink(link).startSectionWithOptions(
            context,
            navFrom
        )
    }

    /**
     * Create a dispatcher that runs the action for an action type with the supplied providers.
     */
    fun createDispatcher(
        provideNavArgs: () -> SectionNavArgs,
        provideLikeInfo: () -> ItemViewHolder,
        provideCommentInfo: () -> CommentInfo,
        provideFlipInfo: () -> FlipTarget,
        provideShareInfo: () -> ShareSheetTarget,
        provideExternalRepostInfo: () -> FlipTarget,
        provideMastodonBoostInfo: () -> FeedItemBox
    ): (ActionType, Boolean) -> Unit = { actionType, external ->
        dispatchAction(
            provideNavArgs,
            provideCommentInfo,
            provideLikeInfo,
            provideFlipInfo,
            provideShareInfo,
            provideExternalRepostInfo,
            provideMastodonBoostInfo,
            actionType,
            external
        )
    }

    /**
     * Run the action for `actionType`; `external` switches like and flip to their comment variants.
     */
    private fun dispatchAction(
        provideNavArgs: () -> SectionNavArgs,
        provideCommentInfo: () -> CommentInfo,
        provideLikeInfo: () -> ItemViewHolder,
        provideFlipInfo: () -> FlipTarget,
        provideShareInfo: () -> ShareSheetTarget,
        provideExternalRepostInfo: () -> FlipTarget,
        provideMastodonBoostInfo: () -> FeedItemBox,
        actionType: ActionType,
        external: Boolean
    ) = when (actionType) {
        // Each provider is invoked only inside the branch taken. Info is fetched fresh for every
        // dispatch, and unused providers are never called.
        ActionType.LIKE ->
            if (external) {
                // An external like targets a comment, so it uses the comment info provider rather
                // than the like provider.
                likeComment(
                    provideNavArgs(),
                    provideCommentInfo()
                )
            } else {
                // A non-external like goes through likeItem, so it is dropped when navArgs has no
                // section. For example, dispatcher(LIKE, false) calls provideNavArgs and
                // provideLikeInfo, and then ShareUtils.likeItem only for a FeedItemViewHolder with
                // a section.
                likeItem(provideNavArgs(), provideLikeInfo())
            }

        // `external` only switches like and flip. Share, comment, repost and boost ignore it.
        ActionType.FLIP -> if (external) {
            // Only the comment provider is called here. The flip provider is left unused on this
            // path.
            flipComment(provideNavArgs(), provideCommentInfo())
        } else {
            performFlip(provideNavArgs(), provideFlipInfo())
        }

        // Share needs no section check, because both share targets pass navArgs values straight
        // through.
        ActionType.SHARE -> performShare(provideNavArgs(), provideShareInfo())
        // COMMENT, external LIKE and external FLIP all read the same comment provider. For
        // example, dispatcher(FLIP, true) calls provideNavArgs and provideCommentInfo, and then
        // CommentActions.flipComment only for an ItemComment with a section.
        ActionType.COMMENT -> openComment(provideNavArgs(), provideCommentInfo())
        // An external repost is a flip, but its target comes from its own provider instead of the
        // flip provider.
        ActionType.EXTERNAL_REPOST -> performFlip(provideNavArgs(), provideExternalRepostInfo())
        // The boost gets only the nav args and the boxed item. The network call and any toast
        // happen asynchronously.
        ActionType.MASTODON_BOOST -> boostToMastodon(provideNavArgs(), provideMastodonBoostInfo())
    }
}
