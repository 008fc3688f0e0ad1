/*
 * Holds a commentary reply's success flag and its profile metrics, the metric list starting out
 * empty rather than null.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The server's summary of the activity around some items: the counts of the profile or magazine behind them. */
public class CommentaryResult {
    public boolean success;
    public List<Metric> profileMetrics = new ArrayList<>();

    public List<Metric> getProfileMetrics() { return profileMetrics; }
}
