/*
 * Holds a partner's customization of an item as nested plain objects: the customizer carries an
 * address and a media type, and its Customizations wraps the ItemRenderHints that place an image
 * in a gallery. Every member is public and mutable, and the getters return null parts as they are,
 * so callers walk the chain with null checks.
 */
package flipboard.model;

import java.util.List;

/** How a partner customized an item: a video address to play instead, and render hints for a gallery of images. */
public class FeedItemCustomizer {
    public String url;
    public Customizations customizations;
    public String mediaType;

    /**
     * Leaves every field null, for a parser to fill in.
     */
    public FeedItemCustomizer() {
    }

    /**
     * Stores the three values as given, without checks.
     */
    public FeedItemCustomizer(String url, Customizations customizations, String mediaType) {
        this.url = url;
        this.customizations = customizations;
        this.mediaType = mediaType;
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Customizations getCustomizations() { return customizations; }

    public static class Customizations {
        public ItemRenderHints itemRenderHints;

        public ItemRenderHints getItemRenderHints() { return itemRenderHints; }
    }

    /** Which gallery an image belongs to, and its box in the gallery's layout. */
    public static class ItemRenderHints {
        public String galleryId;
        public String galleryTitle;
        /**
         * Held as untyped objects, so readers must check each entry's type before using it.
         */
        public List<Object> galleryLayout;
        /**
         * Picks which entry of galleryLayout this image fills; it is zero when not set, which is
         * also the first box.
         */
        public int galleryLayoutBoxIndex;

        public String getGalleryId() { return galleryId; }
        public String getGalleryTitle() { return galleryTitle; }
        public List<Object> getGalleryLayout() { return galleryLayout; }
        /**
         * The only setter among the hints, letting the layout be replaced after parsing.
         */
        public void setGalleryLayout(List<Object> galleryLayout) { this.galleryLayout = galleryLayout; }
        public int getGalleryLayoutBoxIndex() { return galleryLayoutBoxIndex; }
    }
}
