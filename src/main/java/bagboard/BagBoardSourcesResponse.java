/*
 * Carries the server's success flag and its list of sources.
 */
package bagboard;

import java.util.ArrayList;
import java.util.List;

/** The server's list of sources: the suggestions for a bag board, or the results of a search. */
public class BagBoardSourcesResponse {
    public boolean success;
    /**
     * Starts as an empty list, so an object built without sources returns an empty list.
     */
    public List<BagBoardSource> sources = new ArrayList<>();

    public List<BagBoardSource> getSources() { return sources; }
}
