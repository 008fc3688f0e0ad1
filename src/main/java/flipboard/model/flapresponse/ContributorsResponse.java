/*
 * Holds a magazine's people as commentary records, in a list that starts empty rather than null.
 */
package flipboard.model.flapresponse;

import com.flipboard.data.models.Commentary;

import java.util.ArrayList;
import java.util.List;

/** The people of a magazine: its owner (type "owner") and its contributors, one commentary record each. */
public class ContributorsResponse {
    /**
     * False until the answer sets it.
     */
    public boolean success;
    public List<Commentary> contributors = new ArrayList<>();

    public List<Commentary> getContributors() { return contributors; }
}
