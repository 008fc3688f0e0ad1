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
    fun performShare(context: SectionNavArgs, info: ShareSheetTarget) {
        // Each branch passes `context` values plus its own target. A section share takes its
        // section from `info`, not from `context.section`.
        when (info) {
            is ShareSheetTarget.FeedItemTarget -> ShareUtils.shareItem(
                context.flipboardActivity,
                info.item,
                context.section,
                context.navFrom,
                info.sheetTitleResId,
                info.useTemporaryBackground,
                context.isNavFromItemPromoted
            )

            is ShareSheetTarget.SectionTarget -> ShareUtils.shareSection(
                context.flipboardActivity,
                info.section,
                context.navFrom,
                info.sheetTitleResId
            )
        }
    }

    /**
     * Perform a flip operation based on the information provided.
     */
    @JvmStatic
    fun performFlip(context: SectionNavArgs, info: FlipTarget) {
        // A null `externalServiceId` flips under the "flipboard" service id. A section flip
        // ignores `topicName`.
        when (info) {
            is FlipTarget.FlipItemTarget -> ShareUtils.flipItem(
                context.flipboardActivity,
                info.externalServiceId ?: "flipboard",
                context.section,
                info.item,
                context.navFrom,
                info.topicName,
                context.isNavFromItemPromoted
            )

            is FlipTarget.FlipSectionTarget -> ShareUtils.flipSection(
                context.flipboardActivity,
                info.section,
                context.navFrom
            )

            is FlipTarget.FlipUrlTarget -> ShareUtils.flipUrl(
                context.flipboardActivity,
                info.url,
                context.section,
                context.navFrom
            )
        }
    }

    /**
     * Open the overflow menu for the specified view and item.
     */
    @JvmStatic
    fun openOverflowMenu(context: SectionNavArgs, info: ShareBarConfig) {
        // This does nothing when `context.section` is null or `info` is not a feed-item share bar.
        when (info) {
            is ShareBarConfig.FeedItemShareBar ->
                context.section?.let {
                    FeedItemMenus.showOverflowMenu(
                        context.flipboardActivity,
                        info.anchorView,
                        info.item,
                        it,
                        info.showLike,
                        info.showFlip,
                        info.showShare,
                        context.isScrolling,
                        context.isNavFromItemPromoted
                    )
                }
        }
    }


    /**
     * Like an item provided in `info`.
     */
    fun likeItem(context: SectionNavArgs, info: ItemViewHolder) {
        when (info) {
            is ItemViewHolder.FeedItemViewHolder -> {
                context.section?.let {
                    // Nothing happens when `context.section` is null, so a like without a section
                    // is dropped.
                    ShareUtils.likeItem(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.itemView,
                        info.service,
                        context.isNavFromItemPromoted
                    )
                }
            }
        }
    }

    /**
     * Open the in-flipboard comments for the provided item context.
     */
    @JvmStatic
    fun openComment(
        context: SectionNavArgs,
        info: CommentInfo,
        openFromCustomTabs: Boolean = false
    ) {
        // `openFromCustomTabs` defaults to false. The dispatcher never passes it, so dispatched
        // comment opens always use false.
        when (info) {
            is CommentInfo.ItemComment ->
                context.section?.let {
                    CommentActions.openComment(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.commentType,
                        info.level,
                        info.parentCommentary,
                        openFromCustomTabs
                    )
                }
        }
    }

    /**
     * Like an in-flipboard comment
     */
    fun likeComment(
        context: SectionNavArgs,
        info: CommentInfo
    ) {
        when (info) {
            is CommentInfo.ItemComment ->
                context.section?.let {
                    // Both comment actions need a non-null `context.section`. Otherwise the call
                    // is skipped.
                    CommentActions.likeComment(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.parentCommentary
                    )
                }
        }
    }

    /**
     * Flip an in-flipboard comment.
     */
    fun flipComment(
        context: SectionNavArgs,
        info: CommentInfo
    ) {
        when (info) {
            is CommentInfo.ItemComment ->
                context.section?.let {
                    CommentActions.flipComment(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.parentCommentary
                    )
                }
        }
    }

    /**
     * Tell the user that the item has been shared, if the item's service has a title for that.
     */
    private fun showShareAlert(info: FeedItemBox, context: SectionNavArgs) {
        // A toast appears only when the item's service config has a past-tense share title. A null
        // title shows nothing.
        FlipboardManager.instance.configServiceById(info.item.service).pastTenseShareAlertTitle()
            ?.let { title ->
                ThemeUtils.showToast(context.flipboardActivity, title)
            }
    }

    /**
     * (Re)share an item to Mastodon.
     */
    fun boostToMastodon(
        context: SectionNavArgs,
        info: FeedItemBox
    ) {
        // For a flipped item, the boost targets the attributed original's `socialActivityId`. An
        // item with no attribution item boosts itself.
        val flipAttributionItem = info.item.flipAttributionItem ?: info.item
        // The request runs on the IO scheduler. Completion is observed on main, so the toast is
        // shown from the main thread.
        FlipboardManager.instance.networkClient().api()
            .share(flipAttributionItem.socialActivityId)
            .observeOnMain()
            .subscribeOnIo()
            .doOnComplete {
                // This runs only on completion, so the alert appears after the share request
                // finishes.
                showShareAlert(info, context)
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
        provideContext: () -> SectionNavArgs,
        provideLikeInfo: () -> ItemViewHolder,
        provideCommentInfo: () -> CommentInfo,
        provideFlipInfo: () -> FlipTarget,
        provideShareInfo: () -> ShareSheetTarget,
        provideExternalRepostInfo: () -> FlipTarget,
        provideMastodonBoostInfo: () -> FeedItemBox
    ): (ActionType, Boolean) -> Unit = { actionType, external ->
        dispatchAction(
            provideContext,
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
        provideContext: () -> SectionNavArgs,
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
                    provideContext(),
                    provideCommentInfo()
                )
            } else {
                likeItem(provideContext(), provideLikeInfo())
            }

        // `external` only switches like and flip. Share, comment, repost and boost ignore it.
        ActionType.FLIP -> if (external) {
            flipComment(provideContext(), provideCommentInfo())
        } else {
            performFlip(provideContext(), provideFlipInfo())
        }

        ActionType.SHARE -> performShare(provideContext(), provideShareInfo())
        ActionType.COMMENT -> openComment(provideContext(), provideCommentInfo())
        // An external repost is a flip, but its target comes from its own provider instead of the
        // flip provider.
        ActionType.EXTERNAL_REPOST -> performFlip(provideContext(), provideExternalRepostInfo())
        // The boost gets only the context and the boxed item. The network call and any toast
        // happen asynchronously.
        ActionType.MASTODON_BOOST -> boostToMastodon(provideContext(), provideMastodonBoostInfo())
    }
}
