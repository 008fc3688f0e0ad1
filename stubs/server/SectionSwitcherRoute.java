// Part of the stand-in for the app's server: the section switcher's calls (boards and their sources, content guides, magazine info and contributors, hiding sections, confirming the email), kept under the state's "sectionSwitcher".
package stubs;

import static stubs.FlapStubServer.array;
import static stubs.FlapStubServer.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The state's "sectionSwitcher" holds: sections to add to the state's sections and details to add to existing ones
 * (merged once, at the first call); bag boards (with a version, like the topic boards under "nav"); the content guide
 * of boards; suggested sources; each magazine's settings (share address, notifications per user); the hidden
 * sections; the user's favourite sections; the taken email addresses and the confirmation mails sent. Magazines
 * (owner and contributors), topic boards and invites are the ones under "nav" when they are there; people are the
 * commentary's "users".
 * <ul>
 * <li>GET /v1/boards/board?remoteId=|boardId=: {success, results: [board]} (description, version, sources).</li>
 * <li>POST /v1/boards/addSource, /v1/boards/removeSource {boardId, sourceRemoteId, version}: edits the board; an edit
 * at another version than the board's is refused (409); a taken edit counts the version up. Answers the board.</li>
 * <li>GET /v1/boards/suggestedSources; GET /v1/search/sources?q=: {success, sources}.</li>
 * <li>GET /v1/boards/contentGuide?remoteId=: {success, groups: [{title, sections}]}.</li>
 * <li>GET /v1/magazines/contributors?remoteId=: {success, contributors} (the owner first, type "owner").</li>
 * <li>POST /v1/magazines/invite {remoteId}: a new invite {inviteToken, inviteUrl} (owner, or contributors when the
 * magazine lets them invite).</li>
 * <li>GET /v1/magazines/info?remoteId=; POST /v1/magazines/notifications {remoteId, enabled};
 * POST /v1/magazines/contributors/remove {remoteId, contributorId} (owner only); POST /v1/magazines/leave {remoteId}
 * (contributors); POST /v1/magazines/update {remoteId, title, description} (owner only): each answers the info.</li>
 * <li>GET /v1/social/metrics?oid=a,b: {success, profileMetrics} of the sections whose header item has that id.</li>
 * <li>POST /v1/sections/hide {remoteId}: hides (and unfollows) the section.</li>
 * <li>GET /v1/users/favorites: the user's favourite sections as section links {remoteid, title, feedType}, less the
 * hidden ones.</li>
 * <li>POST /v1/users/confirmEmail {email}: sends a confirmation mail and makes it the user's unconfirmed address;
 * a malformed or taken address answers {success: false, displaymessage}.</li>
 * </ul>
 * Follower counts: a section with "followersExcludingUser" gets its "follower" metric counted from it and whether the
 * user follows it, before every call.
 */
