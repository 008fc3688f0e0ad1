// Part of the stand-in for the app's server: acting on items and sections (flip into magazines, reshare, boards, pins, mutes, feedback, contributors, invites, related stories), kept under the state's "nav".
package stubs;

import static stubs.FlapStubServer.array;
import static stubs.FlapStubServer.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Set;

/**
 * The calls behind an item's and a section's actions. The state's "nav" holds the magazines (with their owner,
 * contributors and the section that shows them), the topic boards (with version, root topic, topics and
 * magazines), the open invites by token (issued by SectionSwitcherRoute), and the records of shares, flips (the
 * comments screen's flips of an item), mutes and feedback.
 * <ul>
 * <li>GET /v1/user/magazines: the magazines the signed-in user owns or contributes to.</li>
 * <li>POST /v1/magazines/flip {magazineTarget, itemId?, sectionId?, url?, caption?, topic?}: puts the item (or a
 * link to the section, or the address) at the top of the magazine's section.</li>
 * <li>POST /v1/magazines/removeContributor {magazineTarget, userid}; POST /v1/magazines/acceptInvite
 * {magazineTarget, inviteToken}: the section stops offering the invite.</li>
 * <li>POST /v1/social/share {socialActivityId}: reshares a post.</li>
 * <li>GET /v1/boards[?boardId=]; POST /v1/boards/create {url, rootTopicId, topicIds};
 * POST /v1/boards/addMagazines {boardId, magazineIds, version}; POST /v1/boards/subsections {boardId, add, remove,
 * version}. An edit at another version than the board's is refused (409); a taken edit counts the version up.</li>
 * <li>POST /v1/items/pin {sectionId, itemId, pinned}; POST /v1/user/mute {domain, muted};
 * POST /v1/feedback {itemId, sectionId, type}.</li>
 * <li>POST /v1/users/report {userid, sectionId}; POST /v1/users/block {userid, blocked}; POST /v1/users/mute
 * {remoteId}: mutes the person of that profile. These keep to the comments screen's lists of reports and of blocked
 * and muted people; a person's sections are served saying whether they are blocked.</li>
 * <li>GET /v1/content/related?remoteId=X: a group of the section's stories (posts with an address).</li>
 * </ul>
 */
public final class NavRoute implements FlapStubServer.Route {
    private static final Set<String> FEEDBACK_TYPES =
            Set.of("DISINTEREST", "OFF_TOPIC", "REPORT_PAYWALL", "FLAGGED_ITEM", "MUTED_ITEM", "UNMUTED_SOURCE");

