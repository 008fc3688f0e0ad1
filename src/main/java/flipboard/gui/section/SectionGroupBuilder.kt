/*
 * Splits a section's feed items into page groups, each holding a template and the items that
 * template shows. layoutPage picks the template for the next page and numbers the page. It uses
 * forcedTemplate when enough items remain, the large template for numbered sections, or a full
 * page for an album or section cover; otherwise it takes the best result from chooseBestGroup.
 * chooseBestGroup scores each eligible template, subtracts penalties for types repeated on recent
 * pages, adds the score of the best following page, and removes the inline pagebox it picked from
 * the caller's list. buildFranchiseGroups calls layoutPage, or a template named by a render hint,
 * until a franchise item's children are used up. forcedTemplate is shared state, set only through
 * showTemplatePicker.
 */
package flipboard.gui.section

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import flipboard.core.AppResources
import flipboard.gui.ViewProperties
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdTrackingHelper
import flipboard.service.FlipboardManager
import flipboard.service.LikeResolver
import flipboard.service.Section
import flipboard.util.FLLog
import kotlin.math.ceil
import util.ContextHelper

object SectionGroupBuilder {
    /**
     * Logger for template choices; its enabled flag decides both whether messages are written and
     * whether layoutPage computes per-item scores at all.
     */
    private val templateLog = FLLog.create("templates")

    @JvmStatic
    val defaultTemplate = GroupType.fullPage
    /**
     * Worked out once, when the object is first used: phones reuse the full-page template, and
     * tablets choose between the two numbered templates by the is_tablet_large resource.
     */
    val largeTemplate = when {
        FlipboardManager.instance().isPhone() -> defaultTemplate
        FlipboardManager.instance().getResources().getBoolean(AppResources.bool.is_tablet_large) -> GroupType.numberedLargeTablet
        else -> GroupType.numberedTablet
    }
    /**
     * Read lazily from resources; layoutPage subtracts it from the page height before building any
     * group.
     */
    private val actionBarHeight: Int by
        ViewProperties.lazyDimension(FlipboardManager.instance().getResources(), AppResources.dimen.action_bar_height)

    /**
     * Only showTemplatePicker changes this, and it then holds for every later layoutPage call.
     */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    /**
     * Builds a new Group on each access, so callers never share one instance.
     */
    val loadingGroup: Group
        get() = Group(Group.LoadState.LOADING)

    val noContentGroup: Group
        get() = Group(Group.LoadState.NO_CONTENT)

    /** Writes [message] to the template log when that log is enabled. */
    private inline fun logTemplates(message: () -> String) {
        if (templateLog.isEnabled()) {
            // The main logger uses the plain tag and any other logger adds its name to it; the
            // message lambda runs only when logging is enabled.
            Log.d(if (templateLog === FLLog.main) FLLog.tag() else FLLog.tag() + ": " + templateLog.getName(), message())
        }
    }

