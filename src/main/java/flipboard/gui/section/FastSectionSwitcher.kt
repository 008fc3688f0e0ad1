/*
 * Builds a bottom sheet for one section that shows a header and a scrolling list of rows, from
 * which the user can open linked sections, follow, open an options menu, or edit a board's
 * sources. The constructor inflates the layout into a ViewFlipper, picks the header content and
 * the list rows by the kind of section, and starts asynchronous fetches whose results replace the
 * shared adapter's items on the main thread. The sheet appears only once show() is called. The
 * flipper keeps the guide as child 0, while showView pushes add-source screens on top and
 * resetFlipper pops them. Source edits go through the companion's editSource, whose success
 * callback rebuilds the board rows from the returned BoardsResponse.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bagboard.BagBoardSource
import bagboard.BagBoardSourcesPresenter
import com.flipboard.data.models.ValidSectionLink
import common.Formatting
import common.RxExtensions
import feedback.Toasts
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.FlipboardBottomSheet
import flipboard.gui.OptionsPopup
import flipboard.gui.board.BoardMenus
import flipboard.gui.search.SourceSearchPresenter
import flipboard.io.SectionPolicies
import flipboard.model.BoardsResponse
import com.flipboard.data.models.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.toValidSectionLink
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import helpers.MagazineContributorsNavigator
import links.StatusTextFormatter
import magazines.MagazineHelper
import menus.SectionMenuItems
import rxsupport.EmptyObserver
import rxsupport.OptionalValue
import usage.AdUsageConverter

/**
 * Fast section switcher - a bottom sheet for quick section navigation.
 */