    @Override
    public JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body) {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (get && path.equals("/v1/user/magazines")) return userMagazines(server);
        if (get && path.equals("/v1/boards")) return boards(server, query.get("boardId"));
        if (get && path.equals("/v1/content/related")) return related(server, query.get("remoteId"));
        if (!post) return null;
        switch (path) {
            case "/v1/magazines/flip": return flip(server, body);
            case "/v1/magazines/removeContributor": return removeContributor(server, body);
            case "/v1/magazines/acceptInvite": return acceptInvite(server, body);
            case "/v1/social/share": return share(server, body);
            case "/v1/boards/create": return createBoard(server, body);
            case "/v1/boards/addMagazines": return editBoard(server, body, "magazineIds", null);
            case "/v1/boards/subsections": return editBoard(server, body, "add", "remove");
            case "/v1/items/pin": return pin(server, body);
            case "/v1/user/mute": return mute(server, body);
            case "/v1/feedback": return feedback(server, body);
            case "/v1/users/report": return reportUser(server, body);
            case "/v1/users/block": return blockUser(server, body);
            case "/v1/users/mute": return muteUser(server, body);
            default: return null;
        }
    }

    // ---- magazines ----

    private JsonElement userMagazines(FlapStubServer server) {
        String uid = uid(server);
        JsonArray result = new JsonArray();
        for (JsonElement element : array(nav(server), "magazines")) {
            JsonObject magazine = element.getAsJsonObject();
            if (isMember(magazine, uid)) result.add(magazine.deepCopy());
        }
        return result;
    }

    private JsonElement flip(FlapStubServer server, JsonObject body) {
        JsonObject magazine = memberMagazine(server, required(body, "magazineTarget"));
        String itemId = optional(body, "itemId");
        String sectionId = optional(body, "sectionId");
        String url = optional(body, "url");
        JsonObject item;
        JsonObject found = itemId != null ? findItem(server, itemId) : null;
        if (found != null) {
            item = found.deepCopy();
        } else if (url != null) {
            item = new JsonObject();
            item.addProperty("type", "post");
            item.addProperty("title", url);
            item.addProperty("sourceURL", url);
        } else if (sectionId != null && server.section(sectionId) != null) {
            JsonObject section = server.section(sectionId);
            JsonObject link = new JsonObject();
            link.addProperty("remoteid", sectionId);
            link.add("title", section.get("title"));
            link.add("feedType", section.get("feedType"));
            item = new JsonObject();
            item.addProperty("type", "section");
            item.addProperty("title", section.has("title") ? section.get("title").getAsString() : sectionId);
            item.add("section", link);
        } else {
            throw new FlapStubServer.Failure(404, "Nothing to flip: no known item, section or address");
        }
        JsonArray flips = array(nav(server), "flips");
        String flipId = "flip-" + (flips.size() + 1);
        item.addProperty("id", flipId);
        String caption = optional(body, "caption");
        if (caption != null) {
            JsonObject captionItem = new JsonObject();
            captionItem.addProperty("type", "status");
            captionItem.addProperty("text", caption);
            item.add("captionItem", captionItem);
        }
        JsonObject target = magazineSection(server, magazine);
        JsonArray items = target.has("items") ? target.getAsJsonArray("items") : new JsonArray();
        JsonArray reordered = new JsonArray();
        reordered.add(item);
        reordered.addAll(items);
        target.add("items", reordered);

        JsonObject record = new JsonObject();
        record.addProperty("id", flipId);
        record.addProperty("magazineTarget", magazine.get("magazineTarget").getAsString());
        record.addProperty("userid", uid(server));
        record.add("itemId", itemId != null ? new JsonPrimitive(itemId) : JsonNull.INSTANCE);
        // The item's commentary key: the comments screen's flips tab (CommentaryRoute) lists the flips of it.
        record.add("socialId", found != null && found.has("socialId") ? found.get("socialId") : record.get("itemId"));
        record.add("caption", caption != null ? new JsonPrimitive(caption) : JsonNull.INSTANCE);
        record.addProperty("dateCreated", System.currentTimeMillis() / 1000L);
        record.add("topic", body.has("topic") ? body.get("topic") : JsonNull.INSTANCE);
        flips.add(record);
        return success("itemId", new JsonPrimitive(flipId));
    }

    private JsonElement removeContributor(FlapStubServer server, JsonObject body) {
        JsonObject magazine = magazineByTarget(server, required(body, "magazineTarget"));
        String userid = required(body, "userid");
        String uid = uid(server);
        // A contributor can take themself off; the owner can take off anyone.
        if (!userid.equals(uid) && !uid.equals(string(magazine, "owner"))) {
            throw new FlapStubServer.Failure(403, "Only the owner can remove other contributors");
        }
        JsonArray contributors = array(magazine, "contributors");
        if (!contributors.remove(new JsonPrimitive(userid))) {
            throw new FlapStubServer.Failure(404, "Not a contributor: " + userid);
        }
        dropSectionContributor(server, magazine, userid);
        JsonObject answer = success("magazineTarget", magazine.get("magazineTarget"));
        answer.add("contributors", contributors.deepCopy());
        return answer;
    }

    /** Takes [userid] off the contributors the magazine's section shows (also for SectionSwitcherRoute's calls). */
    static void dropSectionContributor(FlapStubServer server, JsonObject magazine, String userid) {
        JsonObject section = server.section(string(magazine, "sectionId"));
        if (section != null && section.has("contributors")) {
            JsonArray kept = new JsonArray();
            for (JsonElement contributor : section.getAsJsonArray("contributors")) {
                if (!(contributor.isJsonObject() && userid.equals(string(contributor.getAsJsonObject(), "userid")))) kept.add(contributor);
            }
            section.add("contributors", kept);
        }
    }

    private JsonElement acceptInvite(FlapStubServer server, JsonObject body) {
        String magazineTarget = required(body, "magazineTarget");
        String token = required(body, "inviteToken");
        JsonObject invites = object(nav(server), "invites");
        JsonObject invite = invites.has(token) ? invites.getAsJsonObject(token) : null;
        if (invite == null || !magazineTarget.equals(string(invite, "magazineTarget"))) {
            throw new FlapStubServer.Failure(404, "This invite is not valid");
        }
        if (invite.has("used") && invite.get("used").getAsBoolean()) {
            throw new FlapStubServer.Failure(410, "This invite was already used");
        }
        JsonObject magazine = magazineByTarget(server, magazineTarget);
        JsonArray contributors = array(magazine, "contributors");
        JsonPrimitive uid = new JsonPrimitive(uid(server));
        if (!contributors.contains(uid)) contributors.add(uid);
        invite.addProperty("used", true);
        // The section stops offering the invite it held.
        JsonObject section = server.section(string(magazine, "sectionId"));
        if (section != null) section.remove("invite");
        return success("magazineTarget", new JsonPrimitive(magazineTarget));
    }

    // ---- social ----

    private JsonElement share(FlapStubServer server, JsonObject body) {
        String socialActivityId = required(body, "socialActivityId");
        if (findItem(server, socialActivityId) == null) {
            throw new FlapStubServer.Failure(404, "Unknown post: " + socialActivityId);
        }
        JsonArray shares = array(nav(server), "shares");
        JsonObject record = new JsonObject();
        record.addProperty("socialActivityId", socialActivityId);
        record.addProperty("userid", uid(server));
        shares.add(record);
        int count = 0;
        for (JsonElement share : shares) {
            if (socialActivityId.equals(string(share.getAsJsonObject(), "socialActivityId"))) count++;
        }
        return success("shareCount", new JsonPrimitive(count));
    }

    // ---- boards ----

    private JsonElement boards(FlapStubServer server, String boardId) {
        String uid = uid(server);
        JsonArray results = new JsonArray();
        for (JsonElement element : array(nav(server), "boards")) {
            JsonObject board = element.getAsJsonObject();
            if (!uid.equals(string(board, "owner"))) continue;
            if (boardId != null && !boardId.equals(string(board, "boardId"))) continue;
            results.add(board.deepCopy());
        }
        return success("results", results);
    }

    private JsonElement createBoard(FlapStubServer server, JsonObject body) {
        String rootTopicId = required(body, "rootTopicId");
        JsonArray boards = array(nav(server), "boards");
        String uid = uid(server);
        for (JsonElement element : boards) {
            JsonObject existing = element.getAsJsonObject();
            JsonObject root = existing.has("rootTopic") ? existing.getAsJsonObject("rootTopic") : null;
            if (uid.equals(string(existing, "owner")) && root != null && rootTopicId.equals(string(root, "remoteid"))) {
                throw new FlapStubServer.Failure(409, "There is a board for " + rootTopicId + " already");
            }
        }
        JsonObject rootTopic = topic(server, rootTopicId);
        int boardNumber = boards.size() + 1;
        JsonObject board = new JsonObject();
        board.addProperty("remoteid", "board/" + uid + "-" + boardNumber);
        board.addProperty("boardId", "b-" + uid + "-" + boardNumber);
        board.add("title", rootTopic.get("title"));
        board.addProperty("feedType", "board");
        board.addProperty("owner", uid);
        board.addProperty("version", 1);
        board.add("rootTopic", rootTopic);
        JsonArray subsections = new JsonArray();
        if (body.has("topicIds") && body.get("topicIds").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("topicIds")) subsections.add(topic(server, id.getAsString()));
        }
        board.add("subsections", subsections);
        board.add("magazines", new JsonArray());
        boards.add(board);

        // The board is a section the user can open.
        JsonObject section = new JsonObject();
        section.addProperty("remoteId", board.get("remoteid").getAsString());
        section.add("title", board.get("title"));
        section.addProperty("feedType", "board");
        section.add("boardId", board.get("boardId"));
        section.addProperty("version", 1);
        section.addProperty("authorUserid", uid);
        section.add("items", new JsonArray());
        array(server.data(), "sections").add(section);

        JsonArray results = new JsonArray();
        results.add(board.deepCopy());
        return success("results", results);
    }

    /** Adds the ids in [addKey] (magazines, or topics) and removes those in [removeKey] (topics) at the board's version. */
    private JsonElement editBoard(FlapStubServer server, JsonObject body, String addKey, String removeKey) {
        String boardId = required(body, "boardId");
        JsonObject board = null;
        for (JsonElement element : array(nav(server), "boards")) {
            if (boardId.equals(string(element.getAsJsonObject(), "boardId"))) board = element.getAsJsonObject();
        }
        if (board == null || !uid(server).equals(string(board, "owner"))) {
            throw new FlapStubServer.Failure(404, "Unknown board: " + boardId);
        }
        if (!body.has("version") || body.get("version").getAsInt() != board.get("version").getAsInt()) {
            throw new FlapStubServer.Failure(409, "The board changed since; load it again");
        }
        boolean magazines = "magazineIds".equals(addKey);
        JsonArray target = array(board, magazines ? "magazines" : "subsections");
        if (body.has(addKey) && body.get(addKey).isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray(addKey)) {
                if (magazines) {
                    if (!target.contains(id)) target.add(id);
                } else if (indexOfTopic(target, id.getAsString()) < 0) {
                    target.add(topic(server, id.getAsString()));
                }
            }
        }
        if (removeKey != null && body.has(removeKey) && body.get(removeKey).isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray(removeKey)) {
                int index = indexOfTopic(target, id.getAsString());
                if (index >= 0) target.remove(index);
            }
        }
        board.addProperty("version", board.get("version").getAsInt() + 1);
        JsonObject section = server.section(string(board, "remoteid"));
        if (section != null) section.add("version", board.get("version"));
        JsonArray results = new JsonArray();
        results.add(board.deepCopy());
        return success("results", results);
    }

    // ---- items ----

    private JsonElement pin(FlapStubServer server, JsonObject body) {
        String sectionId = required(body, "sectionId");
        String itemId = required(body, "itemId");
        boolean pinned = body.has("pinned") && body.get("pinned").getAsBoolean();
        JsonObject section = server.section(sectionId);
        if (section == null) throw new FlapStubServer.Failure(404, "Unknown section: " + sectionId);
        String uid = uid(server);
        boolean allowed = uid.equals(string(section, "authorUserid"));
        for (JsonElement element : array(nav(server), "magazines")) {
            JsonObject magazine = element.getAsJsonObject();
            if (sectionId.equals(string(magazine, "sectionId")) && isMember(magazine, uid)) allowed = true;
        }
        if (!allowed) throw new FlapStubServer.Failure(403, "Only the magazine's contributors can pin");
        JsonObject item = null;
        JsonArray items = section.has("items") ? section.getAsJsonArray("items") : new JsonArray();
        for (JsonElement element : items) {
            JsonObject candidate = element.getAsJsonObject();
            // One item is pinned at a time.
            if (pinned) candidate.remove("pinned");
            if (itemId.equals(string(candidate, "id"))) item = candidate;
        }
        if (item == null) throw new FlapStubServer.Failure(404, "No item " + itemId + " in " + sectionId);
        if (pinned) {
            item.addProperty("pinned", true);
            section.addProperty("pinnedItemId", itemId);
        } else {
            item.remove("pinned");
            section.remove("pinnedItemId");
        }
        return success("pinned", new JsonPrimitive(pinned));
    }

    private JsonElement mute(FlapStubServer server, JsonObject body) {
        String domain = required(body, "domain");
        boolean muted = body.has("muted") && body.get("muted").getAsBoolean();
        toggle(array(nav(server), "mutedDomains"), domain, muted);
        return success("muted", new JsonPrimitive(muted));
    }

    /** Puts [value] in [list] once when [on], else takes it out. */
    private static void toggle(JsonArray list, String value, boolean on) {
        JsonPrimitive element = new JsonPrimitive(value);
        if (on && !list.contains(element)) list.add(element);
        if (!on) list.remove(element);
    }

    private JsonElement feedback(FlapStubServer server, JsonObject body) {
        String type = required(body, "type");
        if (!FEEDBACK_TYPES.contains(type)) throw new FlapStubServer.Failure(400, "Unknown feedback type: " + type);
        JsonObject record = new JsonObject();
        record.addProperty("itemId", required(body, "itemId"));
        record.add("sectionId", body.has("sectionId") ? body.get("sectionId") : JsonNull.INSTANCE);
        record.addProperty("type", type);
        record.addProperty("userid", uid(server));
        array(nav(server), "feedback").add(record);
        return success("type", new JsonPrimitive(type));
    }

    // ---- people ----

    private JsonElement reportUser(FlapStubServer server, JsonObject body) {
        JsonObject record = new JsonObject();
        record.addProperty("userid", required(body, "userid"));
        record.add("sectionId", body.has("sectionId") ? body.get("sectionId") : JsonNull.INSTANCE);
        record.addProperty("by", uid(server));
        array(people(server), "reports").add(record);
        return success("userid", record.get("userid"));
    }

    private JsonElement blockUser(FlapStubServer server, JsonObject body) {
        String userid = required(body, "userid");
        boolean blocked = body.has("blocked") && body.get("blocked").getAsBoolean();
        toggle(array(people(server), "blocked"), userid, blocked);
        return success("blocked", new JsonPrimitive(blocked));
    }

    private JsonElement muteUser(FlapStubServer server, JsonObject body) {
        String remoteId = required(body, "remoteId");
        JsonObject profile = server.section(remoteId);
        String userid = profile != null ? string(profile, "authorUserid") : null;
        if (userid == null) throw new FlapStubServer.Failure(404, "Unknown profile: " + remoteId);
        JsonArray users = array(people(server), "muted");
        if (!users.contains(new JsonPrimitive(userid))) users.add(userid);
        return success("userid", new JsonPrimitive(userid));
    }

    private JsonElement related(FlapStubServer server, String remoteId) {
        if (remoteId == null || remoteId.isEmpty()) throw new FlapStubServer.Failure(400, "remoteId is required");
        JsonObject section = server.section(remoteId);
        JsonArray answer = new JsonArray();
        if (section == null || !section.has("items")) return answer;
        JsonArray stories = new JsonArray();
        for (JsonElement element : section.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if ("post".equals(string(item, "type")) && item.has("sourceURL")) stories.add(item.deepCopy());
        }
        if (stories.size() > 0) {
            JsonObject group = new JsonObject();
            group.addProperty("id", "related-" + remoteId);
            group.addProperty("type", "group");
            group.add("title", section.get("title"));
            group.add("items", stories);
            answer.add(group);
        }
        return answer;
    }

    // ---- helpers ----

    /** The people the user blocked, muted or reported: the comments screen's lists (CommentaryRoute). */
    private static JsonObject people(FlapStubServer server) {
        return object(server.data(), "commentary");
    }

    private static JsonObject nav(FlapStubServer server) {
        return object(server.data(), "nav");
    }

    private static String uid(FlapStubServer server) {
        JsonObject user = server.data().has("user") ? server.data().getAsJsonObject("user") : null;
        if (user == null || !user.has("uid")) throw new FlapStubServer.Failure(401, "No signed-in user");
        return user.get("uid").getAsString();
    }

    private static boolean isMember(JsonObject magazine, String uid) {
        return uid.equals(string(magazine, "owner")) || array(magazine, "contributors").contains(new JsonPrimitive(uid));
    }

    private static JsonObject magazineByTarget(FlapStubServer server, String magazineTarget) {
        for (JsonElement element : array(nav(server), "magazines")) {
            JsonObject magazine = element.getAsJsonObject();
            if (magazineTarget.equals(string(magazine, "magazineTarget"))) return magazine;
        }
        throw new FlapStubServer.Failure(404, "Unknown magazine: " + magazineTarget);
    }

    private static JsonObject memberMagazine(FlapStubServer server, String magazineTarget) {
        JsonObject magazine = magazineByTarget(server, magazineTarget);
        if (!isMember(magazine, uid(server))) throw new FlapStubServer.Failure(403, "Not a contributor of " + magazineTarget);
        return magazine;
    }

    /** The section that shows the magazine, made (empty) when the state has none yet. */
    private static JsonObject magazineSection(FlapStubServer server, JsonObject magazine) {
        String sectionId = string(magazine, "sectionId");
        JsonObject section = sectionId != null ? server.section(sectionId) : null;
        if (section == null) {
            section = new JsonObject();
            sectionId = sectionId != null ? sectionId : "magazine/" + magazine.get("magazineTarget").getAsString();
            section.addProperty("remoteId", sectionId);
            section.add("title", magazine.get("title"));
            section.addProperty("feedType", "magazine");
            section.addProperty("isMagazine", true);
            section.add("items", new JsonArray());
            array(server.data(), "sections").add(section);
            magazine.addProperty("sectionId", sectionId);
        }
        return section;
    }

    /** An item of any section by its id or its social id. */
    private static JsonObject findItem(FlapStubServer server, String id) {
        for (JsonElement sectionElement : array(server.data(), "sections")) {
            JsonObject section = sectionElement.getAsJsonObject();
            if (!section.has("items")) continue;
            for (JsonElement itemElement : section.getAsJsonArray("items")) {
                JsonObject item = itemElement.getAsJsonObject();
                if (id.equals(string(item, "id")) || id.equals(string(item, "socialId")) || id.equals(string(item, "socialActivityId"))) {
                    return item;
                }
            }
        }
        return null;
    }

    /** A topic as the state's "topics" list it; one it does not list is known by its id alone. */
    private static JsonObject topic(FlapStubServer server, String remoteid) {
        for (JsonElement element : array(server.data(), "topics")) {
            JsonObject topic = element.getAsJsonObject();
            if (remoteid.equals(string(topic, "remoteid"))) return topic.deepCopy();
        }
        JsonObject topic = new JsonObject();
        topic.addProperty("remoteid", remoteid);
        topic.addProperty("title", remoteid.substring(remoteid.lastIndexOf('/') + 1));
        topic.addProperty("feedType", "topic");
        return topic;
    }

    private static int indexOfTopic(JsonArray topics, String remoteid) {
        for (int i = 0; i < topics.size(); i++) {
            JsonElement topic = topics.get(i);
            if (topic.isJsonObject() && remoteid.equals(string(topic.getAsJsonObject(), "remoteid"))) return i;
        }
        return -1;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String optional(JsonObject body, String key) {
        String value = body != null ? string(body, key) : null;
        return value == null || value.isEmpty() ? null : value;
    }

    private static String required(JsonObject body, String key) {
        String value = optional(body, key);
        if (value == null) throw new FlapStubServer.Failure(400, key + " is required");
        return value;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add(key, value);
        return answer;
    }
}
