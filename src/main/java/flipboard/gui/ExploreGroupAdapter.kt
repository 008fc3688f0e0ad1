/*
 * Turns explore folders from config into one page per group for a RecyclerView, each page holding
 * an ordered list of drawer items. setFolders filters and classifies folders, buildListItems
 * groups each folder's sections by subhead and adds uppercase headers, and mergeBrickRows packs
 * consecutive brick sections into shared rows. The resulting groups list is the only state. Each
 * bind reads it by position: the "tv" group gets a carousel page, and every other group gets a
 * list page backed by an ExploreItemsAdapter.
 */
package flipboard.gui

import util.CollectionUtil
import carousel.SectionCarouselView
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import java.util.Locale

class ExploreGroupAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreTabViewHolder>() {
    companion object {
        /**
         * Walks the list once and packs runs of section bricks into rows. A perRow 2 brick absorbs
         * the next section if that section's brick is also perRow 2, and a perRow 3 brick absorbs
         * up to two following perRow 3 bricks. Absorbed sections are removed from the list in
         * place at the end, so the argument must be mutable, and the same list is returned. For
         * sections A to D with perRow [3, 3, 3, 2], A takes B and C as its second and third
         * columns, D becomes a dual brick with no child, and the list ends as [A, D].
         */
        private fun <T : ContentDrawerListItem> mergeBrickRows(list: List<T>): List<T> {
            val toRemove = mutableListOf<T>()
            var lastSubhead: String? = null

            // merged siblings are skipped by advancing the index
            var i = 0
            while (i < list.size) {
                val item = list[i]
                val nextIndex = i + 1
                val nextItem = list.getOrNull(nextIndex)

                if (item.itemType == ContentDrawerListItem.TYPE_SECTION) {
                    val configSection = item as ConfigSection
                    val brick = configSection.brick
                    if (brick != null) {
                        // Bricks with any other perRow value keep their own brick and are not
                        // merged.
                        when (brick.perRow) {
                            2 -> {
                                val dualBrick = DualBrick()
                                dualBrick.setBrick(configSection.brick)
                                // Check if we can find a sibling for this one
                                if (nextItem != null && nextItem.itemType == ContentDrawerListItem.TYPE_SECTION) {
                                    val nextConfigSection = nextItem as ConfigSection
                                    val sibling = nextConfigSection.brick
                                    if (sibling != null && sibling.perRow == 2) {
                                        dualBrick.childBrick = sibling
                                        sibling.section = nextConfigSection
                                        toRemove.add(nextItem)
                                        // Moving i onto the absorbed sibling makes the trailing
                                        // i++ skip it, so it is neither merged again nor checked
                                        // for subhead.
                                        i = nextIndex
                                    }
                                }

                                // set the combined brick
                                configSection.brick = dualBrick
                            }
                            3 -> {
                                val tripleBrick = TripleBrick()
                                tripleBrick.setBrick(configSection.brick)
                                // Check if we can find a sibling for this one
                                if (nextItem != null && nextItem.itemType == ContentDrawerListItem.TYPE_SECTION) {
                                    val nextConfigSection = nextItem as ConfigSection
                                    val sibling = nextConfigSection.brick
                                    if (sibling != null && sibling.perRow == 3) {
                                        tripleBrick.secondColumn = sibling
                                        sibling.section = nextConfigSection
                                        toRemove.add(nextItem)
                                        i = nextIndex
                                    }
                                }

                                // Check if we can find one more sibling
                                val nextNextIndex = i + 1
                                // If the second column was not filled, i is unchanged and this
                                // reads the same next item that already failed the perRow 3 check,
                                // so no third column is added either.
                                val nextNextItem = list.getOrNull(nextNextIndex)
                                if (nextNextItem != null && nextNextItem.itemType == ContentDrawerListItem.TYPE_SECTION) {
                                    val nextNextConfigSection = nextNextItem as ConfigSection
                                    val sibling = nextNextConfigSection.brick
                                    if (sibling != null && sibling.perRow == 3) {
                                        tripleBrick.thirdColumn = sibling
                                        sibling.section = nextNextConfigSection
                                        toRemove.add(nextNextItem)
                                        i = nextNextIndex
                                    }
                                }

                                // set the combined brick
                                configSection.brick = tripleBrick
                            }
                        }
                    }
                    // Clear the subhead if it repeats the previous section's subhead
                    if (lastSubhead != null && lastSubhead == configSection.subhead) {
                        // Only sections that lead a row take part in this comparison, because
                        // absorbed siblings are skipped. A section with a different subhead,
                        // including null, resets lastSubhead to its own value.
                        configSection.subhead = null
                    } else {
                        lastSubhead = configSection.subhead
                    }
                }

                if (item.itemType == ContentDrawerListItem.TYPE_FOLDER && item.children != null) {
                    // The children are merged in place, so the returned list is not needed.
                    mergeBrickRows(item.children)
                }
                i++
            }

            (list as MutableCollection<T>).removeAll(toRemove)
            return list
        }
    }

    private var groups: List<ExploreViewItem> = emptyList()

