/*
 * Models one flip page and, when the page is built from a feed, decides which item goes in which
 * area. The list constructor walks the template's areas in order and scores candidates with
 * computeItemScore, which sorts each item into a kind with kindOf. It removes each winner from a
 * working copy and adds the winner's score to the page total. The other constructors make one-item
 * pages without scoring, for markers, ads and pageboxes. Callers set the display number, the
 * header flag, the franchise data and the verification scripts afterwards.
 */
package flipboard.gui.section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.model.SidebarGroup;
import flipboard.service.AdTrackingHelper;
import flipboard.service.Section;

/**
 * One flip page: a template and the items that fill its areas, or a marker page (loading, no content, an ad, a
 * pagebox). A page built from a list of items picks, area by area, the item that fits best, and keeps the sum of
 * those fits as its score, which the page builder compares between templates.
 */
public class Group {
    /** What a page shows. */
    public enum LoadState { REGULAR, AD, LOADING, NO_CONTENT, FAVORITE_COVER }

    /** How many of the next items an area may choose from when the order need not be kept. */
    private static final int CHOICE_WINDOW = 3;

    private final List<FeedItem> items;
    private final SectionPageTemplate template;
    private final LoadState pageType;
    private final SidebarGroup pagebox;
    private final FeedItem pageboxItem;
    public final AdTrackingHelper.AdHolder ad;
    private boolean hideHeader;
    private int firstItemDisplayNumber;
    private int score;
    private FranchiseMeta franchiseMeta;
    private List<String> openMeasurementVerification;

    public Group(LoadState state) {
        // Marker pages still hold one placeholder item, so getItems is never empty.
        this(null, PageTemplate.SINGLE_ITEM, new FeedItem("synthetic-client-unknown-item-type"), state);
    }

    public Group(Section section, SectionPageTemplate template, FeedItem item, LoadState state) {
        this.template = template;
        this.items = Collections.singletonList(item);
        this.pageType = state;
        this.pagebox = null;
        this.pageboxItem = null;
        this.ad = null;
    }

    public Group(Section section, SectionPageTemplate template, FeedItem item, AdTrackingHelper.AdHolder ad) {
        this.template = template;
        this.items = Collections.singletonList(item);
        this.pageType = LoadState.AD;
        this.pagebox = null;
        this.pageboxItem = null;
        this.ad = ad;
    }

    /** A page of its own for a pagebox. */
    public Group(Section section, SidebarGroup pagebox) {
        this.template = PageTemplate.SINGLE_ITEM;
        this.pagebox = pagebox;
        // A fresh placeholder stands for the pagebox in the item list; isPageboxUsed looks for
        // this item.
        this.pageboxItem = new FeedItem("pagebox");
        this.items = Collections.singletonList(pageboxItem);
        this.pageType = LoadState.REGULAR;
        this.ad = null;
    }

    /**
     * Fills the template's areas from the front of {@code items}. With {@code preserveOrder} each area takes the
     * next item; otherwise each takes the best-fitting of the next few. A pagebox, when given, takes the last area.
     */
    public Group(Section section, SectionPageTemplate template, List<FeedItem> items, SidebarGroup pagebox,
                 boolean isPortrait, int width, int height, boolean preserveOrder) {
        this.template = template;
        this.pageType = LoadState.REGULAR;
        this.pagebox = pagebox;
        this.pageboxItem = pagebox != null ? new FeedItem("pagebox") : null;
        this.ad = null;
        List<SectionPageTemplate.Area> areas = template.getAreas(isPortrait);
        // Areas beyond the template's item count are ignored, and one area is held back for the
        // pagebox. Example: 4 items declared, 5 areas and a pagebox give min(4, 5) - 1 = 3 areas
        // for feed items.
        int itemAreas = Math.min(template.getNumberOfItems(), areas.size()) - (pagebox != null ? 1 : 0);
        // The loop works on a copy: the caller's list stays as it is, and chosen items are removed
        // so that no item is placed twice.
        List<FeedItem> remaining = new ArrayList<>(items);
        List<FeedItem> chosen = new ArrayList<>();
        for (int i = 0; i < itemAreas && !remaining.isEmpty(); i++) {
            SectionPageTemplate.Area area = areas.get(i);
            int best = 0;
            // The first remaining item is the default, so an area is always filled, even by an
            // item that scores -1000.
            int bestScore = computeItemScore(width, height, area, section, remaining.get(0), isPortrait, null);
            // Only the first three remaining items compete. Example: if A, B, C, D score 100, 300,
            // 150 for this area, B wins and A, C, D remain for the next area. On a tie the earlier
            // item stays, since only a higher score replaces it.
            for (int j = 1; !preserveOrder && j < Math.min(CHOICE_WINDOW, remaining.size()); j++) {
                int candidate = computeItemScore(width, height, area, section, remaining.get(j), isPortrait, null);
                if (candidate > bestScore) {
                    best = j;
                    bestScore = candidate;
                }
            }
            chosen.add(remaining.remove(best));
            score += bestScore;
        }
        // The pagebox placeholder is appended after however many items were chosen.
        if (pageboxItem != null) {
            chosen.add(pageboxItem);
        }
        this.items = chosen;
    }

