/*
 * A data holder for an ad as parsed from JSON: public fields for its item, type, position,
 * buttons, video and tracking addresses. Small helpers test the ad type and parse a button colour
 * safely.
 */
package flipboard.model;

import android.graphics.Color;

import java.util.List;

/** An ad as the ad server sends it: the item it shows, its kind and the addresses that count its display. */
public class Ad {
    public String sub_type;
    public FeedItem item;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public List<String> vendor_verification_scripts;
    public MetricValues metricValues;
    /** The ad's id, and where a tap on it leads: its click address, the addresses that count the tap, and whether the click address is a deeplink to open directly. */
    public String ad_id;
    public String click_value;
    public List<String> click_tracking_urls;
    public boolean deeplink_clicks;
    /** "vast" (a video ad), "dfp_persistent_video" (a native video ad that floats over the list), "mraid"... */
    public String ad_type;
    /** Where in the feed the ad goes. */
    public int position;
    /**
     * A Boolean object, so it can be null as well as true or false.
     */
    public Boolean opensdk_preembedded;
    public VideoInfo video_info;
    public ButtonInfo button_info;
    /** Set once the ad's impression was counted. */
    public transient boolean impressionLogged;

    /**
     * Calling equals on the constant means a null ad_type gives false instead of throwing.
     */
    public boolean isVast() { return "vast".equals(ad_type); }
    public boolean isDfpPersistentVideo() { return "dfp_persistent_video".equals(ad_type); }

    /** The video an ad plays. */
    public static class VideoInfo {
        public String url;
    }

    /** The call-to-action buttons an ad shows. */
    public static class ButtonInfo {
        public List<Button> buttons;
        public boolean disable_gradient;

        @Override
        public String toString() { return "ButtonInfo{" + buttons + "}"; }
    }

    public static class Button {
        public String text;
        public String icon_url;
        public String click_url;
        /** "#rrggbb" */
        public String color;
        public boolean video_supported;

        /** The button's colour; white when none or a bad one was given. */
        public int getColor() {
            try {
                // "#ff0000" gives opaque red; null gives white, and text that parseColor rejects
                // throws and also gives white.
                return color != null ? Color.parseColor(color) : Color.WHITE;
            } catch (IllegalArgumentException e) {
                return Color.WHITE;
            }
        }

        @Override
        public String toString() { return "Button{" + text + "}"; }
    }

    /** Tracking addresses for an item or ad: hit when it is displayed and when it was viewed. */
    public static class MetricValues {
        public String display;
        public String viewed;
        public String tap_to_expand;
        public String collapse;
    }
}
