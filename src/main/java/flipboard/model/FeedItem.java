/*
 * Holds one feed item as parsed from the server and answers questions about it. Its kind is a type
 * string tested by the is... methods, with subtype refining it; child items sit in items, and
 * refersTo links a repost or attribution to what it is about. The image helpers recurse depth
 * first, taking the item's own image before its children's. Fields marked transient (parentGroup,
 * adHolder, the ad objects, the observer list) are attached on the device and skipped by
 * serializers that honor the keyword. Commentary is created lazily under the item's lock, and
 * notifyCommentaryChanged tells the observers registered with addObserver when it changes.
 */
package flipboard.model;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.gui.section.item.DiscoModStyle;
import flipboard.service.AdTrackingHelper;

/**
 * One item of a section's feed, as the server sends it: a post, status, image, video, audio, album,
 * list, section link, activity or franchise group. Its kind comes from {@link #getType()}.
 */
public class FeedItem {
    /**
     * Also returned by getIdString; isLikeable requires it to be non-null.
     */
    private String id;
    /**
     * Compared case-sensitively by isType; a null type matches no kind.
     */
    private String type;
    private String title;
    /**
     * Returned unchanged by getPlainText; isRetweetText treats null or whitespace-only text as
     * none.
     */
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
    /**
     * Child items; getAvailableImage, getImageCount, getCroppableImages and getPrimaryItem walk
     * this list, and each of them treats null as having no children.
     */
    private List<FeedItem> items;
    /**
     * Items that point at this one; getFirstAttributionItem scans them in list order.
     */
    private List<FeedItem> referredByItems;
    /**
     * Followed by findOriginal and checked by isRetweetText.
     */
    private FeedItem refersTo;
    private List<FeedSectionLink> sectionLinks;
    /**
     * The fallback source for getRemoteid, getFeedType and getDescription, and the link
     * isStoryboardSection reads.
     */
    private FeedSectionLink section;
    private FeedSectionLink detailSectionLink;
    private String groupType;
    private GroupRenderHints groupRenderHints;
    private String userid;
    private String socialId;
    private String language;
    private String backgroundColor;
    /**
     * Refines the type; the code tests it for fullBleed, promoted, like and add.
     */
    private String subtype;
    /**
     * When set, it marks the item as an ad: isLikeable then says no, and getAdMetricValues reads
     * from it.
     */
    private Ad flintAd;
    private FeedItem inlineH264VideoItem;
    private FeedItem captionItem;
    private String videoService;
    private String customizerVideoUrl;
    private Image posterImage;
    /**
     * The item's own metric values; getAdMetricValues reads the ad's values instead.
     */
    private Ad.MetricValues metricValues;
    // ads: the addresses a tap on the ad counts at, an MRAID ad's script and size
    private List<String> clickTrackingUrls;
    private String script;
    private Size size;
    /**
     * Set on the device only; transient, so serializers that honor the keyword skip the live ad
     * objects.
     */
    private transient NativeAd dfpUnifiedNativeAd;
    private transient NativeCustomFormatAd dfpNativeCustomTemplateAd;

    // item views: the image's credit, a tile's description, a sponsored item's label, a status's addresses
    private String imageAttribution;
    private String description;
    private boolean sponsored;
    private Reason reason;
    private List<String> urls;

    /**
     * Set through setParentGroup, not parsed; it links a child back to the group that holds it.
     */
    private transient FeedItem parentGroup;
    private transient DiscoModStyle discoModStyle;
    private transient boolean hideCaptionInAttribution;
    private transient boolean hideAvatar;
    private transient AdTrackingHelper.AdHolder adHolder;
    // similar stories, galleries, pins and social actions
    private FeedItemCustomizer customizer;
    private String sourceAMPURL;
    private boolean isAMP;
    private FeedSectionLink authorSectionLink;
    private FeedSectionLink moreStoriesUserSectionLink;
    private FeedItem flipAttributionItem;
    private String socialActivityId;
    // a section item (a page box entry): the section it stands for
    private String remoteid;
    private String feedType;
    private boolean pinned;
    /**
     * A copy-on-write list, so notifyCommentaryChanged can iterate while observers add or remove
     * themselves. It is final and transient and is created with every new item.
     */
    private transient final List<CommentaryChangedObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Leaves every field at its default, for a parser to fill in.
     */
    public FeedItem() {
    }

