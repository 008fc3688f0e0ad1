package flipboard.model;

import java.util.List;

import flipboard.gui.section.item.DiscoModStyle;
import flipboard.service.AdTrackingHelper;

/**
 * One item of a section's feed, as the server sends it: a post, status, image, video, audio, album,
 * list, section link, activity or franchise group. Its kind comes from {@link #getType()}.
 */
public class FeedItem {
    private String id;
    private String type;
    private String title;
    private String text;
    private String excerptText;
    private String sourceURL;
    private String sourceDomain;
    private String service;
    private String authorDisplayName;
    private String authorUsername;
    private Image authorImage;
    private long dateCreated;
    private Image image;
    private String h264URL;
    private int duration;
    private List<FeedItem> items;
    private List<FeedItem> referredByItems;
    private FeedItem refersTo;
    private List<FeedSectionLink> sectionLinks;
    private FeedSectionLink section;
    private FeedSectionLink detailSectionLink;
    private String groupType;
    private GroupRenderHints groupRenderHints;
    private String userid;
    private String socialId;
    private String language;
    private String backgroundColor;
    private String subtype;
    private Ad flintAd;
    private Ad.MetricValues metricValues;

    private transient FeedItem parentGroup;
    private transient DiscoModStyle discoModStyle;
    private transient boolean hideCaptionInAttribution;
    private transient boolean hideAvatar;
    private transient AdTrackingHelper.AdHolder adHolder;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public static class GroupRenderHints {
        public String preferredLayoutStyle;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getSourceURL() { return sourceURL; }
    public String getSourceDomain() { return sourceDomain; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public String getAuthorUsername() { return authorUsername; }
    public Image getAuthorImage() { return authorImage; }
    public long getDateCreated() { return dateCreated; }
    public Image getImage() { return image; }
    public String getH264URL() { return h264URL; }
    public int getDuration() { return duration; }
    public List<FeedItem> getItems() { return items; }
    public List<FeedItem> getReferredByItems() { return referredByItems; }
    public FeedItem getRefersTo() { return refersTo; }
    public List<FeedSectionLink> getSectionLinks() { return sectionLinks; }
    public FeedSectionLink getSection() { return section; }
    public FeedSectionLink getDetailSectionLink() { return detailSectionLink; }
    public String getGroupType() { return groupType; }
    public GroupRenderHints getGroupRenderHints() { return groupRenderHints; }
    public String getUserid() { return userid; }
    public String getSocialId() { return socialId; }
    public String getLanguage() { return language; }
    public String getBackgroundColor() { return backgroundColor; }
    public FeedItem getParentGroup() { return parentGroup; }
    public void setParentGroup(FeedItem parentGroup) { this.parentGroup = parentGroup; }
    public DiscoModStyle getDiscoModStyle() { return discoModStyle; }
    public void setDiscoModStyle(DiscoModStyle discoModStyle) { this.discoModStyle = discoModStyle; }
    public boolean getHideCaptionInAttribution() { return hideCaptionInAttribution; }
    public void setHideCaptionInAttribution(boolean hide) { this.hideCaptionInAttribution = hide; }
    public boolean getHideAvatar() { return hideAvatar; }
    public void setHideAvatar(boolean hide) { this.hideAvatar = hide; }
    public Ad getFlintAd() { return flintAd; }
    public Ad.MetricValues getMetricValues() { return metricValues; }
    public AdTrackingHelper.AdHolder getAdHolder() { return adHolder; }
    public void setAdHolder(AdTrackingHelper.AdHolder adHolder) { this.adHolder = adHolder; }

    public boolean isType(String t) { return t.equals(type); }
    public boolean isPost() { return isType("post"); }
    public boolean isStatus() { return isType("status"); }
    public boolean isImage() { return isType("image"); }
    public boolean isVideo() { return isType("video"); }
    public boolean isAudio() { return isType("audio"); }
    public boolean isAlbum() { return isType("album"); }
    public boolean isSection() { return isType("section"); }
    public boolean isActivityItem() { return isType("activity"); }
    public boolean isSectionCover() { return isType("sectionCover"); }
    public boolean isRateMe() { return isType("rateMe"); }
    public boolean isPromotedAction() { return isType("promotedAction"); }
    public boolean isStoryBoard() { return isType("storyboard"); }
    public boolean isRoundUp() { return isType("roundup"); }
    public boolean isDiscoMod() { return isType("discoMod"); }
    public boolean isNativeAd() { return isType("nativeAd"); }
    public boolean isVideoAd() { return isType("videoAd"); }
    public boolean isMraidAd() { return isType("mraid"); }
    public boolean isMraidAdx() { return isType("mraidAdx"); }
    public boolean isMraidFullBleed() { return isMraidAd() && "fullBleed".equals(subtype); }
    public boolean isStoryboardSection() { return isSection() && section != null && "storyboard".equals(section.feedType); }
    public boolean isPromoted() { return "promoted".equals(subtype); }
    public boolean isLikeSubtype() { return "like".equals(subtype); }
    public boolean isFromThirdPartyService() { return service != null && !"flipboard".equals(service); }

    /** The item's text with any markup left out. */
    public String getPlainText() { return text; }
    public String getStrippedExcerptText() { return excerptText; }
    public String getCaptionText() { return null; }

    /** The image to show: the item's own, else the first one found among its children. */
    public Image getAvailableImage() {
        if (image != null && image.hasValidUrl()) return image;
        if (items != null) {
            for (FeedItem child : items) {
                Image childImage = child.getAvailableImage();
                if (childImage != null) return childImage;
            }
        }
        return null;
    }

    /** How many images the item carries: its own and its children's. */
    public int getImageCount() {
        int count = image != null && image.hasValidUrl() ? 1 : 0;
        if (items != null) {
            for (FeedItem child : items) count += child.getImageCount();
        }
        return count;
    }

    /** The item a repost or activity is about, followed to its end; the item itself otherwise. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        while (original.refersTo != null && !original.isActivityItem()) {
            original = original.refersTo;
        }
        return original;
    }

    /**
     * An image can fill an area edge to edge when its shape is close to the area's: aspect ratios within 30% of
     * each other. The area's size is given as fractions of the page.
     */
    public boolean canShowFullBleedImage(float areaWidth, float areaHeight) {
        Image available = getAvailableImage();
        if (available == null || available.getAspectRatio() == 0f || areaHeight <= 0f) return false;
        float areaRatio = areaWidth / areaHeight;
        float ratio = available.getAspectRatio() / areaRatio;
        return ratio > 0.7f && ratio < 1.3f;
    }

    @Override
    public String toString() {
        return "FeedItem{" + type + ", " + id + "}";
    }
}