    /** @return A pair of a group and the items it will display. Note that the item list could be different from the original group in items */
    @JvmStatic
    fun layoutPage(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int, preserveItemOrderStrictly: Boolean): Pair<Group?, List<FeedItem>> {
        // An empty input is the only case that returns a null group.
        if (items.isEmpty()) {
            return null to emptyList()
        }

        val heightWithoutActionBar = height - actionBarHeight
        val isPortrait = FlipboardManager.instance().getResources().configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        //Short circut group creation
        forcedTemplate?.let {
            // A forced template with more slots than there are items is ignored and normal
            // selection runs instead; a forced group also skips the page numbering and score
            // logging below.
            if (it.numberOfItems <= items.size) {
                val forcedGroup = Group(section, it, items, null, isPortrait, width, heightWithoutActionBar, preserveItemOrderStrictly)
                return forcedGroup to collectDisplayItems(forcedGroup)
            }
        }

        var group: Group? = null

        // numbered sections always use the large template
        if (section.getMeta().numbered) {
            group = Group(section, largeTemplate, items, null, isPortrait, width, heightWithoutActionBar, preserveItemOrderStrictly)
        } else {
            val nextInputItem = items[0]
            // An album or section cover at the head of the list always gets a full page to itself,
            // ahead of any scoring.
            if (nextInputItem.isAlbum || nextInputItem.isSectionCover) {
                group = Group(section, defaultTemplate, nextInputItem, Group.LoadState.REGULAR)
            }

            if (group == null) {
                // A lookahead of 1 scores each candidate together with the best page that could
                // follow it.
                group = chooseBestGroup(section, items, precedingGroups, pageboxes, width, heightWithoutActionBar, isPortrait, 1, preserveItemOrderStrictly)
            }
        }

        if (group == null) {
            // Fallback so a non-null group is always returned: a full page holding only the next
            // item. items is non-empty at this point.
            group = Group(section, defaultTemplate, items.first(), Group.LoadState.REGULAR)
        }

        if (group != null) {
            // continue the numbering of the most recent numbered page
            var previousDisplayNumber = 0
            // Walks back to the most recent numbered page and continues from its last number.
            // Example: a page numbered from 4 with 3 items gives previousDisplayNumber 6, so this
            // page starts at 7. With no numbered page, numbering starts at 1.
            for (i in precedingGroups.size - 1 downTo 0) {
                if (precedingGroups[i].firstItemDisplayNumber > 0) {
                    previousDisplayNumber = (if (precedingGroups[i].items.size > 0) precedingGroups[i].items.size - 1 else 0) + precedingGroups[i].firstItemDisplayNumber
                    break
                }
            }
            group.firstItemDisplayNumber = previousDisplayNumber + 1
        }

        // May hold more items than group.items, because list items are expanded.
        val displayItems = collectDisplayItems(group)

        if (templateLog.isEnabled()) { // the detailed scores are only computed when template logging is on
            val dpWidth = ContextHelper.screenWidthDp()
            val dpHeight = ContextHelper.screenHeightDp()

            // Areas are matched to items by position, so item j is scored against area j.
            val areas = group.template.getAreas(isPortrait)
            logTemplates { "template: ${group.template.name} - ${group.template.description}" }
            for (j in 0 until group.items.size) {
                val description = StringBuilder()
                val item = group.items[j]
                // computeItemScore appends its reasoning to description, which the log line below
                // prints.
                val score = Group.computeItemScore(dpWidth, dpHeight, areas[j], section, item, isPortrait, description)
                logTemplates { "item score: " + item.hashCode() + ", " + score + ", " + item.type + ", " + item.id + ", " + item.title + ", " + description }
            }
            logTemplates { "group score: " + group.getScore() }
        }

        return group to displayItems
    }