    /** The kind of area an item needs: what the templates' area rules and types name. */
    static String kindOf(FeedItem item) {
        // The order of the checks decides overlaps: an item that is both video and image counts as
        // video, and a status or activity item counts as status.
        if (item.isVideo()) return "video";
        if (item.isAudio()) return "audio";
        if (item.isStatus() || item.isActivityItem()) return "status";
        if (item.isSection()) return "section";
        if (item.isImage() || item.isAlbum()) return "image";
        return "text";
    }

    /**
     * How well an item fits an area of a page {@code width} x {@code height}: -1000 where the area doesn't allow its
     * kind, else 100, plus 200 for an image in an area that wants one (150 off without one), plus 100 for an image
     * given a third of the page or more, plus 50 for a short status in a small area.
     */
    public static int computeItemScore(int width, int height, SectionPageTemplate.Area area, Section section, FeedItem item,
                                       boolean isPortrait, StringBuilder description) {
        String kind = kindOf(item);
        if (!area.allows(kind)) {
            if (description != null) description.append("not allowed: ").append(kind);
            // This is far below any allowed score (at least 100 - 150 = -50), so a forbidden item
            // loses to any allowed item in the window.
            return -1000;
        }
        int score = 100;
        boolean hasImage = item.getAvailableImage() != null;
        // Area width and height are fractions of the page, so their product is the area's share of
        // the page. Example: 0.5 x 0.5 = 0.25, which is below a third.
        float areaShare = area.getWidth(isPortrait) * area.getHeight(isPortrait);
        if (area.getPreferImage()) {
            // Example: an item with an image in an area that prefers images scores 300; a text
            // item without an image in that area scores 100 - 150 = -50. The third-of-the-page
            // bonus applies only where the area does not prefer images.
            score += hasImage ? 200 : -150;
        } else if (hasImage && areaShare >= 1f / 3f) {
            score += 100;
        }
        // Example: a status item in a quarter-page area that doesn't prefer images scores 100 + 50
        // = 150.
        if ("status".equals(kind) && areaShare < 1f / 3f) {
            score += 50;
        }
        if (description != null) {
            description.append(kind).append(hasImage ? " with image" : "").append(" in ").append(areaShare).append(" of the page");
        }
        return score;
    }

    public List<FeedItem> getItems() { return items; }
    public SectionPageTemplate getTemplate() { return template; }
    public LoadState getPageType() { return pageType; }
    public SidebarGroup getPagebox() { return pagebox; }
    public boolean getHideHeader() { return hideHeader; }
    public void setHideHeader(boolean hideHeader) { this.hideHeader = hideHeader; }
    public int getFirstItemDisplayNumber() { return firstItemDisplayNumber; }
    public void setFirstItemDisplayNumber(int number) { this.firstItemDisplayNumber = number; }
    public int getScore() { return score; }
    /**
     * Overrides the sum from the list constructor; the other constructors leave the score at 0.
     */
    public void setScore(int score) { this.score = score; }
    public FranchiseMeta getFranchiseMeta() { return franchiseMeta; }
    public void setFranchiseMeta(FranchiseMeta meta) { this.franchiseMeta = meta; }
    public List<String> getOpenMeasurementVerification() { return openMeasurementVerification; }
    public void setOpenMeasurementVerification(List<String> scripts) { this.openMeasurementVerification = scripts; }

    /**
     * True exactly when there is a pagebox placeholder, because both pagebox constructors put it
     * into items and the other constructors have none.
     */
    public boolean isPageboxUsed() {
        return pageboxItem != null && items.contains(pageboxItem);
    }
}
