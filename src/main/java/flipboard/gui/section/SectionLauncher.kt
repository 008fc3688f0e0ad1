/*
 * Builds and starts the intent that opens a Section, after a factory has resolved that Section.
 * Each factory maps a source (section link, drawer item, search result, TOC entry, id or sidebar)
 * to a Section, usually reusing the user's registered one or adding a new one, and may attach
 * referring ad data. buildIntent then picks the screen: a service login screen when the section's
 * service needs a login the user lacks, otherwise SectionActivity. startSection and
 * startSectionWithOptions just build the intent and start it.
 */
package flipboard.gui.section

import usage.AdUsageConverter
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Utility class to construct a SectionActivity intent for a section.
 * The factory methods pass ad referrers and register the Section object.
 */
class SectionLauncher private constructor(private val section: Section) {
    fun buildIntent(
        context: Context,
        navFrom: String,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        itemIdToOpen: String? = null,
        closeOtherSections: Boolean = false,
        modifyIntent: ((Intent) -> Unit)? = null,
    ): Intent {
        val sectionId = section.sectionId

        // Login branch example: when a service needs login and the user is not logged in, the
        // intent targets ServiceLoginActivity with only the section id and navFrom. Item ids,
        // closeOtherSections and modifyIntent are dropped in that branch.
        return if (FlipboardManager.instance.isServiceLoginRequired(sectionId) && !FlipboardManager.instance
                .user.isLoggedInToService(sectionId)
        ) {
            val intent = Intent(context, ServiceLoginActivity::class.java)
            intent.putExtra("service", sectionId)
            intent.putExtra("extra_usage_login_opened_from", navFrom)
            intent
        } else {
            val intent = SectionActivity.createIntent(
                context,
                sectionId,
                navFrom,
                navFromSectionId,
                navFromItemId,
                itemIdToOpen,
                closeOtherSections
            )
            // Only a FlipboardActivity that was not itself launched by one passes the false flag
            // on; any other context adds no extra.
            if (context is FlipboardActivity && !context.launchedByFlipboardActivity) {
                intent.putExtra("launched_by_flipboard_activity", false)
            }

            // Runs last, so the caller's changes can override any extra set above.
            modifyIntent?.invoke(intent)

            intent
        }
    }

    fun startSection(context: Context, navFrom: String) {
        startSectionWithOptions(context, navFrom)
    }

    fun startSection(context: Context, navFrom: String, navFromSectionId: String?, navFromItemId: String?) {
        startSectionWithOptions(context, navFrom, navFromSectionId, navFromItemId)
    }

    fun startSectionWithOptions(
        context: Context,
        navFrom: String,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        itemIdToOpen: String? = null,
        closeOtherSections: Boolean = false,
        modifyIntent: ((Intent) -> Unit)? = null,
    ) {
        val intent = buildIntent(context, navFrom, navFromSectionId, navFromItemId, itemIdToOpen, closeOtherSections, modifyIntent)
        context.startActivity(intent)
    }

    companion object Factory {
        @JvmStatic
        fun fromSectionLink(sectionLink: ValidSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            val section = Section.fromSectionLink(sectionLink)
            section.applyReferrer(referringAd, referringSection)

            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val user = FlipboardManager.instance.user
            // Reuses a section the user already has with this remote id; otherwise creates one and
            // registers it so later lookups find it.
            val section = user.findSection(sectionItem.remoteid.toString()) ?: run {
                val section = Section(sectionItem)
                user.addSection(section)
                section
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromFeedSectionLink(sectionLink: FeedSectionLink): SectionLauncher {
            return fromFeedSectionLinkWithReferrer(sectionLink)
        }

        @JvmStatic
        fun fromFeedSectionLinkWithReferrer(sectionLink: FeedSectionLink, referringAd: Ad? = null, referringSection: Section? = null): SectionLauncher {
            // The !! throws NullPointerException when the link cannot be converted to a valid
            // link.
            return fromSectionLink(sectionLink.toValidSectionLink()!!, referringAd, referringSection)
        }

        fun fromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
            val user = FlipboardManager.instance.user
            val section = user.findSection(searchResultItem.remoteid.toString()) ?: run {
                val section = Section(searchResultItem)
                user.addSection(section)
                section
            }
            return SectionLauncher(section)
        }

        fun fromToc(tocSection: TocSection): SectionLauncher {
            val user = FlipboardManager.instance.user
            val section = user.findSection(tocSection.remoteid) ?: run {
                val section = Section(tocSection)
                user.addSection(section)
                section
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSection(section: Section): SectionLauncher {
            // register the section if it isn't known yet
            val user = FlipboardManager.instance.user
            // Adds the section only when no section with its id is registered; the launcher always
            // wraps the section passed in, even when another one is found.
            user.findSection(section.sectionId) ?: user.addSection(section)
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSectionId(sectionId: String): SectionLauncher {
            return fromSectionIdWithUsage(sectionId)
        }

        @JvmStatic
        fun fromSectionIdWithMetadata(
            sectionId: String,
            feedType: String?,
            title: String?,
            service: String?,
            imageUrl: String?,
        ): SectionLauncher {
            return fromSectionIdWithUsage(sectionId, feedType, title, service, imageUrl)
        }

        @JvmStatic
        fun fromSectionIdWithReferrer(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, referringAd: Ad?, referringSection: Section?): SectionLauncher {
            return fromSectionIdWithUsage(sectionId, feedType, title, service, imageUrl, referringAd, referringSection)
        }

        @JvmStatic
        fun fromSectionIdWithUsage(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageUrl: String? = null, referringAd: Ad? = null, referringSection: Section? = null, additionalUsage: Map<String, Any>? = null): SectionLauncher {
            val user = FlipboardManager.instance.user
            // The section comes from the user's lookup by id, using the given metadata for it.
            val section = user.getSectionById(sectionId, feedType, title, service, imageUrl, false)

            section.applyReferrer(referringAd, referringSection)
            section.setAdditionalUsage(additionalUsage)
            return SectionLauncher(section)
        }

        fun fromSidebar(sectionId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?, items: List<FeedItem> = listOf()): SectionLauncher {
            val user = FlipboardManager.instance.user
            // A new section built here is not registered yet; fromSection then adds it.
            val section = user.findSection(sectionId) ?: Section(sectionId, feedType, title, items, sidebar)

            return fromSection(section)
        }

        private fun Section.applyReferrer(referringAd: Ad?, referringSection: Section?) {
            // With no ad, nothing is applied, and a referring section on its own is ignored.
            // Example: an ad plus a section sets ad id, usage, section id and metric values; an ad
            // alone sets all but the section id.
            referringAd?.let { ad ->
                setReferringAdId(ad.ad_id)
                setReferringAdUsage(AdUsageConverter.convert(ad))
                referringSection?.let { section -> setReferringSectionId(section.sectionId) }
                setReferringAdMetricValues(ad.metricValues)
            }
        }
    }
}