    /**
     * Builds an item of the given kind with all other fields empty.
     */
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
    public FeedItem getInlineH264VideoItem() { return inlineH264VideoItem; }
    public FeedItem getCaptionItem() { return captionItem; }
    public String getVideoService() { return videoService; }
    public String getCustomizerVideoUrl() { return customizerVideoUrl; }
    public Image getPosterImage() { return posterImage; }
    public Ad.MetricValues getMetricValues() { return metricValues; }
    public AdTrackingHelper.AdHolder getAdHolder() { return adHolder; }
    public List<String> getClickTrackingUrls() { return clickTrackingUrls; }
    public String getScript() { return script; }
    public Size getSize() { return size; }
    /** The metric addresses of the ad this item shows. */
    public Ad.MetricValues getAdMetricValues() { return flintAd != null ? flintAd.metricValues : null; }
    public NativeAd getDfpUnifiedNativeAd() { return dfpUnifiedNativeAd; }
    public NativeCustomFormatAd getDfpNativeCustomTemplateAd() { return dfpNativeCustomTemplateAd; }
    public void setId(String id) { this.id = id; }
    public void setSourceURL(String sourceURL) { this.sourceURL = sourceURL; }
    public void setDateCreated(long dateCreated) { this.dateCreated = dateCreated; }

    /** The size an ad asks for, in dp. */
    public static class Size {
        public int width;
        public int height;
    }
    public void setAdHolder(AdTrackingHelper.AdHolder adHolder) { this.adHolder = adHolder; }

    /**
     * Calls equals on the argument, so a null t throws, while a null type simply answers false.
     */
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
    /**
     * Needs both the mraid type and the fullBleed subtype; an mraidAdx item never counts.
     */
    public boolean isMraidFullBleed() { return isMraidAd() && "fullBleed".equals(subtype); }
    /**
     * Tests the section link's feed type, not the item's own feedType field.
     */
    public boolean isStoryboardSection() { return isSection() && section != null && "storyboard".equals(section.feedType); }
    public boolean isPromoted() { return "promoted".equals(subtype); }
    public boolean isLikeSubtype() { return "like".equals(subtype); }
    /**
     * A null service and the flipboard service both count as not third party.
     */
    public boolean isFromThirdPartyService() { return service != null && !"flipboard".equals(service); }

    /** The item's text with any markup left out. */
    public String getPlainText() { return text; }
    public String getStrippedExcerptText() { return excerptText; }
    /**
     * Null when the item has no caption item; otherwise it is the caption's text.
     */
    public String getCaptionText() { return captionItem != null ? captionItem.getPlainText() : null; }

    /** The image to show: the item's own, else the first one found among its children. */
    public Image getAvailableImage() {
        // The item's own image counts only if its address is valid. Otherwise the children are
        // searched depth first and the first match wins, so an image deep in the first child beats
        // a direct image on the second child.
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
        // For example, an item with a valid image and two children holding one valid image each
        // gives 1 + 1 + 1 = 3; images without a valid address add nothing.
        int count = image != null && image.hasValidUrl() ? 1 : 0;
        if (items != null) {
            for (FeedItem child : items) count += child.getImageCount();
        }
        return count;
    }

    /** The item a repost or activity is about, followed to its end; the item itself otherwise. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        // Stops at an activity item, so an activity is returned even when it refers to something
        // else. For example, a chain A to B to C with no activity gives C, but if B is an activity
        // the result is B.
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
        // Gives up when there is no image, the aspect ratio is unknown (zero), or the height is
        // not positive, which would otherwise mean dividing by zero.
        if (available == null || available.getAspectRatio() == 0f || areaHeight <= 0f) return false;
        float areaRatio = areaWidth / areaHeight;
        float ratio = available.getAspectRatio() / areaRatio;
        // Both bounds are exclusive. For example, an image of ratio 1.5 in an area 0.5 wide and
        // 0.4 high gives an area ratio of 1.25 and a quotient of 1.2, so true; in an area 1.0 by
        // 0.5 it gives 0.75, also true; in an area 1.0 by 1.0 it gives 1.5, so false.
        return ratio > 0.7f && ratio < 1.3f;
    }

    /** Told when the item's comments, likes or shares change. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    /**
     * An observer already in the list is not added again, so it is told once per change;
     * removeObserver with an unknown observer does nothing.
     */
    public void addObserver(CommentaryChangedObserver observer) { if (!observers.contains(observer)) observers.add(observer); }
    public void removeObserver(CommentaryChangedObserver observer) { observers.remove(observer); }

