package flipboard.model;

import java.util.List;

/** An ad as the ad server sends it: the item it shows, its kind and the addresses that count its display. */
public class Ad {
    public String sub_type;
    public FeedItem item;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public List<String> vendor_verification_scripts;
    public MetricValues metricValues;

    /** Tracking addresses for an item or ad: hit when it is displayed and when it was viewed. */
    public static class MetricValues {
        public String display;
        public String viewed;
    }
}