class FastSectionSwitcher(
    private val activity: BaseActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Root of the sheet. Child 0 is the inflated guide, and any later children are screens pushed
     * by showView.
     */
    private val viewFlipper: ViewFlipper = ViewFlipper(activity)
    /**
     * Because a root is passed, inflate attaches the layout as the flipper's first child and
     * returns the flipper itself, so the lookups below search the flipper's descendants.
     */
    private val contentView: View =
        LayoutInflater.from(activity).inflate(R.layout.section_content_guide, viewFlipper)
    private val header: SectionContentGuideHeaderView =
        contentView.findViewById(R.id.section_content_guide_header)
    private val contentList: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    private val bottomSheet: FlipboardBottomSheet = FlipboardBottomSheet(activity)
    /**
     * Every branch of init and every board edit replaces this adapter's whole item list. When
     * fetches finish in a different order, the last one to arrive decides what is shown.
     */
    private val adapter = SectionItemAdapter()

    // For subsections, use parent section. Otherwise use the section itself.
    private val section: Section = parentSection ?: section

    /**
     * Shows the bottom sheet with the content guide for the section.
     */
    fun show() {
        // The flipper, not contentView, becomes the sheet content, so pushed screens appear inside
        // the same sheet.
        bottomSheet.setContentView(viewFlipper)
        bottomSheet.setDismissWithAnimation(true)
        bottomSheet.setCanceledOnTouchOutside(true)
        bottomSheet.show()

        // The usage event carries the displayed section, which is the parent when one was given.
        AdUsageConverter.create(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            section
        ).submit()
    }

    /**
     * Passed as the completion callback to the follow button and to every options-menu action, so
     * finishing any of them closes the sheet.
     */
    private fun dismissSheet() {
        bottomSheet.dismiss()
    }

    /**
     * Joins the formatted follower metric and the link description. With metric text F and
     * description D the result is F + separator + D. A blank D gives F alone, no metric gives D,
     * and no metric with a null link gives an empty string.
     */
    private fun followerDescription(link: FeedSectionLink?, optionalMetric: OptionalValue<Metric>): String {
        val metric = optionalMetric.get()
        val followerText = metric?.let { SectionSubtitles.formatMetric(activity, it) }
        val description = link?.description ?: ""

        // Combine follower text and description with separator
        return when {
            followerText == null -> description
            !description.isBlank() -> {
                followerText + activity.getString(R.string.attribution_inline_activity_separator) + description
            }
            else -> followerText
        }
    }

    /**
     * editSource is kept in the companion so it holds no instance state. Callers pass the
     * activity, the board, its version and a callback that rebuilds rows.
     */
    companion object {
        private fun editSource(
            activity: BaseActivity,
            isAdd: Boolean,
            sourceRemoteId: String,
            boardSection: Section,
            boardVersion: Int,
            navFrom: String,
            onSuccess: (BoardsResponse) -> Unit
        ) {
            // A non-cancelable progress dialog blocks the sheet while the request runs. doFinally
            // dismisses it after success, after error or on disposal.
            activity.progressDialog()
                .setMessage(R.string.editing_magazine_progress_text)
                .setCancelable(false)
                .show()

            // isAdd chooses between the add call and the remove call. Both send the board version
            // the caller last saw.
            val requestOnServer = if (isAdd) {
                FlipboardManager.getInstance().getNetworkService().getApi()
                    .addSourceToBoard(boardSection.getBoardId(), sourceRemoteId, boardVersion)
            } else {
                FlipboardManager.getInstance().getNetworkService().getApi()
                    .removeSourceFromBoard(boardSection.getBoardId(), sourceRemoteId, boardVersion)
            }

            // The request runs on the IO scheduler and its results arrive on the main thread, so
            // onSuccess may rebuild adapter rows directly. onSuccess runs before the success is
            // logged and toasted.
            RxExtensions.observeOnMain(RxExtensions.subscribeOnIo(requestOnServer))
                .doOnNext { boardsResponse ->
                    onSuccess(boardsResponse)
                    // The trailing 1 marks a successful edit in the usage log, and the error path
                    // passes 0.
                    MagazineHelper.logBoardEdit(
                        boardSection,
                        UsageEvent.EventDataType.edit_sources,
                        UsageEvent.MethodEventData.overflow_menu,
                        navFrom,
                        1
                    )
                    Toasts.show(activity, R.string.done_button)
                }
                .doOnError {
                    // A failed add or remove is logged with 0 and reported by an error toast. No
                    // rows are rebuilt, so the list keeps its previous contents.
                    MagazineHelper.logBoardEdit(
                        boardSection,
                        UsageEvent.EventDataType.edit_sources,
                        UsageEvent.MethodEventData.overflow_menu,
                        navFrom,
                        0
                    )
                    Toasts.show(activity, R.string.edit_magazine_error_message)
                }
                .doFinally { activity.dismissProgressDialog() }
                .subscribe(EmptyObserver())
        }
    }

    init {
        // A vertical, non-reversed list. Without a layout manager the RecyclerView would lay out
        // no rows.
        contentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contentList.adapter = adapter

        // Set title
        header.setTitle(
            if (this.section.isTopic()) {
                // Topic titles pass through StatusTextFormatter, while other titles are shown
                // unchanged. A null title stays null in both cases.
                this.section.getTitle()?.let { StatusTextFormatter.format(it) }
            } else {
                this.section.getTitle()
            }
        )

        // Check if section is owned
        var isSectionOwner = false
        // Ownership is checked only for magazines. The section counts as owned when the user holds
        // the target magazine and its author's userid equals the user's uid.
        if (this.section.isMagazine()) {
            val magazine = FlipboardManager.getInstance().getUser().getMagazine(this.section.getMeta().getMagazineTarget())
            if (magazine != null && FlipboardManager.getInstance().getUser().uid == magazine.author.userid) {
                isSectionOwner = true
            }
        }

        // Setup follow button
        header.updateFollowButton(this.section) { dismissSheet() }

        // Setup options button
        val showOptions = !this.section.getMeta().getDynamicFeed() && (
                this.section.isEditable() ||
                isSectionOwner ||
                !SectionPolicies.isSpecialSection(this.section)
                )
        // The options button is hidden for dynamic feeds. Otherwise it shows when the section is
        // editable, owned, or not a special section. For example, an owned magazine that is not a
        // dynamic feed always shows it.
        header.setOptionsButtonVisibility(showOptions)
        // The tapped view is passed on so the popup is anchored to the button.
        header.onOptionsClick = { view -> showOptionsMenu(view) }

        // Populate content based on section type
        val user = FlipboardManager.getInstance().getUser()
        // The "flipboard" account supplies the avatar and the byline name for the user's own
        // content. If the account is missing, nulls are passed to the header.
        val flipboardAccount = user.getAccount("flipboard")

        // Only the first matching branch runs, so the order of these checks decides the layout for
        // a section that satisfies more than one predicate.
        when {
            this.section.isBagBoard() -> {
                header.setAvatarUrl(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    flipboardAccount?.getAvatarUrl(),
                    Formatting.format(
                        activity.getString(R.string.toc_magazine_byline),
                        flipboardAccount?.getName()
                    )
                )
                // The header description comes from the first board result. populateSubsections
                // then builds the Add Sources row and the source cards from the same response.
                RxExtensions.observeOnMain(
                    RxExtensions.subscribeOnIo(
                        FlipboardManager.getInstance().getNetworkService().getBoards(this.section)
                    )
                ).doOnNext { boardsResponse ->
                    val tocSection = boardsResponse.getResults().firstOrNull()
                    header.setDescription(tocSection?.getDescription())
                    populateSubsections(boardsResponse)
                }.subscribe(EmptyObserver())
            }
            // Boards hide the avatar. They get an HTML description built from their topics plus a
            // list built from the content guide.
            this.section.isBoard() -> {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                RxExtensions.observeOnMain(
                    RxExtensions.subscribeOnIo(
                        FlipboardManager.getInstance().getNetworkService().getBoards(this.section)
                    )
                ).doOnNext { response ->
                    val topics = response.getResults().firstOrNull()?.getSubsections().orEmpty().take(3)
                    // At most three topics are used. With topics A and B the 2-topic format gets A
                    // and B, and with three the 3-topic format gets all three. With zero or one
                    // topic the 1-topic format is filled with the section's own title, not a topic
                    // title.
                    val description = when (topics.size) {
                        2 -> Formatting.format(
                            activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format),
                            topics[0].title,
                            topics[1].title
                        )
                        3 -> Formatting.format(
                            activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format),
                            topics[0].title,
                            topics[1].title,
                            topics[2].title
                        )
                        else -> Formatting.format(
                            activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format),
                            this.section.getTitle()
                        )
                    }
                    // The format strings are HTML, so the text is converted to styled text with
                    // flags 0 before it reaches the header.
                    header.setDescription(HtmlCompat.fromHtml(description, 0, null, null))
                }.subscribe(EmptyObserver())

                // The board's remote id selects its content guide. Each guide group becomes a
                // header row followed by one card per section in that group.
                val contentGuide = FlipboardManager.getInstance().getNetworkService().getApi()
                    .getContentGuide(this.section.getRemoteId())
                // The map runs on the IO scheduler, so the rows are built off the main thread.
                // Only the finished list is delivered on the main thread.
                RxExtensions.observeOnMain(
                    RxExtensions.observeOnIo(RxExtensions.subscribeOnIo(contentGuide))
                        .map { contentGuideResponse ->
                            val itemList = ArrayList<SectionListItem>()
                            for (group in contentGuideResponse.getGroups()) {
                                itemList.add(ActionListItem(group.getTitle()))
                                itemList.addAll(group.getSections().map { item ->
                                    val isProfile = item.getFeedType() == "profile"
                                    // Profile entries get a round avatar placeholder and clipping,
                                    // and other entries get a square gray box.
                                    ServiceCardItem(
                                        title = item.getTitle(),
                                        description = item.getDescription(),
                                        service = item.getService(),
                                        image = item.getImage(),
                                        placeholderResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                        clipRound = isProfile,
                                        openItem = { openContentGuideItem(item) }
                                    )
                                })
                            }
                            // Groups keep server order. For example, two groups of three sections
                            // yield eight rows.
                            itemList
                        }
                ).doOnNext { itemList ->
                    adapter.items = itemList
                    adapter.notifyDataSetChanged()
                }.subscribe(EmptyObserver())
            }
            // On the user's own magazine the byline and avatar come from the flipboard account.
            // Other magazines use the profile link image and the author display name.
            this.section.isMagazine() -> {
                // Check if this is user's own magazine
                if (this.section.isOwnedBy(user)) {
                    header.setAvatarUrl(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        flipboardAccount?.getAvatarUrl(),
                        Formatting.format(
                            activity.getString(R.string.toc_magazine_byline),
                            flipboardAccount?.getName()
                        )
                    )
                } else {
                    val profileLink = this.section.getMeta().getProfileSectionLink()
                    header.setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        profileLink?.image,
                        Formatting.format(
                            activity.getString(R.string.toc_magazine_byline),
                            this.section.getAuthorDisplayName()
                        )
                    )
                }

                // When the header item has a social activity id, the description waits for the
                // commentary fetch so the follower count can be prepended. Without an id the
                // description is set at once.
                val description = this.section.getSectionInfo().getDescription()
                val itemFromServer = this.section.getHeaderItem()
                val socialActivityId = itemFromServer?.getSocialActivityId()
                if (socialActivityId != null) {
                    FlipboardManager.getInstance().fetchCommentary(listOf(socialActivityId)) { commentaryResult ->
                        updateFollowerDescription(description, commentaryResult)
                    }
                } else {
                    header.setDescription(description)
                }

                // Fetch contributors for magazine, followed by the sidebar groups
                val contributors = FlipboardManager.getInstance().getNetworkService().getApi()
                    .magazineContributors(this.section.getRemoteId())
                // Contributor rows are built first, and the sidebar groups are then appended to
                // the same list inside flatMap. The list therefore reads contributors first, then
                // sidebar groups, and the adapter receives it once.
                RxExtensions.observeOnMain(
                    RxExtensions.observeOnIo(RxExtensions.subscribeOnIo(contributors))
                        .map { contributorsResponse -> buildContributorItems(contributorsResponse) }
                        .flatMap { itemList ->
                            RxExtensions.observeOnIo(this.section.getSidebarGroups()).map { sidebarGroups ->
                                addSidebarItems(itemList, sidebarGroups)
                                itemList
                            }
                        }
                ).doOnNext { itemList ->
                    adapter.items = itemList
                    adapter.notifyDataSetChanged()
                }.subscribe(EmptyObserver())
            }
            // Topics hide the avatar, and the description is only the follower count, or an empty
            // string when no metric is present.
            this.section.isTopic() -> {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                RxExtensions.observeOnMain(
                    this.section.getMetric("follower").map { optionalMetric ->
                        optionalMetric.get()?.let { SectionSubtitles.formatMetric(activity, it) } ?: ""
                    }
                ).doOnNext { followersCountString ->
                    header.setDescription(followersCountString)
                }.subscribe(EmptyObserver())
                // Subsection cards appear only when both a parent and its subsection list were
                // passed. Otherwise a topic's list stays empty.
                if (parentSection != null && subsections != null) {
                    // These cards have no description and a square placeholder. Their image is
                    // wrapped in an Image only when a URL exists.
                    val subsectionItems = subsections.map { subsection ->
                        ServiceCardItem(
                            title = subsection.getTitle(),
                            description = null,
                            service = subsection.getService(),
                            image = subsection.getImageUrl()?.let { Image(it) },
                            placeholderResId = R.drawable.light_gray_box,
                            clipRound = false,
                            openItem = { onSubsectionClick(subsection) }
                        )
                    }
                    adapter.items = subsectionItems
                    adapter.notifyDataSetChanged()
                }
            }
            // Profiles show a large avatar above the title. The description joins followers and
            // the link description through followerDescription, and the list holds only sidebar
            // groups.
            this.section.isProfile() -> {
                val profileLink = this.section.getMeta().getProfileSectionLink()
                header.setAvatar(
                    SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP,
                    profileLink?.image
                )
                RxExtensions.observeOnMain(
                    this.section.getMetric("follower").map { optionalMetric ->
                        followerDescription(profileLink, optionalMetric)
                    }
                ).doOnNext { description ->
                    header.setDescription(description)
                }.subscribe(EmptyObserver())
                RxExtensions.observeOnMain(
                    RxExtensions.observeOnIo(this.section.getSidebarGroups()).map { sidebarGroups ->
                        val list = ArrayList<SectionListItem>()
                        addSidebarItems(list, sidebarGroups)
                        list
                    }
                ).doOnNext { itemList ->
                    adapter.items = itemList
                    adapter.notifyDataSetChanged()
                }.subscribe(EmptyObserver())
            }
            else -> {
                // Any other section shows an inline avatar with a byline only when a profile link
                // exists, and it is hidden otherwise.
                val profileLink = this.section.getMeta().getProfileSectionLink()
                if (profileLink != null) {
                    header.setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        profileLink.image,
                        Formatting.format(
                            activity.getString(R.string.toc_magazine_byline),
                            profileLink.title
                        )
                    )
                } else {
                    header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                }
                // For these sections the description is set synchronously from section info, and
                // only the sidebar rows are fetched.
                header.setDescription(this.section.getSectionInfo().getDescription())
                RxExtensions.observeOnMain(
                    RxExtensions.observeOnIo(this.section.getSidebarGroups()).map { sidebarGroups ->
                        val list = ArrayList<SectionListItem>()
                        addSidebarItems(list, sidebarGroups)
                        list
                    }
                ).doOnNext { itemList ->
                    adapter.items = itemList
                    adapter.notifyDataSetChanged()
                }.subscribe(EmptyObserver())
            }
        }
    }

    /**
     * Items without a remote id cannot be launched, so tapping them does nothing.
     */
    private fun openContentGuideItem(item: ContentGuideItem) {
        val remoteid = item.getRemoteid()
        if (remoteid != null) {
            SectionLauncher.fromSectionIdWithMetadata(
                remoteid,
                item.getFeedType(),
                item.getTitle(),
                item.getService(),
                item.getImage()?.getSmallURL()
            ).startSection(activity, navFrom)
        }
    }

    /**
     * Rows are built in this order: a contributors header (only when there are contributors), an
     * optional add-contributors row, then one card per contributor.
     */
    private fun buildContributorItems(contributorsResponse: ContributorsResponse): ArrayList<SectionListItem> {
        val itemList = ArrayList<SectionListItem>()
        val isOwner = section.isOwnedBy(FlipboardManager.getInstance().getUser())
        val contributors = contributorsResponse.contributors
        if (contributors.isNotEmpty()) {
            // Only the owner gets an Edit action on the header, and it opens the contributor
            // editor.
            val headerItem = if (isOwner) {
                ActionListItem(
                    activity.getString(R.string.contributors_header),
                    activity.getString(R.string.edit_button)
                ) { openEditContributors() }
            } else {
                ActionListItem(activity.getString(R.string.contributors_header))
            }
            itemList.add(headerItem)
        }

        // Owners, and contributors allowed to invite others, get an "add contributors" row
        val canInvite = isOwner || section.getMeta().getMagazineTarget().let { magazineTarget ->
            magazineTarget != null &&
                    FlipboardManager.getInstance().getUser().isMagazineContributor(magazineTarget) &&
                    section.getMeta().getMagazineContributorsCanInviteOthers()
        }
        // The invite row is shown to owners, and to contributors of the magazine target when the
        // magazine lets contributors invite others. Anyone else never sees it.
        if (canInvite) {
            itemList.add(
                ActionRow(
                    actionName = activity.getString(R.string.add_contributors_title),
                    actionDescription = activity.getString(R.string.add_contributors_row_description),
                    actionIconResId = R.drawable.ic_add_source,
                    doAction = { inviteContributors() }
                )
            )
        }

        // Each contributor card uses the author description and falls back to the username when
        // the description is null.
        for (commentary in contributorsResponse.contributors) {
            itemList.add(
                ServiceCardItem(
                    title = commentary.authorDisplayName,
                    description = commentary.authorDescription ?: commentary.authorUsername,
                    image = Image(SectionSubtitles.resolveImageUrl(commentary.authorImage, commentary.service)),
                    placeholderResId = R.drawable.avatar_default,
                    clipRound = true,
                    openItem = { openContributor(commentary) }
                )
            )
        }
        return itemList
    }

    private fun openEditContributors() {
        MagazineContributorsNavigator.openEditContributors(activity, section.getRemoteId(), navFrom)
    }

    private fun inviteContributors() {
        MagazineHelper.inviteContributors(activity, section, null, navFrom)
    }

    private fun openContributor(commentary: Commentary) {
        // A contributor of type "owner" opens the magazine's own profile link. Others open their
        // first section link, and when neither exists the tap is ignored.
        val profileSectionLink = if (commentary.type == "owner") {
            section.getMeta().getProfileSectionLink()?.toValidSectionLink()
        } else {
            commentary.sectionLinks?.firstOrNull()
        }
        if (profileSectionLink != null) {
            SectionLauncher.fromSectionLink(profileSectionLink).startSection(activity, navFrom)
        }
    }

    /**
     * The callback, when present, receives the tapped subsection before the sheet closes.
     */
    private fun onSubsectionClick(subsection: ValidSectionLink) {
        onSubsectionSelected?.invoke(subsection)
        bottomSheet.dismiss()
    }

    /**
     * Advancing displayedChild by one shows the view just appended, because screens are only
     * pushed from the currently displayed, topmost screen.
     */
    private fun showView(view: View, expandSheet: Boolean = false) {
        viewFlipper.addView(view)
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (expandSheet) {
            // Optionally expands the sheet fully so a pushed screen, such as the add-sources
            // picker, gets the full height.
            bottomSheet.behavior.state = FlipboardBottomSheet.STATE_EXPANDED
        }
    }

    /**
     * The animations are reversed so the return slides the opposite way. Child 0 is shown before
     * the pushed views are removed from the end, so the guide is never taken out.
     */
    private fun resetFlipper() {
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_start)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        viewFlipper.displayedChild = 0
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    /**
     * Groups whose items all lack a remote id are skipped entirely, header included, so no empty
     * group title appears.
     */
    private fun addSidebarItems(
        itemList: MutableList<SectionListItem>,
        sidebarGroups: List<SidebarGroup>
    ) {
        for (sidebarGroup in sidebarGroups) {
            val itemsWithRemoteId = sidebarGroup.items.filter { it?.getRemoteid() != null }
            if (itemsWithRemoteId.isEmpty()) continue

            // On a magazine the user does not own, a group whose usageType is "magazines" has its
            // title passed through the magazines-by format. Every other group keeps its own title.
            val groupTitle = if (
                section.isMagazine() &&
                !section.isOwnedBy(FlipboardManager.getInstance().getUser()) &&
                sidebarGroup.usageType == "magazines"
            ) {
                Formatting.format(activity.getString(R.string.magazines_by_format), sidebarGroup.title)
            } else {
                sidebarGroup.title
            }

            itemList.add(ActionListItem(groupTitle))
            for (item in itemsWithRemoteId) {
                itemList.add(
                    ServiceCardItem(
                        title = item.getTitle(),
                        description = item.getDescription(),
                        image = item.getImage(),
                        placeholderResId = R.drawable.light_gray_box,
                        clipRound = false,
                        openItem = { openFeedItem(item) }
                    )
                )
            }
        }
    }

    /**
     * Mirrors openContentGuideItem for sidebar feed items, and also does nothing when the remote
     * id is missing.
     */
    private fun openFeedItem(item: FeedItem) {
        val remoteid = item.getRemoteid()
        if (remoteid != null) {
            SectionLauncher.fromSectionIdWithMetadata(
                remoteid,
                item.getFeedType(),
                item.getTitle(),
                item.getService(),
                item.getImage()?.getSmallURL()
            ).startSection(activity, navFrom)
        }
    }

    /**
     * Looks for the first "follower" metric in the commentary result. With metric text F and
     * description D the header shows F + separator + D. A null or blank D gives F, and no metric
     * leaves D unchanged.
     */
    private fun updateFollowerDescription(
        description: String?,
        result: CommentaryResult
    ) {
        var displayText: String? = description

        val profileMetrics = result.getProfileMetrics()
        val followerText = profileMetrics?.firstOrNull { it.getType() == "follower" }
            ?.let { SectionSubtitles.formatMetric(activity, it) }

        if (followerText != null) {
            displayText = if (displayText != null && !displayText.isBlank()) {
                followerText + activity.getString(R.string.attribution_inline_activity_separator) + displayText
            } else {
                followerText
            }
        }

        val text = displayText
        // header.post queues the update on the view's message queue, so it runs on the main thread
        // whichever thread delivers the commentary.
        header.post {
            header.setDescription(text)
        }
    }

    private fun showOptionsMenu(optionsButton: View) {
        val popupMenu = OptionsPopup(activity, optionsButton)

        // Board options are added for boards, and for topics that a signed-in user follows.
        // Magazine options are added only when that does not apply, and section options are always
        // appended after either.
        if ((!FlipboardManager.getInstance().getUser().isAnonymous() &&
                    section.isTopic() &&
                    section.isFollowing()) ||
            section.isBoard()
        ) {
            BoardMenus.addBoardOptions(
                popupMenu,
                activity,
                section,
                UsageEvent.MethodEventData.overflow_menu,
                navFrom
            ) {
                dismissSheet()
            }
        } else if (section.isMagazine()) {
            BoardMenus.addMagazineOptions(
                popupMenu,
                activity,
                section,
                UsageEvent.MethodEventData.overflow_menu,
                navFrom
            ) {
                dismissSheet()
            }
        }

        // Every added action closes the sheet when it finishes.
        SectionMenuItems.addSectionOptions(
            popupMenu,
            activity,
            section,
            UsageEvent.MethodEventData.overflow_menu,
            navFrom,
            true,
            false
        ) {
            dismissSheet()
        }

        popupMenu.show()
    }

    /**
     * Populate the sources of a board.
     * Shows an "Add Sources" row followed by the source items.
     */
    private fun populateSubsections(response: BoardsResponse) {
        // An empty result list leaves the adapter empty, which also clears any rows shown earlier.
        val tocSection = response.getResults().firstOrNull()
        val items = mutableListOf<SectionListItem>()

        if (tocSection != null) {
            val subsections = tocSection.getSubsections()

            // Add "Add Sources" action row
            val addSourcesTitle = activity.getString(R.string.add_sources_row_title)
            val addSourcesDescription = activity.getString(R.string.add_sources_row_description)
            // The Add Sources row comes first and captures this response's subsections, so its
            // picker marks exactly the sources in this version of the board.
            items.add(
                ActionRow(
                    actionName = addSourcesTitle,
                    actionDescription = addSourcesDescription,
                    actionIconResId = R.drawable.ic_add_source,
                    doAction = { openAddSourcesDialog(tocSection, subsections) }
                )
            )

            // Add subsection items
            if (subsections.isNotEmpty()) {
                // The source header and cards are added only when the board has sources, so an
                // empty board shows just the Add Sources row.
                val sectionTitle = activity.getString(R.string.source_magazines_title)
                items.add(ActionListItem(sectionTitle))

                for (topicInfo in subsections) {
                    val isProfile = topicInfo.feedType == "profile"
                    val user = FlipboardManager.getInstance().getUser()
                    // A Section is resolved for each source to supply the author subtitle and an
                    // image. The image is taken from the section first, then from section info,
                    // then from the cover item.
                    val section = user.getSectionById(
                        topicInfo.remoteid,
                        topicInfo.feedType,
                        topicInfo.title,
                        topicInfo.service,
                        null,
                        false
                    )

                    val title = topicInfo.title
                    val subtitle = section.getAuthorDisplayName()
                    val image = section.getImage() ?: section.getSectionInfo().getImage()
                        ?: section.getCoverItem()?.getAvailableImage()

                    // Each card opens its source when tapped, and its dismiss icon removes that
                    // source from the board.
                    items.add(
                        ServiceCardItem(
                            title = title,
                            description = subtitle,
                            image = image,
                            placeholderResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                            clipRound = isProfile,
                            openItem = { openSubsectionSection(section) },
                            actionIconResId = R.drawable.dismiss,
                            actionIconTintColorResId = R.color.button_reduced_contrast,
                            doAction = { removeSubsection(topicInfo, tocSection) }
                        )
                    )
                }
            }
        }

        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    /**
     * Open the add sources view, which adds a picked or searched source to the board.
     */
    private fun openAddSourcesDialog(tocSection: TocSection, subsections: List<TopicInfo>) {
        // The picker is pushed with the sheet expanded. Its three callbacks add a picked source,
        // mark sources already on the board, and push a search screen.
        showView(
            BagBoardSourcesPresenter(
                activity,
                { sources: List<BagBoardSource> ->
                    resetFlipper()
                    // Only the first picked source is sent. The flipper returns to the guide
                    // first, and the version captured from tocSection is the one the rows were
                    // built with.
                    editSource(
                        activity,
                        true,
                        sources.first().getRemoteId(),
                        section,
                        tocSection.getVersion(),
                        navFrom
                    ) { response ->
                        populateSubsections(response)
                    }
                },
                {
                    // Marks sources that are already part of the board
                    subsections.any { it.remoteid == this.getRemoteId() }
                },
                {
                    // The search screen is pushed above the picker. Picking a result also returns
                    // to the guide before adding the source.
                    showView(
                        SourceSearchPresenter(activity, null, true) { pickedSection ->
                            resetFlipper()
                            editSource(
                                activity,
                                true,
                                pickedSection.getRemoteId(),
                                section,
                                tocSection.getVersion(),
                                navFrom
                            ) { response ->
                                populateSubsections(response)
                            }
                        }.getView()
                    )
                }
            ).getView(),
            true
        )
    }

    /**
     * Opens the resolved source section that was built for the card.
     */
    private fun openSubsectionSection(section: Section) {
        SectionLauncher.fromSection(section).startSection(activity, navFrom)
    }

    /**
     * Sends a remove request with the version the card was built from, and on success rebuilds the
     * rows from the returned board.
     */
    private fun removeSubsection(subsection: TopicInfo, tocSection: TocSection) {
        editSource(
            activity,
            false,
            subsection.remoteid,
            section,
            tocSection.getVersion(),
            navFrom
        ) { response ->
            populateSubsections(response)
        }
    }
}
