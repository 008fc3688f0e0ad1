/*
 * Reads a page layout from config and, on first request, pairs its portrait and landscape areas
 * into Area objects. getAreas builds that list once under the lock and caches it as unmodifiable;
 * because the cache is transient, it is skipped by serialization and rebuilt after reading.
 * singleItem builds a one-area, whole-page template in code, and that template is allowed as a
 * first page.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page layout from the server's config: the areas that a page's items fill, in portrait and in landscape, and
 * the rules that decide when the layout may be used.
 */
public class SectionPageTemplate {
    private String name;
    private String description;
    private List<String> types = new ArrayList<>();
    private float maxFrequency;
    private boolean allowedAsFirstPage;
    private boolean allowOverlayLogo;
    private int numberOfItems;
    /**
     * Index i here pairs with index i in the portrait list; the portrait list alone sets how many
     * areas there are.
     */
    private List<Rect> areasPortrait = new ArrayList<>();
    private List<Rect> areasLandscape = new ArrayList<>();
    /**
     * Built lazily by getAreas; transient, so serializers skip it.
     */
    private transient List<Area> areas;

    /** One area as the config gives it for one orientation, in fractions of the page. */
    public static class Rect {
        /**
         * For example, the whole-page area of singleItem has x 0, y 0, width 1 and height 1.
         */
        float x;
        float y;
        float width;
        float height;
        boolean fullBleed;
        List<String> allowedTypes;
        boolean preferImage;
    }

    /** One place on the page for an item, in both orientations. */
    public static class Area {
        private final Rect portrait;
        private final Rect landscape;

        Area(Rect portrait, Rect landscape) {
            this.portrait = portrait;
            // An area with no landscape entry reuses its portrait rect, so the getters never meet
            // a null landscape rect.
            this.landscape = landscape == null ? portrait : landscape;
        }

        private Rect in(boolean portrait) { return portrait ? this.portrait : landscape; }
        public float getX(boolean portrait) { return in(portrait).x; }
        public float getY(boolean portrait) { return in(portrait).y; }
        public float getWidth(boolean portrait) { return in(portrait).width; }
        public float getHeight(boolean portrait) { return in(portrait).height; }
        public boolean getFullBleedPortrait() { return portrait.fullBleed; }
        public boolean getFullBleedLandscape() { return landscape.fullBleed; }
        /**
         * The image preference and the allowed kinds are read from the portrait rect only; the
         * landscape rect's values for them are never consulted.
         */
        public boolean getPreferImage() { return portrait.preferImage; }

        /** Whether an item of this kind may stand here: any kind when the area names none. */
        public boolean allows(String kind) {
            return portrait.allowedTypes == null || portrait.allowedTypes.isEmpty() || portrait.allowedTypes.contains(kind);
        }
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<String> getTypes() { return types; }
    public float getMaxFrequency() { return maxFrequency; }
    public boolean getAllowOverlayLogo() { return allowOverlayLogo; }
    public int getNumberOfItems() { return numberOfItems; }

    /** The cover (first page) may use this layout only when the config allows it; a partner's news section never. */
    public boolean isAllowedAsFirstPage(boolean partnerNewsSection) {
        return allowedAsFirstPage && !partnerNewsSection;
    }

    /** The areas in the order items fill them; each holds its portrait and landscape place. */
    public List<Area> getAreas(boolean portrait) {
        return getAreas();
    }

    /**
     * Synchronized so that two threads asking at once build the list only once; after that, every
     * call returns the same unmodifiable list.
     */
    public synchronized List<Area> getAreas() {
        if (areas == null) {
            List<Area> built = new ArrayList<>();
            for (int i = 0; i < areasPortrait.size(); i++) {
                // Example: 3 portrait and 2 landscape rects make 3 areas, and the third reuses its
                // portrait rect in landscape; extra landscape rects are ignored.
                built.add(new Area(areasPortrait.get(i), i < areasLandscape.size() ? areasLandscape.get(i) : null));
            }
            areas = Collections.unmodifiableList(built);
        }
        return areas;
    }

    /** A template of one area that fills the page, allowed anywhere. */
    public static SectionPageTemplate singleItem(String name) {
        SectionPageTemplate template = new SectionPageTemplate();
        template.name = name;
        template.description = "One item on the whole page";
        // One item for the single area added below; the landscape list stays empty, so that area
        // serves both orientations.
        template.numberOfItems = 1;
        template.allowedAsFirstPage = true;
        Rect whole = new Rect();
        whole.width = 1f;
        whole.height = 1f;
        template.areasPortrait.add(whole);
        return template;
    }
}
