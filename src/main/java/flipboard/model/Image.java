/*
 * Holds an image's address and its pixel size; every URL getter returns the same stored address,
 * and both aspect-ratio methods share one computation.
 */
package flipboard.model;

/** An image as the server describes it: its address and, when known, its size in pixels. */
public class Image {
    private String url;
    private int original_width;
    private int original_height;

    public Image() {
    }

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
    public String getSmallURL() { return url; }
    public String getSmallestAvailableUrl() { return url; }
    /** The image's address. */
    public String getImage() { return url; }
    public int getOriginal_width() { return original_width; }
    public int getOriginal_height() { return original_height; }

    /** Width over height, or 0 when the size is not known. */
    public float aspectRatio() { return getAspectRatio(); }

    /**
     * False for a null or empty address, so callers can skip an image with nowhere to load from.
     */
    public boolean hasValidUrl() {
        return url != null && !url.isEmpty();
    }

    /** Width over height, or 0 when the size is not known. */
    public float getAspectRatio() {
        // Example: 800 by 400 gives 2.0; a height of 0 or less gives 0 instead of dividing by it.
        return original_height > 0 ? (float) original_width / original_height : 0f;
    }
}
