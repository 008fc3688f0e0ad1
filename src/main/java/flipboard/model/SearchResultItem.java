/*
 * Carries one search hit's id, title, feed type, service and image address as plain public fields.
 */
package flipboard.model;

/** A section found by search. */
public class SearchResultItem {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String imageURL;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
}