public final class SectionSwitcherRoute implements FlapStubServer.Route {
    private static final String KEY = "sectionSwitcher";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    @Override
    public JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body) {
        JsonObject state = state(server);
        mergeSeed(server, state);
        countFollowers(server);
        boolean get = "GET".equals(method);
        if (get) {
            switch (path) {
                case "/v1/boards/board": return success("results", one(board(server, query.get("remoteId"), query.get("boardId"))));
                case "/v1/boards/suggestedSources": return success("sources", array(state, "suggestedSources").deepCopy());
                case "/v1/search/sources": return success("sources", search(server, query.get("q")));
                case "/v1/boards/contentGuide": return contentGuide(state, required(query, "remoteId"));
                case "/v1/magazines/contributors": return contributors(server, required(query, "remoteId"));
                case "/v1/magazines/info": return info(server, required(query, "remoteId"));
                case "/v1/social/metrics": return metrics(server, query.get("oid"));
                case "/v1/users/favorites": return favorites(server, state);
                default: return null;
            }
        }
        if (!"POST".equals(method)) return null;
        switch (path) {
            case "/v1/boards/addSource": return editBoard(server, body, true);
            case "/v1/boards/removeSource": return editBoard(server, body, false);
            case "/v1/magazines/invite": return invite(server, required(body, "remoteId"));
            case "/v1/magazines/notifications": return setNotifications(server, body);
            case "/v1/magazines/contributors/remove": return removeContributor(server, body);
            case "/v1/magazines/leave": return leave(server, required(body, "remoteId"));
            case "/v1/magazines/update": return update(server, body);
            case "/v1/sections/hide": return hide(server, required(body, "remoteId"));
            case "/v1/users/confirmEmail": return confirmEmail(server, body);
            default: return null;
        }
    }

    // ---- seed and counts ----

    /** Adds the seed's sections, and its details of existing sections, to the state's sections (once). */
    private static void mergeSeed(FlapStubServer server, JsonObject state) {
        if (state.has("merged") && state.get("merged").getAsBoolean()) return;
        JsonArray sections = array(server.data(), "sections");
        for (JsonElement element : array(state, "sections")) {
            JsonObject section = element.getAsJsonObject();
            if (server.section(string(section, "remoteId")) == null) sections.add(section.deepCopy());
        }
        JsonObject details = object(state, "sectionDetails");
        for (Map.Entry<String, JsonElement> entry : details.entrySet()) {
            JsonObject section = server.section(entry.getKey());
            if (section == null) continue;
            for (Map.Entry<String, JsonElement> field : entry.getValue().getAsJsonObject().entrySet()) {
                if (!section.has(field.getKey())) section.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        state.addProperty("merged", true);
    }

    /** Sets the "follower" metric of the sections that count their followers. */
    private static void countFollowers(FlapStubServer server) {
        for (JsonElement element : array(server.data(), "sections")) {
            JsonObject section = element.getAsJsonObject();
            if (!section.has("followersExcludingUser")) continue;
            long count = section.get("followersExcludingUser").getAsLong() + (bool(section, "followed") ? 1 : 0);
            JsonArray metrics = array(section, "metrics");
            JsonObject follower = null;
            for (JsonElement metric : metrics) {
                if ("follower".equals(string(metric.getAsJsonObject(), "type"))) follower = metric.getAsJsonObject();
            }
            if (follower == null) {
                follower = new JsonObject();
                follower.addProperty("type", "follower");
                follower.addProperty("displayName", "Followers");
                metrics.add(follower);
            }
            follower.addProperty("raw", count);
            follower.addProperty("value", count < 1000 ? String.valueOf(count)
                    : String.format(Locale.US, "%.1fK", count / 1000.0).replace(".0K", "K"));
        }
    }

    // ---- boards ----

    /** The board of that section id or board id: a topic board under "nav", else a bag board; 404 when none. */
    private static JsonObject board(FlapStubServer server, String remoteId, String boardId) {
        if (empty(remoteId) && empty(boardId)) throw new FlapStubServer.Failure(400, "remoteId or boardId is required");
        JsonObject nav = server.data().has("nav") ? server.data().getAsJsonObject("nav") : new JsonObject();
        for (JsonArray boards : new JsonArray[]{array(nav, "boards"), array(state(server), "bagBoards")}) {
            for (JsonElement element : boards) {
                JsonObject board = element.getAsJsonObject();
                if ((!empty(boardId) && boardId.equals(string(board, "boardId")))
                        || (!empty(remoteId) && remoteId.equals(string(board, "remoteid")))) {
                    return board;
                }
            }
        }
        throw new FlapStubServer.Failure(404, "No board " + (empty(boardId) ? remoteId : boardId));
    }

    private static JsonElement editBoard(FlapStubServer server, JsonObject body, boolean add) {
        JsonObject board = board(server, null, required(body, "boardId"));
        String sourceId = required(body, "sourceRemoteId");
        if (!body.has("version") || body.get("version").isJsonNull()) throw new FlapStubServer.Failure(400, "version is required");
        int version = body.get("version").getAsInt();
        int current = board.has("version") ? board.get("version").getAsInt() : 0;
        if (version != current) {
            throw new FlapStubServer.Failure(409, "The board was changed elsewhere (version " + current + "); reload it and try again");
        }
        JsonArray subsections = array(board, "subsections");
        int index = indexOf(subsections, "remoteid", sourceId);
        if (add) {
            if (index >= 0) throw new FlapStubServer.Failure(409, "The source is in the board already");
            JsonObject source = findSource(server, sourceId);
            if (source == null) throw new FlapStubServer.Failure(404, "Unknown source: " + sourceId);
            JsonObject topic = new JsonObject();
            topic.addProperty("remoteid", sourceId);
            topic.addProperty("title", string(source, "title"));
            topic.addProperty("feedType", string(source, "feedType"));
            topic.addProperty("service", string(source, "service"));
            subsections.add(topic);
        } else {
            if (index < 0) throw new FlapStubServer.Failure(404, "The source is not in the board");
            subsections.remove(index);
        }
        board.addProperty("version", current + 1);
        return success("results", one(board));
    }

    /** A source by id: a suggested one, else a section of the state. */
    private static JsonObject findSource(FlapStubServer server, String remoteId) {
        for (JsonElement element : array(state(server), "suggestedSources")) {
            if (remoteId.equals(string(element.getAsJsonObject(), "remoteid"))) return element.getAsJsonObject();
        }
        JsonObject section = server.section(remoteId);
        return section != null ? asSource(section) : null;
    }

    private static JsonObject asSource(JsonObject section) {
        JsonObject source = new JsonObject();
        source.addProperty("remoteid", string(section, "remoteId"));
        source.addProperty("title", string(section, "title"));
        source.addProperty("feedType", string(section, "feedType"));
        source.addProperty("service", string(section, "service"));
        source.addProperty("description", string(section, "description"));
        source.addProperty("imageURL", string(section, "imageURL"));
        return source;
    }

    /** Suggested sources and sections (not the hidden ones, nor home feeds) whose title holds the query, any case. */
    private static JsonArray search(FlapStubServer server, String query) {
        JsonArray result = new JsonArray();
        if (empty(query)) return result;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        JsonArray hidden = array(state(server), "hiddenSections");
        for (JsonElement element : array(state(server), "suggestedSources")) {
            JsonObject source = element.getAsJsonObject();
            if (matches(source, needle) && indexOf(result, "remoteid", string(source, "remoteid")) < 0) result.add(source.deepCopy());
        }
        for (JsonElement element : array(server.data(), "sections")) {
            JsonObject section = element.getAsJsonObject();
            String id = string(section, "remoteId");
            if ("home".equals(string(section, "feedType")) || contains(hidden, id)) continue;
            if (matches(section, needle) && indexOf(result, "remoteid", id) < 0) result.add(asSource(section));
        }
        return result;
    }

    private static boolean matches(JsonObject source, String needle) {
        String title = string(source, "title");
        return title != null && title.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static JsonElement contentGuide(JsonObject state, String remoteId) {
        JsonObject guides = object(state, "contentGuides");
        if (!guides.has(remoteId)) throw new FlapStubServer.Failure(404, "No content guide for " + remoteId);
        return success("groups", array(guides.getAsJsonObject(remoteId), "groups").deepCopy());
    }

    // ---- magazines ----

    /** The magazine shown by that section: under "nav" by its section id, else under this state's "magazines". */
    private static JsonObject magazine(FlapStubServer server, String remoteId) {
        JsonObject nav = server.data().has("nav") ? server.data().getAsJsonObject("nav") : new JsonObject();
        for (JsonArray magazines : new JsonArray[]{array(nav, "magazines"), array(state(server), "magazines")}) {
            for (JsonElement element : magazines) {
                JsonObject magazine = element.getAsJsonObject();
                if (remoteId.equals(string(magazine, "sectionId"))) return magazine;
            }
        }
        throw new FlapStubServer.Failure(404, "No magazine " + remoteId);
    }

    /** A person (of the commentary's "users") as a commentary record: id, name, avatar, a line about them and a link to their profile. */
    private static JsonObject person(FlapStubServer server, String uid, String type) {
        JsonObject people = object(object(server.data(), "commentary"), "users");
        JsonObject known = people.has(uid) ? people.getAsJsonObject(uid) : new JsonObject();
        String name = known.has("name") ? string(known, "name") : uid;
        String username = string(known, "username");
        String imageUrl = string(known, "avatar");
        JsonObject record = new JsonObject();
        record.addProperty("id", uid);
        record.addProperty("userId", uid);
        record.addProperty("type", type);
        record.addProperty("service", "flipboard");
        record.addProperty("authorDisplayName", name);
        record.addProperty("authorUsername", username);
        if (known.has("description")) record.addProperty("authorDescription", string(known, "description"));
        if (imageUrl != null) {
            JsonObject image = new JsonObject();
            image.addProperty("url", imageUrl);
            record.add("authorImage", image);
        }
        JsonArray links = new JsonArray();
        JsonObject link = new JsonObject();
        link.addProperty("id", "profile/" + uid);
        link.addProperty("title", name);
        link.addProperty("feedType", "profile");
        link.addProperty("service", "flipboard");
        link.addProperty("imageUrl", imageUrl);
        links.add(link);
        record.add("sectionLinks", links);
        return record;
    }

    private static JsonArray people(FlapStubServer server, JsonObject magazine, boolean withOwner) {
        JsonArray result = new JsonArray();
        String owner = string(magazine, "owner");
        if (withOwner && owner != null) result.add(person(server, owner, "owner"));
        for (JsonElement element : array(magazine, "contributors")) {
            String uid = element.getAsString();
            if (!uid.equals(owner)) result.add(person(server, uid, "contributor"));
        }
        return result;
    }

    private static JsonElement contributors(FlapStubServer server, String remoteId) {
        return success("contributors", people(server, magazine(server, remoteId), true));
    }

    private static JsonObject settings(FlapStubServer server, String remoteId) {
        JsonObject all = object(state(server), "magazineSettings");
        if (!all.has(remoteId)) all.add(remoteId, new JsonObject());
        return all.getAsJsonObject(remoteId);
    }

    private static JsonObject info(FlapStubServer server, String remoteId) {
        JsonObject magazine = magazine(server, remoteId);
        JsonObject section = server.section(remoteId);
        JsonObject settings = settings(server, remoteId);
        String uid = uid(server);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("remoteId", remoteId);
        answer.addProperty("title", section != null && section.has("title") ? string(section, "title") : string(magazine, "title"));
        answer.addProperty("description", section != null ? string(section, "description") : null);
        answer.addProperty("shareUrl", string(settings, "shareUrl"));
        if (string(magazine, "owner") != null) answer.add("owner", person(server, string(magazine, "owner"), "owner"));
        answer.add("contributors", people(server, magazine, false));
        answer.add("metrics", section != null ? array(section, "metrics").deepCopy() : new JsonArray());
        answer.addProperty("followed", section != null && bool(section, "followed"));
        answer.addProperty("notificationsEnabled", bool(object(settings, "notifications"), uid));
        answer.addProperty("contributorsCanInviteOthers", bool(settings, "contributorsCanInviteOthers"));
        return answer;
    }

    private static JsonElement setNotifications(FlapStubServer server, JsonObject body) {
        String remoteId = required(body, "remoteId");
        magazine(server, remoteId);
        if (!body.has("enabled") || !body.get("enabled").isJsonPrimitive()) throw new FlapStubServer.Failure(400, "enabled is required");
        object(settings(server, remoteId), "notifications").addProperty(uid(server), body.get("enabled").getAsBoolean());
        return info(server, remoteId);
    }

    private static JsonElement removeContributor(FlapStubServer server, JsonObject body) {
        String remoteId = required(body, "remoteId");
        String contributorId = required(body, "contributorId");
        JsonObject magazine = magazine(server, remoteId);
        if (!uid(server).equals(string(magazine, "owner"))) {
            throw new FlapStubServer.Failure(403, "Only the magazine's owner can remove contributors");
        }
        if (contributorId.equals(string(magazine, "owner"))) throw new FlapStubServer.Failure(400, "The owner can't be removed");
        if (!removeString(array(magazine, "contributors"), contributorId)) {
            throw new FlapStubServer.Failure(404, contributorId + " is not a contributor");
        }
        NavRoute.dropSectionContributor(server, magazine, contributorId);
        return info(server, remoteId);
    }

    private static JsonElement leave(FlapStubServer server, String remoteId) {
        JsonObject magazine = magazine(server, remoteId);
        String uid = uid(server);
        if (uid.equals(string(magazine, "owner"))) throw new FlapStubServer.Failure(400, "The owner can't leave the magazine");
        if (!removeString(array(magazine, "contributors"), uid)) throw new FlapStubServer.Failure(400, "You are not a contributor");
        NavRoute.dropSectionContributor(server, magazine, uid);
        return info(server, remoteId);
    }

    private static JsonElement update(FlapStubServer server, JsonObject body) {
        String remoteId = required(body, "remoteId");
        JsonObject magazine = magazine(server, remoteId);
        if (!uid(server).equals(string(magazine, "owner"))) throw new FlapStubServer.Failure(403, "Only the magazine's owner can edit it");
        String title = required(body, "title").trim();
        if (title.isEmpty()) throw new FlapStubServer.Failure(400, "A magazine needs a title");
        String description = body.has("description") && !body.get("description").isJsonNull() ? body.get("description").getAsString() : "";
        magazine.addProperty("title", title);
        JsonObject section = server.section(remoteId);
        if (section != null) {
            section.addProperty("title", title);
            section.addProperty("description", description);
        }
        return info(server, remoteId);
    }

    private static JsonElement invite(FlapStubServer server, String remoteId) {
        JsonObject magazine = magazine(server, remoteId);
        String uid = uid(server);
        boolean owner = uid.equals(string(magazine, "owner"));
        boolean contributor = contains(array(magazine, "contributors"), uid);
        if (!owner && !(contributor && bool(settings(server, remoteId), "contributorsCanInviteOthers"))) {
            throw new FlapStubServer.Failure(403, "You can't invite contributors to this magazine");
        }
        String token = "tok-" + UUID.randomUUID();
        JsonObject invite = new JsonObject();
        invite.addProperty("magazineTarget", string(magazine, "magazineTarget"));
        invite.addProperty("used", false);
        invite.addProperty("invitedBy", uid);
        // Kept with the open invites under "nav", where accepting it (NavRoute) finds it.
        object(object(server.data(), "nav"), "invites").add(token, invite);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("inviteToken", token);
        answer.addProperty("inviteUrl", string(state(server), "inviteBaseUrl") + token);
        return answer;
    }

    // ---- sections ----

    private static JsonElement metrics(FlapStubServer server, String oids) {
        JsonArray result = new JsonArray();
        if (!empty(oids)) {
            for (String oid : oids.split(",")) {
                for (JsonElement element : array(server.data(), "sections")) {
                    JsonObject section = element.getAsJsonObject();
                    JsonObject header = section.has("headerItem") && section.get("headerItem").isJsonObject()
                            ? section.getAsJsonObject("headerItem") : null;
                    if (header != null && oid.trim().equals(string(header, "socialActivityId"))) {
                        result.addAll(array(section, "metrics").deepCopy());
                    }
                }
            }
        }
        return success("profileMetrics", result);
    }

    private static JsonElement hide(FlapStubServer server, String remoteId) {
        JsonObject section = server.section(remoteId);
        if (section == null) throw new FlapStubServer.Failure(404, "Unknown section: " + remoteId);
        JsonArray hidden = array(state(server), "hiddenSections");
        if (!contains(hidden, remoteId)) hidden.add(remoteId);
        section.addProperty("followed", false);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("remoteId", remoteId);
        return answer;
    }

    private static JsonElement favorites(FlapStubServer server, JsonObject state) {
        JsonArray result = new JsonArray();
        for (JsonElement id : array(state, "favorites")) {
            if (contains(array(state, "hiddenSections"), id.getAsString())) continue;
            JsonObject section = server.section(id.getAsString());
            JsonObject link = new JsonObject();
            link.add("remoteid", id);
            if (section != null) {
                link.add("title", section.get("title"));
                link.add("feedType", section.get("feedType"));
            }
            result.add(link);
        }
        return result;
    }

    // ---- user ----

    private static JsonElement confirmEmail(FlapStubServer server, JsonObject body) {
        String email = required(body, "email").trim();
        JsonObject answer = new JsonObject();
        if (!EMAIL.matcher(email).matches()) {
            answer.addProperty("success", false);
            answer.addProperty("displaymessage", "That email address doesn't look right.");
            return answer;
        }
        for (JsonElement taken : array(state(server), "takenEmails")) {
            if (taken.getAsString().equalsIgnoreCase(email)) {
                answer.addProperty("success", false);
                answer.addProperty("displaymessage", "That email address belongs to another account.");
                return answer;
            }
        }
        JsonObject user = server.data().getAsJsonObject("user");
        if (!email.equalsIgnoreCase(string(user, "email"))) {
            user.addProperty("email", email);
            user.addProperty("emailVerified", false);
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("uid", string(user, "uid"));
        sent.addProperty("email", email);
        array(state(server), "confirmationsSent").add(sent);
        answer.addProperty("success", true);
        answer.addProperty("result", email);
        return answer;
    }

    // ---- helpers ----

    private static JsonObject state(FlapStubServer server) {
        return object(server.data(), KEY);
    }

    private static String uid(FlapStubServer server) {
        JsonObject user = server.data().has("user") ? server.data().getAsJsonObject("user") : null;
        String uid = user != null ? string(user, "uid") : null;
        if (uid == null) throw new FlapStubServer.Failure(401, "Nobody is signed in");
        return uid;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add(key, value);
        return answer;
    }

    private static JsonArray one(JsonObject value) {
        JsonArray array = new JsonArray();
        array.add(value.deepCopy());
        return array;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String required(Map<String, String> query, String key) {
        String value = query.get(key);
        if (empty(value)) throw new FlapStubServer.Failure(400, key + " is required");
        return value;
    }

    private static String required(JsonObject body, String key) {
        String value = body == null ? null : string(body, key);
        if (empty(value)) throw new FlapStubServer.Failure(400, key + " is required");
        return value;
    }

    private static int indexOf(JsonArray array, String key, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (value != null && value.equals(string(array.get(i).getAsJsonObject(), key))) return i;
        }
        return -1;
    }

    private static boolean contains(JsonArray strings, String value) {
        for (JsonElement element : strings) {
            if (element.getAsString().equals(value)) return true;
        }
        return false;
    }

    private static boolean removeString(JsonArray strings, String value) {
        for (int i = 0; i < strings.size(); i++) {
            if (strings.get(i).getAsString().equals(value)) {
                strings.remove(i);
                return true;
            }
        }
        return false;
    }
}
