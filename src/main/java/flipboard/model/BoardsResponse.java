/*
 * Carries a boards reply's success flag and its sections, with results starting as an empty list
 * rather than null.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The server's answer listing (or creating) topic boards. */
public class BoardsResponse {
    public boolean success;
    public List<TocSection> results = new ArrayList<>();

    public List<TocSection> getResults() { return results; }
}