    /** Tells the observers that the item's commentary changed. */
    public void notifyCommentaryChanged() {
        // Walks a snapshot of the copy-on-write list, so an observer that removes itself during
        // its callback does not disturb the loop and is still called this time.
        for (CommentaryChangedObserver observer : observers) observer.onCommentaryChanged(this);
    }

    public FeedItemCustomizer getCustomizer() { return customizer; }
    public void setCustomizer(FeedItemCustomizer customizer) { this.customizer = customizer; }
    public void setItems(List<FeedItem> items) { this.items = items; }
    public String getIdString() { return id; }
    /** The address to play: the partner's customized video, else the item's own. */
    public String getVideoUrl() { return customizerVideoUrl != null ? customizerVideoUrl : h264URL; }
    /** The title with any markup tags left out. */
    public String getStrippedTitle() { return title == null ? null : title.replaceAll("<[^>]*>", "").trim(); }
    public String getSourceAMPURL() { return sourceAMPURL; }
    public boolean isAMP() { return isAMP; }
    public boolean isGroup() { return isType("group"); }
    public FeedSectionLink getAuthorSectionLink() { return authorSectionLink; }
    public FeedSectionLink getMoreStoriesUserSectionLink() { return moreStoriesUserSectionLink; }
    /** For an item flipped into a magazine, the original the flip is attributed to. */
    public FeedItem getFlipAttributionItem() { return flipAttributionItem; }
    /** The id of the item's social thread: the one given for it, else the item's social id. */
    public String getSocialActivityId() { return socialActivityId != null ? socialActivityId : socialId; }
    /** The id of the section the item stands for (a section item, a page box entry), else that of its section link. */
    public String getRemoteid() { return remoteid != null ? remoteid : section != null ? section.remoteid : null; }
    /** The kind of section the item stands for ("topic", "magazine", "profile"...), else that of its section link. */
    public String getFeedType() { return feedType != null ? feedType : section != null ? section.feedType : null; }
    public boolean getPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }

    /** Why an item is shown to the user (a sponsored item's label, or who remixed it). */
    public static class Reason {
        public String text;
        public List<FeedSectionLink> sectionLinks;

        public String getText() { return text; }
        public List<FeedSectionLink> getSectionLinks() { return sectionLinks; }
    }

    /** Who the image is credited to. */
    public String getImageAttribution() { return imageAttribution; }
    /** The item's description, else that of the section it links to. */
    public String getDescription() { return description != null ? description : section != null ? section.description : null; }
    public boolean getSponsored() { return sponsored; }
    public Reason getReason() { return reason; }
    /** The web addresses a status mentions. */
    public List<String> getUrls() { return urls; }

    /** The item whose content this one shows: a group's first item, else the item itself. */
    public FeedItem getPrimaryItem() { return isType("group") && items != null && !items.isEmpty() ? items.get(0) : this; }

    /** Up to {@code max} of the item's images (its own, then its children's) whose size is known, so they can be cropped to fit. */
    public List<Image> getCroppableImages(int max) {
        List<Image> images = new ArrayList<>();
        collectCroppableImages(images, max);
        return images;
    }

    private void collectCroppableImages(List<Image> images, int max) {
        // The item's own image is added only while under max, and only if it has a valid address
        // and a positive aspect ratio, because cropping needs a known shape.
        if (images.size() < max && image != null && image.hasValidUrl() && image.getAspectRatio() > 0) images.add(image);
        if (items != null) {
            for (FeedItem child : items) {
                // Checked before each child, so the recursion stops as soon as max images are
                // gathered; with max 0 nothing is ever added.
                if (images.size() >= max) return;
                child.collectCroppableImages(images, max);
            }
        }
    }

    /** Whether the item has a web address to share or flip. */
    public boolean getCanShareLink() { return sourceURL != null && !sourceURL.isEmpty(); }

    /** The title of the first topic the item is linked to, or null. */
    public String getTopicName() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // The first topic link in list order wins; links whose feedType is null are passed
                // over, because equals is called on the constant.
                if ("topic".equals(link.feedType)) return link.title;
            }
        }
        return null;
    }

    // ---- attribution and social actions (the action bar under an item) ----
    private String contentQuality;
    private String inReplyToID;
    /**
     * Null until getCommentary creates it, unless the parsed data set it.
     */
    private ItemCommentary commentary;

    /** A repost of another status that adds no text of its own. */
    public boolean isRetweetText() { return isStatus() && refersTo != null && (text == null || text.trim().isEmpty()); }
    /** An attribution item telling that someone added (flipped) the item to a magazine. */
    public boolean isAttributionAdd() { return "add".equals(subtype); }
    /** An attribution item telling that someone liked the item. */
    public boolean isAttributionLike() { return isLikeSubtype(); }
    /** An attribution item that is someone's post about the item (a status). */
    public boolean isAttributionTweet() { return isStatus() && !isAttributionAdd() && !isAttributionLike(); }
    /**
     * Both the activity and the mastodon service names count as ActivityPub.
     */
    public boolean isFromActivityPub() { return "activity".equals(service) || "mastodon".equals(service); }
    public boolean isFromBluesky() { return "bluesky".equals(service); }
    public String getInReplyToID() { return inReplyToID; }
    public String getContentQuality() { return contentQuality; }
    /**
     * A zero or negative creation time hides the date; for example, an item whose dateCreated was
     * never set shows no date.
     */
    public boolean hideTimelineDate() { return dateCreated <= 0; }

    /** The first of the items referring to this one that tells who added, liked or posted it; null for none. */
    public FeedItem getFirstAttributionItem() {
        if (referredByItems != null) {
            for (FeedItem referrer : referredByItems) {
                // Takes the first referrer of any of the three kinds, so the order of
                // referredByItems decides which attribution is shown.
                if (referrer.isAttributionAdd() || referrer.isAttributionLike() || referrer.isAttributionTweet()) return referrer;
            }
        }
        return null;
    }

    /**
     * Scans referredByItems again on every call; nothing is cached.
     */
    public boolean hasItemActionBarAttribution() { return getFirstAttributionItem() != null; }

    private FeedSectionLink firstSectionLink(String feedType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // Calls equals on the argument, so links with a null feedType are skipped, while a
                // null argument would throw.
                if (feedType.equals(link.feedType)) return link;
            }
        }
        return null;
    }

    /** The magazine the item was added to, or null. */
    public FeedSectionLink getMagazineSectionLink() { return firstSectionLink("magazine"); }
    /** The first topic the item is linked to, or null. */
    public FeedSectionLink getTopicSectionLink() { return firstSectionLink("topic"); }

    /** The social service the item was posted on (it has a social id there), or null. */
    public String socialServiceName() { return socialActivityId != null || socialId != null ? service : null; }

    /** Whether the user can like the item: an item of content, not an ad, a section or an activity. */
    public boolean isLikeable() { return id != null && flintAd == null && !isSection() && !isSectionCover() && !isActivityItem(); }
    /**
     * Goes through getCommentary, which creates the commentary on first use, so it never reads a
     * null.
     */
    public boolean isLiked() { return getCommentary().isLiked(); }
    /** Whether the item has a web address another service can repost. */
    public boolean canShareUrl() { return getCanShareLink(); }

    /** The item's like, comment and share counts; the server's like state once fetched. */
    public synchronized ItemCommentary getCommentary() {
        if (commentary == null) commentary = new ItemCommentary();
        return commentary;
    }

    @Override
    public String toString() {
        // Shows only the type and the id, for example FeedItem{post, 42}.
        return "FeedItem{" + type + ", " + id + "}";
    }
}