    /**
     * Returns null only when no template has enough items and no EDU pagebox matched. Removes the
     * picked pagebox from pageboxes, so the caller's list changes.
     */
    private fun chooseBestGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int, isPortrait: Boolean, lookAhead: Int, preserveItemOrderStrictly: Boolean): Group? {
        val availableTemplates = getEligibleTemplates(section, precedingGroups)
        var bestGroup: Group? = null

        //Try to match pageboxes.  The first pagebox that is for this page should be shown.  this may preempt high-scoring layouts.
        var bestPagebox: SidebarGroup? = null
        var isEduModule = false
        // A pagebox qualifies once its hinted page index has been reached, so a pagebox that was
        // not shown on its page still appears on a later one.
        val pageIndex = precedingGroups.size
        for (pagebox in pageboxes) {
            if (bestPagebox != null) {
                break
            }

            val hints = pagebox.pageboxHints
            // Only the first qualifying inline pagebox is taken; one without items is skipped
            // unless it is an EDU module.
            if (hints != null && hints.pageIndex <= pageIndex && pagebox.showInline) {
                isEduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                if (!pagebox.hasItems() && !isEduModule) {
                    continue
                }

                bestPagebox = pagebox
            }
        }
        if (bestPagebox != null && isEduModule) {
            //A matching EDU pagebox gets a page of its own.
            bestGroup = Group(section, bestPagebox)
        } else {

            // Penalties for repeating a type on the most recent pages, most recent page first.
            val isTablet = FlipboardManager.instance().isTablet()
            // Penalty by distance back, with index 0 for the most recent page.
            val weights = if (isTablet) intArrayOf(500, 400, 120, 100, 10) else intArrayOf(50, 15, 5, 5)

            for (i in availableTemplates.indices) {
                val template = availableTemplates[i]

                //If the number of items we have is less than the number of items the template requires it's not available
                if (template.numberOfItems > items.size) {
                    logTemplates { "Can't try ${template.name}, not enough items" }
                    continue
                }

                // check if we're trying to repeat a template too much
                if (template.maxFrequency > 0) {
                    // Example: if 1 / maxFrequency rounds up to 4 and there are 10 preceding
                    // groups, minSpacing is 4 and oldestGroupToConsider is 6, so groups 9, 8 and 7
                    // are checked. With fewer than two preceding groups the range is empty and
                    // nothing is excluded.
                    val minSpacing = Math.min(ceil((1 / template.maxFrequency).toDouble()).toInt(), precedingGroups.size - 1)
                    val oldestGroupToConsider = precedingGroups.size - minSpacing
                    val checkGroups: List<Group> =
                        (precedingGroups.size - 1 downTo oldestGroupToConsider + 1).map { precedingGroups[it] }
                    if (!checkGroups.isEmpty()) {
                        val containsTemplate = checkGroups.any { it.template === template }
                        if (containsTemplate) {
                            logTemplates { "Can't try ${template.name}, it was excluded because it was overused" }
                            continue
                        }
                    }
                }

                var currentGroup = Group(section, template, items, bestPagebox, isPortrait, width, height, preserveItemOrderStrictly)
                logTemplates { "Trying ${template.name} with ${items.size} items left. Initial score is ${currentGroup.getScore()}" }

                // On phones, a full page whose last item has a caption gains 100 points per
                // caption character; a 40-character caption adds 4000.
                if (FlipboardManager.instance().isPhone() && currentGroup.template == defaultTemplate && currentGroup.items.lastOrNull()?.captionText != null) {
                    //If we are showing the caption then bump up the number of characters as the score
                    currentGroup.setScore(currentGroup.getScore() + (currentGroup.items.lastOrNull()?.captionText?.length ?: 0) * 100)
                }

                for (j in precedingGroups.size - 1 downTo 0) {
                    val precedingGroup = precedingGroups[j]
                    // The loop stops when the distance reaches weights.size, so tablets penalize
                    // the four most recent pages (500, 400, 120, 100) and phones the three most
                    // recent (50, 15, 5).
                    if (precedingGroups.size - j == weights.size) {
                        // reached the end of our monotonic function
                        break
                    }

                    // loop through every type this template cares about
                    for (thisType in template.types) {
                        // check it against every type of the preceding page's template
                        for (otherType in precedingGroup.template.types) {
                            // punish if one of the types matches
                            if (thisType == otherType) {
                                // Each matching pair of types costs the weight divided by the
                                // template's type count, using integer division. Example: on a
                                // tablet, a two-type template sharing one type with the previous
                                // page loses 500 / 2 = 250.
                                currentGroup.setScore(currentGroup.getScore() - weights[precedingGroups.size - j - 1] / template.types.size)
                            }
                        }
                    }

                }

                // if there are more items to lay out then look at the score of any groups built after this
                if (lookAhead > 0) {
                    logTemplates { "Score for ${template.name} without looking ahead: ${currentGroup.getScore()}" }
                    // Copies are used so that the recursive call sees the items, pages and
                    // pageboxes that would remain without changing this level's lists.
                    val itemsAfterLookAhead: MutableList<FeedItem> = ArrayList(items)
                    itemsAfterLookAhead.removeAll(currentGroup.items)
                    val groupsWithProposedGroup: MutableList<Group> = ArrayList(precedingGroups.size + 1)
                    groupsWithProposedGroup.addAll(precedingGroups)
                    groupsWithProposedGroup.add(currentGroup)

                    // The pagebox used by the proposed group is not available to the following page
                    val pageboxesAfterLookahead: MutableList<SidebarGroup> = ArrayList(pageboxes)
                    val currentPagebox = currentGroup.pagebox
                    if (currentPagebox != null) {
                        pageboxesAfterLookahead.remove(currentPagebox)
                    }
                    logTemplates { "Looking ahead $lookAhead pages" }
                    // The recursive call runs with lookAhead 0, so it scores its candidates
                    // without recursing further; any pagebox it removes is removed only from the
                    // copy.
                    val bestFollowup = chooseBestGroup(section, itemsAfterLookAhead, groupsWithProposedGroup, pageboxesAfterLookahead, width, height, isPortrait, lookAhead - 1,
                            preserveItemOrderStrictly)
                    if (bestFollowup != null) {
                        // A candidate's final score is its own score plus the best follow-up
                        // page's score.
                        currentGroup.setScore(currentGroup.getScore() + bestFollowup.getScore())
                        logTemplates { "Score for ${template.name} after looking ahead: ${currentGroup.getScore()}" }
                    } else {
                        logTemplates { "Nothing to look ahead to for ${template.name}" }
                    }
                }

                // The comparison is strict, so on equal scores the template that comes earlier in
                // availableTemplates wins.
                if (bestGroup == null || bestGroup.getScore() < currentGroup.getScore()) {
                    bestGroup = currentGroup
                }
            }
        }

        if (bestPagebox != null) {
            //Don't show the pagebox again
            pageboxes.remove(bestPagebox)
        }

        return bestGroup
    }

    /** Collects the items [group] displays; a list item is replaced by the items it refers to. */
    @JvmStatic
    private fun collectDisplayItems(group: Group): List<FeedItem> {
        // A list item adds its referredByItems instead of itself, and adds nothing when that is
        // null.
        val displayItems = mutableListOf<FeedItem>()
        for (feedItem in group.items) {
            if (feedItem.isType("list")) {
                feedItem.referredByItems?.let { displayItems.addAll(it) }
            } else {
                displayItems += feedItem
            }
        }
        return displayItems
    }

    /**
     * Returns one group per page of a franchise item's children, each carrying a FranchiseMeta
     * with its index and the total page count.
     */
    @JvmStatic
    fun buildFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, width: Int, height: Int): List<Group> {
        val groups = mutableListOf<Group>()

        // Filtered children are left out of layout, but every child, filtered or not, gets
        // parentGroup set to the franchise item.
        var remainingItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach { item ->
            if (!section.isItemFiltered(item)) {
                // In a likes franchise shown on the user's own profile, their activity items are
                // replaced by LikeResolver's result when that result is not null.
                if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isUserProfile() && section.belongsToUser(item.userid)) {
                    remainingItems.add(LikeResolver.resolve(item) ?: item)
                } else {
                    remainingItems.add(item)
                }
            }
            item.parentGroup = franchiseItem
        }
        var index = 0
        // Each pass either clears the list through a render-hint template or removes the items
        // layoutPage displayed.
        while (remainingItems.isNotEmpty()) {
            var group: Group?
            val renderHintEqualStack = (franchiseItem.groupRenderHints?.preferredLayoutStyle == "equalStack")
                    && remainingItems.size >= GroupType.equalStack.numberOfItems && remainingItems.all { it.isVideo() }
            val renderHint3UpCover = (franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover")
                    && remainingItems.size >= GroupType.threeUpCover.numberOfItems
            val renderHint4UpGrid = (franchiseItem.groupRenderHints?.preferredLayoutStyle == "fourUpGrid")
                    && remainingItems.size >= GroupType.fourUpGrid.numberOfItems
            if (renderHintEqualStack) {
                // All remaining items go to the hinted template, and the list is cleared, so this
                // group is the franchise's last.
                group = Group(section, GroupType.equalStack, remainingItems, null, true, width, height, true)
                remainingItems.clear()
            } else if (renderHint3UpCover) {
                group = Group(section, GroupType.threeUpCover, remainingItems, null, true, width, height, true)
                remainingItems.clear()
            } else if (renderHint4UpGrid) {
                group = Group(section, GroupType.fourUpGrid, remainingItems, null, true, width, height, true)
                remainingItems.clear()
            } else {
                // Each pass gets an empty pagebox list, and precedingGroups does not grow with the
                // groups built here, so every page is scored against the same earlier pages.
                val result = layoutPage(section, remainingItems, precedingGroups, ArrayList<SidebarGroup>(), width, height, true)
                group = result.first
                val items = result.second
                remainingItems.removeAll(items)
            }

            if (group != null) {
                // The index counts only non-null groups, in order; the count is filled in after
                // the loop, once the total is known.
                val meta = FranchiseMeta(franchiseItem)
                meta.title = franchiseItem.title
                franchiseItem.detailSectionLink?.let {
                    meta.remoteId = it.remoteid
                    meta.detailTitle = it.title
                }
                meta.index = index
                index++
                group.setFranchiseMeta(meta)
                // Attaches the franchise ad's verification scripts, or null when there is no ad.
                group.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                groups.add(group)
            }
        }

        for (group in groups) {
            group.franchiseMeta?.count = groups.size
        }

        return groups
    }

    private fun getEligibleTemplates(section: Section, precedingGroups: List<Group>): List<SectionPageTemplate> {
        // Activity-style services are limited to the full-page template.
        val isActivitySection = section.getService() == "activity"
                || section.getService() == "bluesky"
                || section.getService() == "pixelfed"
                || section.getService() == "mastodon"
        if (isActivitySection) {
            return listOf(GroupType.fullPage)
        } else {
            val isNYTNewsSection = section.getPartnerId() == "nytimes" || section.getPartnerId() == "ft"
            // On tablets, sections from these partners lose the default template from the
            // candidate list.
            val useLowerScoreForEveryTemplate = isNYTNewsSection && FlipboardManager.instance().isTablet()

            val candidateTemplates = FlipboardManager.instance().getSectionTemplates()

            return candidateTemplates.filter {
                // only let templates be the cover if they say they can be
                precedingGroups.isNotEmpty() || it.isAllowedAsFirstPage(isNYTNewsSection)
            }.filter {
                // leave out the default template for these partner sections
                !useLowerScoreForEveryTemplate || it !== defaultTemplate
            }
        }
    }

    @JvmStatic
    fun createAdGroup(section: Section, ad: AdTrackingHelper.AdHolder): Group {
        // A full page holding a new image item with the section's service, paired with the ad
        // holder.
        return Group(section, defaultTemplate, FeedItem().apply {
            this.type = "image"
            this.service = section.getService()
        }, ad)
    }

    @JvmStatic
    fun createAdItemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, defaultTemplate, adItem, Group.LoadState.REGULAR)
    }

    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        // The first entry clears forcedTemplate; every other entry is a template name looked up
        // through findSectionTemplate.
        val options = mutableListOf("(Not forced)")
        options.addAll(FlipboardManager.instance().getSectionTemplates().map { it.name })
        val optionsArray = options.toTypedArray()
        AlertDialog.Builder(context).setTitle("Force section template\n(applies until app killed)")
            .setItems(optionsArray) { _, which ->
                val optionName = optionsArray[which]
                forcedTemplate = if (optionName == "(Not forced)") {
                    null
                } else {
                    FlipboardManager.instance().findSectionTemplate(optionName)
                }
                // The callback receives the chosen option text, including "(Not forced)".
                onSelected.invoke(optionName)
            }.show()
    }
}
