/*
 * Holds one magazine's info-screen data as public fields filled from the server's answer.
 */
package flipboard.model.flapresponse;

import com.flipboard.data.models.Commentary;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Metric;

/**
 * A magazine as its info screen shows it: its title, description and address, its owner and contributors, its
 * counts, and the user's relation to it (following it, its notifications).
 */
public class MagazineInfoResponse {
    public boolean success;
    public String remoteId;
    public String title;
    public String description;
    public String shareUrl;
    public Commentary owner;
    /**
     * Both lists start empty, so until the answer fills them they are empty rather than null;
     * owner has no default and stays null until set.
     */
    public List<Commentary> contributors = new ArrayList<>();
    public List<Metric> metrics = new ArrayList<>();
    public boolean followed;
    public boolean notificationsEnabled;
    public boolean contributorsCanInviteOthers;
}
