/*
 * Carries the server's answer to an invite request; all its fields start null or false.
 */
package flipboard.model.flapresponse;

/** A new invitation to contribute to a magazine: the link to send, and its token. */
public class InviteResponse {
    public boolean success;
    public String inviteUrl;
    public String inviteToken;
}
