/*
 * Checks how SectionGroupBuilder chooses a page template and fills it, using three templates
 * parsed from JSON in setUp. setUp installs them as FlipboardManager's section templates before
 * every test. Each template's number of areas sets its item count, and the tests vary
 * maxFrequency, allowedAsFirstPage and preferImage. layOut calls layoutPage on a 1080 by 1920 page
 * with the given preceding groups and pageboxes, then takes the first of the result and fails on
 * null. Items are FeedItems built from JSON, and only those asked for get an image.
 */
package flipboard.gui.section

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionGroupBuilderTest {
    private val gson = Gson()
    private lateinit var templates: Map<String, SectionPageTemplate>
    private val section = Section("topic/test")

    /**
     * An area in unit coordinates, always full width: it starts at y and is h high.
     */
    private fun area(y: Double, h: Double, preferImage: Boolean = false) =
        """{"x":0,"y":$y,"width":1,"height":$h,"preferImage":$preferImage}"""

    /**
     * types holds only the template's own name, and numberOfItems equals the number of areas
     * given.
     */
    private fun template(name: String, maxFrequency: Double, firstPage: Boolean, vararg areas: String) =
        """{"name":"$name","types":["$name"],"maxFrequency":$maxFrequency,"allowedAsFirstPage":$firstPage,
            "numberOfItems":${areas.size},"areasPortrait":[${areas.joinToString()}]}"""

    /**
     * Only items made with image = true get an image url; the title is the id with a "t" before
     * it.
     */
    private fun item(id: String, type: String, image: Boolean = false) = gson.fromJson(
        """{"id":"$id","type":"$type","title":"t$id"${if (image) ""","image":{"url":"http://127.0.0.1/$id.jpg"}""" else ""}}""",
        FeedItem::class.java
    )

    @Before
    fun setUp() {
        // fullPage holds one item and twoUp two, both allowed first; the three-area template is
        // not allowed on a first page, and only twoUp has a maxFrequency above 0.
        val json = "[" + listOf(
            template("fullPage", 0.0, true, area(0.0, 1.0)),
            template("twoUp", 0.5, true, area(0.0, 0.5, preferImage = true), area(0.5, 0.5)),
            template("coverOnlyNot", 0.0, false, area(0.0, 0.34, true), area(0.34, 0.33), area(0.67, 0.33)),
        ).joinToString() + "]"
        // The anonymous TypeToken keeps the List element type, so Gson builds SectionPageTemplate
        // objects.
        val list: List<SectionPageTemplate> = gson.fromJson(json, object : TypeToken<List<SectionPageTemplate>>() {}.type)
        FlipboardManager.instance.setSectionTemplates(list)
        // Keyed by name so the tests can use assertSame on the parsed instances.
        templates = list.associateBy { it.name }
    }

    /**
     * pageboxes is mutable because layoutPage takes used entries out of it.
     */
    private fun layOut(items: List<FeedItem>, preceding: List<Group> = emptyList(), pageboxes: MutableList<SidebarGroup> = mutableListOf()) =
        SectionGroupBuilder.layoutPage(section, items, preceding, pageboxes, 1080, 1920, false).first!!

    @Test
    fun `the best fitting template wins and a cover takes only templates allowed first`() {
        val items = listOf(item("1", "status"), item("2", "post", image = true), item("3", "status"), item("4", "status"))
        val cover = layOut(items)
        // With four items and no preceding group the page is the cover, so only fullPage and twoUp
        // qualify; twoUp is expected.
        assertSame(templates["twoUp"], cover.template)
        // The image-preferring area took the post with the image, ahead of its place in the feed.
        assertEquals(listOf("2", "1"), cover.items.map { it.id })

        // A preceding LOADING group makes this a later page, so the three-area template is allowed
        // and is expected to win.
        val later = layOut(items, preceding = listOf(Group(Group.LoadState.LOADING)))
        assertSame(templates["coverOnlyNot"], later.template)
    }

    @Test
    fun `a template is skipped when too few items remain or it was used too recently`() {
        // With a single item only fullPage has few enough areas.
        assertSame(templates["fullPage"], layOut(listOf(item("1", "post", image = true))).template)

        val twoItems = listOf(item("1", "post", image = true), item("2", "status"))
        // Three twoUp pages in a row; with them as preceding pages, twoUp with maxFrequency 0.5
        // must not be chosen again.
        val recent = List(3) { layOut(twoItems) }
        assertSame(templates["twoUp"], recent.last().template)
        assertNotSame(templates["twoUp"], layOut(twoItems, preceding = recent).template)
    }

    @Test
    fun `numbering continues from the last numbered page`() {
        val numbered = layOut(listOf(item("1", "status"), item("2", "status"), item("3", "status")))
        // Numbering is set by hand to start at 4.
        numbered.firstItemDisplayNumber = 4
        val next = layOut(listOf(item("5", "status")), preceding = listOf(numbered))
        // The next page starts at 4 plus however many items the numbered page placed, so three
        // items would give 7.
        assertEquals(4 + numbered.items.size, next.firstItemDisplayNumber)
    }

    @Test
    fun `an inline prompt pagebox due on this page gets a page of its own once`() {
        // pageIndex 0 makes the create-account prompt due on this first page.
        val prompt = gson.fromJson(
            """{"showInline":true,"pageboxHints":{"type":"pageboxCreateAccount","pageIndex":0}}""",
            SidebarGroup::class.java
        )
        val pageboxes = mutableListOf(prompt)
        val page = layOut(listOf(item("1", "post")), pageboxes = pageboxes)
        assertSame(prompt, page.pagebox)
        assertEquals(listOf("pagebox"), page.items.map { it.type })
        // The prompt is removed from the list once placed, so it gets a page only once.
        assertEquals(emptyList<SidebarGroup>(), pageboxes)
    }

    @Test
    fun `a franchise is paged with its meta, or in one page by its layout hint`() {
        val posts = (1..4).map { """{"id":"f$it","type":"post","title":"f$it"}""" }.joinToString()
        val franchise = gson.fromJson("""{"id":"g","type":"group","title":"Top","items":[$posts]}""", FeedItem::class.java)
        // Without a layout hint the four posts are spread over as many pages as the builder needs.
        val pages = SectionGroupBuilder.buildFranchiseGroups(section, franchise, emptyList(), 1080, 1920)
        // Pages are numbered 0 to n-1 in order, and each page gives the same total n.
        assertEquals(pages.indices.toList(), pages.map { it.franchiseMeta!!.index })
        assertEquals(setOf(pages.size), pages.map { it.franchiseMeta!!.count }.toSet())
        assertEquals(listOf("f1", "f2", "f3", "f4"), pages.flatMap { page -> page.items.map { it.id } })
        // Building also sets each child's parentGroup to the franchise item itself.
        assertSame(franchise, franchise.items!![0].parentGroup)

        val hinted = gson.fromJson(
            """{"id":"h","type":"group","title":"Top","groupRenderHints":{"preferredLayoutStyle":"fourUpGrid"},"items":[$posts]}""",
            FeedItem::class.java
        )
        val fourUp = gson.fromJson(template("fourUpGrid", 0.0, true, area(0.0, 0.25), area(0.25, 0.25), area(0.5, 0.25), area(0.75, 0.25)), SectionPageTemplate::class.java)
        // Adding fourUpGrid to the installed templates lets the group's preferredLayoutStyle name
        // a real template.
        FlipboardManager.instance.setSectionTemplates(FlipboardManager.instance.sectionTemplates + fourUp)
        val single = SectionGroupBuilder.buildFranchiseGroups(section, hinted, emptyList(), 1080, 1920)
        // With four areas the hinted template takes all four posts on one page, which keeps the
        // group's title in its meta.
        assertEquals(1, single.size)
        assertSame(fourUp, single[0].template)
        assertEquals("Top", single[0].franchiseMeta!!.title)
    }
}