    /**
     * Folders that match none of the three cases, such as "simplifiedui" or folders without
     * sections, produce no page. listItems is shared across iterations: a spotlight carousel card
     * is inserted at its front, and it becomes the item list of the "new" group.
     */
    fun setFolders(folders: List<ConfigFolder>) {
        val listItems = ArrayList<ContentDrawerListItem>()
        val groups = ArrayList<ExploreViewItem>()
        for (group in folders) {
            when {
                // Only spotlight sections with a brick go into the carousel. If none have one,
                // nothing is added.
                group.isGroup("exploreSpotlight") -> {
                    group.sections?.run {
                        val sections = filter { it.brick != null }
                        if (sections.isNotEmpty()) {
                            val carouselCard = CarouselCard()
                            carouselCard.sections = sections
                            listItems.add(0, carouselCard)
                        }
                    }
                }
                group.isGroup("new") -> {
                    val guideSwitch = GuideSwitch()
                    listItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(guideSwitch))
                    listItems.addAll(buildListItems(group.sections.orEmpty()))
                    // When the spotlight folder comes earlier in folders, the carousel card sits
                    // at index 0, ahead of the guide-switcher header and the built items.
                    groups.add(ExploreViewItem(group.title ?: "...", group.groupid, listItems))
                }
                !group.isGroup("simplifiedui") && CollectionUtil.hasItems(group.sections) -> {
                    // An empty or missing title falls back to "...".
                    val title = if (group.title.isNullOrEmpty()) {
                        "..."
                    } else {
                        group.title
                    }
                    groups.add(ExploreViewItem(title, group.groupid, buildListItems(group.sections)))
                }
            }
        }
        this.groups = groups
        // The whole list is reloaded because any page may have changed.
        notifyDataSetChanged()
    }

    /**
     * Groups sections by subhead with mutableMapOf, which keeps subheads in the order they first
     * appear. The output starts with sections whose subhead is empty: only those with a brick are
     * kept, they are merged into rows, and they get no header. Then come "Sections" and
     * "Publishers", then every other subhead, each under an uppercase header. Outside the empty
     * group, only sections with a remoteid are kept. For example, subheads ["Sports", "",
     * "Publishers"] give the empty group, then PUBLISHERS, then SPORTS.
     */
    private fun buildListItems(configSections: List<ConfigSection>): MutableList<ContentDrawerListItem> {
        val listItems = mutableListOf<ContentDrawerListItem>()
        val subheadMap = mutableMapOf<String?, MutableList<ConfigSection>>()
        for (section in configSections) {
            var sectionsOfSubhead = subheadMap[section.subhead]
            if (sectionsOfSubhead == null) {
                sectionsOfSubhead = mutableListOf()
                subheadMap[section.subhead] = sectionsOfSubhead
            }
            sectionsOfSubhead.add(section)
        }
        // Removing the key keeps these sections out of the later loops.
        subheadMap.remove("")?.let { sectionsWithoutSubhead ->
            val sections = sectionsWithoutSubhead.filter { it.brick != null }
            if (sections.isNotEmpty()) {
                listItems.addAll(mergeBrickRows(sections.toMutableList()))
            }
        }
        // Taking these two subheads out of the map places them ahead of all other subheads,
        // whatever the input order.
        arrayOf("Sections", "Publishers").forEach { type ->
            val sectionsTypeList = subheadMap.remove(type)?.run {
                filter { it.remoteid != null }
            }
            if (!sectionsTypeList.isNullOrEmpty()) {
                listItems.add(ContentDrawerListItemHeader(type.uppercase(Locale.getDefault()), null))
                listItems.addAll(sectionsTypeList)
            }
        }
        // all other subheadings
        for ((subhead, list) in subheadMap) {
            val sectionsWithRemoteId = list.filter { it.remoteid != null }
            if (sectionsWithRemoteId.isNotEmpty()) {
                // A null subhead is not caught by remove(""), so its sections are listed without a
                // header.
                if (!subhead.isNullOrEmpty()) {
                    listItems.add(ContentDrawerListItemHeader(subhead.uppercase(Locale.getDefault()), null))
                }
                listItems.addAll(sectionsWithRemoteId)
            }
        }
        return listItems
    }

    /**
     * Returns the position of the first page with that groupId, or -1 if there is none.
     */
    fun indexOfGroup(groupId: String): Int {
        var index = -1
        for (i in groups.indices) {
            val group = groups[i]
            if (group.groupId == groupId) {
                index = i
                break
            }
        }
        return index
    }

    /**
     * position must be in range, or the list index throws.
     */
    fun getGroupId(position: Int): String {
        return groups[position].groupId
    }

    fun hasNoGroups(): Boolean {
        return groups.isEmpty()
    }

    /**
     * A new ExploreItemsAdapter is built on every bind, so a recycled list holder always shows the
     * current group's items.
     */
    override fun onBindViewHolder(holder: ExploreTabViewHolder, position: Int) {
        if (holder is ExploreTabViewHolder.PresenterViewHolder) {
            holder.presenter.bind(groups[position].groupId, groups[position].itemList)
        } else if (holder is ExploreTabViewHolder.ListViewHolder) {
            val group = groups[position]
            val itemsAdapter = ExploreItemsAdapter(activity, group.itemList, group.groupId, true)
            holder.listView.adapter = itemsAdapter
        }
    }

    /**
     * viewType 1 comes from getItemViewType for the "tv" group. Every other value inflates a list
     * page.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreTabViewHolder =
            if (viewType == 1) {
                ExploreTabViewHolder.PresenterViewHolder(SectionCarouselView(activity, false))
            } else {
                ExploreTabViewHolder.ListViewHolder(LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, parent, false))
            }

    override fun getItemCount() = groups.size

    override fun getItemViewType(position: Int) =
            if (groups[position].groupId == "tv") {
                1
            } else {
                2
            }
}
