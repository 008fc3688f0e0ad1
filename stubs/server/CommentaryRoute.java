// Part of the stand-in for the app's server: the commentary of items (comment threads, likes, flips) under "commentary".
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The comments of each item (by its social id): threads of top-level comments with nested replies, sent a page of
 * top-level comments at a time ("pageKey" = index of the next one); adding (refused for a text with a word of
 * "toxicWords" unless forced, and for a user whose email is not verified), deleting one's own comments, reporting,
 * blocking and muting authors (their comments are no longer sent), liking comments (also POST /v1/social/likeComment);
 * who liked (the state's "likes", by item id) and flipped (the flips under "nav") an item;
 * the users to suggest for a mention; and a profile section for each of those users.
 */
public final class CommentaryRoute implements FlapStubServer.Route {
    private static final String PREFIX = "/v1/commentary/";
    private static final String SECTIONS_PREFIX = "/v1/sections/";

    @Override
    public JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body) {
        JsonObject data = server.data().getAsJsonObject("commentary");
        if (data == null) return null;
        if ("GET".equals(method) && path.startsWith(SECTIONS_PREFIX)) {
            return profileSection(server, data, URLDecoder.decode(path.substring(SECTIONS_PREFIX.length()), StandardCharsets.UTF_8));
        }
        // A like of a comment from an item's action bar is the comments screen's like.
        if ("POST".equals(method) && path.equals("/v1/social/likeComment")) return like(server, data, body);
        if (!path.startsWith(PREFIX)) return null;
        String call = method + " " + path.substring(PREFIX.length());
        switch (call) {
            case "GET comments": return comments(server, data, required(query, "socialId"));
            case "GET replies": return replies(server, data, required(query, "socialId"), required(query, "threadId"), query.get("pageKey"));
            case "POST comments": return add(server, data, body);
            case "POST delete": return delete(server, data, body);
            case "POST report": return report(server, data, body);
            case "POST block": return addToList(server, data, "blocked", body);
            case "POST mute": return addToList(server, data, "muted", body);
            case "POST like": return like(server, data, body);
            case "GET likes": return likes(server, data, required(query, "itemId"));
            case "GET flips": return flips(server, data, required(query, "socialId"));
            case "GET users": return users(server, data, query.getOrDefault("prefix", ""));
            default: return null;
        }
    }

    // ---- comments ----

    private JsonElement comments(FlapStubServer server, JsonObject data, String socialId) {
        JsonArray threads = new JsonArray();
        JsonObject item = item(data, socialId, false);
        if (item != null) {
            for (JsonElement thread : item.getAsJsonArray("threads")) {
                threads.add(threadPage(server, data, thread.getAsJsonObject(), 0));
            }
        }
        JsonObject answer = success();
        answer.add("threads", threads);
        return answer;
    }

    private JsonElement replies(FlapStubServer server, JsonObject data, String socialId, String threadId, String pageKey) {
        JsonObject thread = thread(item(data, socialId, false), threadId);
        if (thread == null) throw new FlapStubServer.Failure(404, "Unknown thread: " + threadId);
        int start;
        try {
            start = pageKey == null || pageKey.isEmpty() ? 0 : Integer.parseInt(pageKey);
        } catch (NumberFormatException e) {
            throw new FlapStubServer.Failure(400, "pageKey must be an integer");
        }
        if (start < 0) throw new FlapStubServer.Failure(400, "pageKey must be >= 0");
        JsonArray threads = new JsonArray();
        threads.add(threadPage(server, data, thread, start));
        JsonObject answer = success();
        answer.add("threads", threads);
        return answer;
    }

    /** The top-level comments from [start] on, a page of them, with all their replies; the total counts every visible comment. */
    private JsonObject threadPage(FlapStubServer server, JsonObject data, JsonObject thread, int start) {
        int pageSize = data.has("pageSize") ? data.get("pageSize").getAsInt() : 10;
        List<JsonObject> visible = new ArrayList<>();
        for (JsonElement comment : thread.getAsJsonArray("comments")) {
            if (isVisible(server, data, comment.getAsJsonObject())) visible.add(comment.getAsJsonObject());
        }
        JsonArray page = new JsonArray();
        int end = Math.min(visible.size(), start + pageSize);
        for (int i = start; i < end; i++) page.add(render(server, data, visible.get(i)));
        int total = 0;
        for (JsonObject comment : visible) total += countVisible(server, data, comment);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", thread.get("id").getAsString());
        answer.addProperty("pageKey", end < visible.size() ? String.valueOf(end) : null);
        answer.addProperty("total", total);
        answer.add("comments", page);
        return answer;
    }

    private JsonElement add(FlapStubServer server, JsonObject data, JsonObject body) {
        String socialId = requiredBody(body, "socialId");
        String threadId = string(body, "threadId", socialId);
        String parentId = string(body, "parentId", null);
        String text = string(body, "text", "").trim();
        boolean force = body.has("force") && body.get("force").getAsBoolean();
        if (text.isEmpty()) throw new FlapStubServer.Failure(400, "A comment needs text");
        JsonObject user = server.data().getAsJsonObject("user");
        if (user == null || !user.has("emailVerified") || !user.get("emailVerified").getAsBoolean()) {
            return refusal("unverified_user", "Verify your email address to comment");
        }
        if (!force && isToxic(data, text)) {
            return refusal("toxic_comment", "This comment may be hurtful");
        }
        JsonObject item = item(data, socialId, true);
        JsonObject thread = thread(item, threadId);
        if (thread == null) throw new FlapStubServer.Failure(404, "Unknown thread: " + threadId);
        JsonArray siblings;
        if (parentId == null) {
            siblings = thread.getAsJsonArray("comments");
        } else {
            JsonObject parent = find(thread.getAsJsonArray("comments"), parentId);
            if (parent == null) throw new FlapStubServer.Failure(404, "Unknown comment: " + parentId);
            if (!parent.has("children")) parent.add("children", new JsonArray());
            siblings = parent.getAsJsonArray("children");
        }
        int next = data.has("nextId") ? data.get("nextId").getAsInt() : 1;
        data.addProperty("nextId", next + 1);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", "c" + next);
        comment.addProperty("userId", uid(server));
        comment.addProperty("text", text);
        comment.addProperty("dateCreated", System.currentTimeMillis() / 1000L);
        comment.add("mentions", body.has("mentions") ? body.getAsJsonArray("mentions").deepCopy() : new JsonArray());
        comment.add("likedBy", new JsonArray());
        comment.add("children", new JsonArray());
        siblings.add(comment);
        JsonObject answer = success();
        answer.add("comment", render(server, data, comment));
        return answer;
    }

    private JsonElement delete(FlapStubServer server, JsonObject data, JsonObject body) {
        String threadId = requiredBody(body, "threadId");
        String commentId = requiredBody(body, "commentId");
        for (Map.Entry<String, JsonElement> entry : items(data).entrySet()) {
            JsonObject thread = thread(entry.getValue().getAsJsonObject(), threadId);
            if (thread == null) continue;
            JsonObject comment = find(thread.getAsJsonArray("comments"), commentId);
            if (comment == null) continue;
            if (!uid(server).equals(string(comment, "userId", null))) {
                throw new FlapStubServer.Failure(403, "Only the author can remove a comment");
            }
            remove(thread.getAsJsonArray("comments"), commentId);
            return success();
        }
        throw new FlapStubServer.Failure(404, "Unknown comment: " + commentId);
    }

    private JsonElement report(FlapStubServer server, JsonObject data, JsonObject body) {
        String commentId = requiredBody(body, "commentId");
        JsonObject report = new JsonObject();
        report.addProperty("socialId", string(body, "socialId", null));
        report.addProperty("commentId", commentId);
        report.addProperty("userId", string(body, "userId", null));
        report.addProperty("by", uid(server));
        list(data, "reports").add(report);
        return success();
    }

    /** Adds the body's userId to the user's "blocked" or "muted" list. */
    private JsonElement addToList(FlapStubServer server, JsonObject data, String key, JsonObject body) {
        String userId = requiredBody(body, "userId");
        if (userId.equals(uid(server))) throw new FlapStubServer.Failure(400, "You can't do that to yourself");
        JsonArray list = list(data, key);
        if (!contains(list, userId)) list.add(userId);
        return success();
    }

    private JsonElement like(FlapStubServer server, JsonObject data, JsonObject body) {
        String commentId = requiredBody(body, "commentId");
        boolean liked = !body.has("liked") || body.get("liked").getAsBoolean();
        for (Map.Entry<String, JsonElement> entry : items(data).entrySet()) {
            for (JsonElement thread : entry.getValue().getAsJsonObject().getAsJsonArray("threads")) {
                JsonObject comment = find(thread.getAsJsonObject().getAsJsonArray("comments"), commentId);
                if (comment == null) continue;
                JsonArray likedBy = comment.has("likedBy") ? comment.getAsJsonArray("likedBy") : new JsonArray();
                comment.add("likedBy", likedBy);
                String uid = uid(server);
                if (liked && !contains(likedBy, uid)) likedBy.add(uid);
                if (!liked) removeValue(likedBy, uid);
                return success();
            }
        }
        throw new FlapStubServer.Failure(404, "Unknown comment: " + commentId);
    }

    // ---- likes, flips, users ----

    /** Who likes the item: the state's "likes" of the item (kept by LikesRoute), as people. */
    private JsonElement likes(FlapStubServer server, JsonObject data, String itemId) {
        JsonArray answerItems = new JsonArray();
        JsonObject allLikes = server.data().has("likes") && server.data().get("likes").isJsonObject()
            ? server.data().getAsJsonObject("likes") : null;
        if (allLikes != null && allLikes.has(itemId)) {
            for (JsonElement liker : allLikes.getAsJsonArray(itemId)) {
                String userId = liker.getAsString();
                if (isHidden(server, data, userId)) continue;
                JsonObject like = person(data, userId);
                like.addProperty("id", "like-" + itemId + "-" + userId);
                like.addProperty("type", "like");
                answerItems.add(like);
            }
        }
        JsonObject answer = success();
        answer.add("items", answerItems);
        return answer;
    }

    private JsonElement flips(FlapStubServer server, JsonObject data, String socialId) {
        JsonArray answerItems = new JsonArray();
        // The flips recorded under "nav" (NavRoute) of the item.
        JsonObject nav = FlapStubServer.object(server.data(), "nav");
        for (JsonElement element : FlapStubServer.array(nav, "flips")) {
            JsonObject flip = element.getAsJsonObject();
            String userId = string(flip, "userid", "");
            if (!socialId.equals(string(flip, "socialId", null)) || isHidden(server, data, userId)) continue;
            JsonObject answerFlip = person(data, userId);
            answerFlip.addProperty("id", string(flip, "id", null));
            answerFlip.addProperty("type", "flip");
            answerFlip.addProperty("text", string(flip, "caption", null));
            if (flip.has("dateCreated")) answerFlip.add("dateCreated", flip.get("dateCreated"));
            // The magazine first: a flip opens the magazine it went into.
            JsonArray links = new JsonArray();
            for (JsonElement magazineElement : FlapStubServer.array(nav, "magazines")) {
                JsonObject magazine = magazineElement.getAsJsonObject();
                if (string(flip, "magazineTarget", "").equals(string(magazine, "magazineTarget", null))) links.add(link(string(magazine, "sectionId", null)));
            }
            links.addAll(answerFlip.getAsJsonArray("sectionLinks"));
            answerFlip.add("sectionLinks", links);
            answerItems.add(answerFlip);
        }
        JsonObject answer = success();
        answer.add("items", answerItems);
        return answer;
    }

    private JsonElement users(FlapStubServer server, JsonObject data, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("users").entrySet()) {
            if (entry.getKey().equals(uid(server)) || isHidden(server, data, entry.getKey())) continue;
            JsonObject user = entry.getValue().getAsJsonObject();
            String username = string(user, "username", "");
            String name = string(user, "name", "");
            if (username.toLowerCase(Locale.ROOT).startsWith(lower) || name.toLowerCase(Locale.ROOT).startsWith(lower)) {
                JsonObject answerUser = new JsonObject();
                answerUser.addProperty("username", username);
                answerUser.addProperty("name", name);
                found.add(answerUser);
            }
        }
        found.sort((a, b) -> a.get("username").getAsString().compareTo(b.get("username").getAsString()));
        JsonArray answerUsers = new JsonArray();
        for (int i = 0; i < found.size() && i < 5; i++) answerUsers.add(found.get(i));
        JsonObject answer = success();
        answer.add("users", answerUsers);
        return answer;
    }

    /** A commentary user's section (its id is their username, or profile/ and their id) with the items they posted, when no section of that id exists. */
    private JsonElement profileSection(FlapStubServer server, JsonObject data, String remoteId) {
        if (server.section(remoteId) != null) return null;
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("users").entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (!remoteId.equals(string(user, "username", null)) && !remoteId.equals("profile/" + entry.getKey())) continue;
            JsonArray items = new JsonArray();
            for (JsonElement sectionElement : FlapStubServer.array(server.data(), "sections")) {
                for (JsonElement item : FlapStubServer.array(sectionElement.getAsJsonObject(), "items")) {
                    if (entry.getKey().equals(string(item.getAsJsonObject(), "userid", null))) items.add(item.deepCopy());
                }
            }
            JsonObject section = new JsonObject();
            section.addProperty("remoteId", remoteId);
            section.addProperty("title", string(user, "name", remoteId));
            section.addProperty("service", "flipboard");
            section.addProperty("feedType", "profile");
            section.addProperty("isMagazine", false);
            section.addProperty("isTopic", false);
            section.addProperty("isProfile", true);
            section.addProperty("followed", false);
            section.addProperty("numbered", false);
            section.addProperty("authorUserid", entry.getKey());
            section.addProperty("imageURL", string(user, "avatar", null));
            JsonObject answer = success();
            answer.add("section", section);
            answer.add("items", items);
            answer.add("pageKey", JsonNull.INSTANCE);
            return answer;
        }
        return null;
    }

    // ---- the state ----

    private static JsonObject items(JsonObject data) {
        if (!data.has("items")) data.add("items", new JsonObject());
        return data.getAsJsonObject("items");
    }

    /** The commentary of an item; [create] makes an empty one (with its main thread, of the item's id) when it has none. */
    private static JsonObject item(JsonObject data, String socialId, boolean create) {
        JsonObject items = items(data);
        if (items.has(socialId)) return items.getAsJsonObject(socialId);
        if (!create) return null;
        JsonObject item = new JsonObject();
        JsonArray threads = new JsonArray();
        JsonObject main = new JsonObject();
        main.addProperty("id", socialId);
        main.add("comments", new JsonArray());
        threads.add(main);
        item.add("threads", threads);
        items.add(socialId, item);
        return item;
    }

    private static JsonObject thread(JsonObject item, String threadId) {
        if (item == null) return null;
        for (JsonElement thread : item.getAsJsonArray("threads")) {
            if (threadId.equals(thread.getAsJsonObject().get("id").getAsString())) return thread.getAsJsonObject();
        }
        return null;
    }

    /** The comment of that id among [comments] and their replies. */
    private static JsonObject find(JsonArray comments, String commentId) {
        for (JsonElement element : comments) {
            JsonObject comment = element.getAsJsonObject();
            if (commentId.equals(string(comment, "id", null))) return comment;
            if (comment.has("children")) {
                JsonObject found = find(comment.getAsJsonArray("children"), commentId);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean remove(JsonArray comments, String commentId) {
        for (int i = 0; i < comments.size(); i++) {
            JsonObject comment = comments.get(i).getAsJsonObject();
            if (commentId.equals(string(comment, "id", null))) {
                comments.remove(i);
                return true;
            }
            if (comment.has("children") && remove(comment.getAsJsonArray("children"), commentId)) return true;
        }
        return false;
    }

    private static String uid(FlapStubServer server) {
        JsonObject user = server.data().getAsJsonObject("user");
        return user == null ? "" : string(user, "uid", "");
    }

    /** The author is blocked or muted by the user. */
    private static boolean isHidden(FlapStubServer server, JsonObject data, String userId) {
        return contains(list(data, "blocked"), userId) || contains(list(data, "muted"), userId);
    }

    private static boolean isVisible(FlapStubServer server, JsonObject data, JsonObject comment) {
        return !isHidden(server, data, string(comment, "userId", ""));
    }

    private static int countVisible(FlapStubServer server, JsonObject data, JsonObject comment) {
        int count = 1;
        if (comment.has("children")) {
            for (JsonElement child : comment.getAsJsonArray("children")) {
                if (isVisible(server, data, child.getAsJsonObject())) count += countVisible(server, data, child.getAsJsonObject());
            }
        }
        return count;
    }

    private static boolean isToxic(JsonObject data, String text) {
        if (!data.has("toxicWords")) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (JsonElement word : data.getAsJsonArray("toxicWords")) {
            if (lower.contains(word.getAsString().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** A comment as the app reads it: with its author, whether the user may delete and likes it, and its links. */
    private static JsonObject render(FlapStubServer server, JsonObject data, JsonObject comment) {
        String userId = string(comment, "userId", "");
        JsonObject answer = person(data, userId);
        answer.addProperty("id", string(comment, "id", null));
        answer.addProperty("text", string(comment, "text", ""));
        answer.addProperty("type", string(comment, "type", null));
        if (comment.has("dateCreated")) answer.add("dateCreated", comment.get("dateCreated"));
        String uid = uid(server);
        answer.addProperty("canDelete", uid.equals(userId));
        answer.addProperty("liked", comment.has("likedBy") && contains(comment.getAsJsonArray("likedBy"), uid));
        if (comment.has("mentions")) {
            for (JsonElement mention : comment.getAsJsonArray("mentions")) {
                answer.getAsJsonArray("sectionLinks").add(link(mention.getAsString()));
            }
        }
        JsonArray children = new JsonArray();
        if (comment.has("children")) {
            for (JsonElement child : comment.getAsJsonArray("children")) {
                if (isVisible(server, data, child.getAsJsonObject())) children.add(render(server, data, child.getAsJsonObject()));
            }
        }
        answer.add("children", children);
        return answer;
    }

    /** The author fields of a comment, like or flip, with the link to the author's section first. */
    private static JsonObject person(JsonObject data, String userId) {
        JsonObject user = data.getAsJsonObject("users").getAsJsonObject(userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("userId", userId);
        answer.addProperty("service", user == null ? "flipboard" : string(user, "service", "flipboard"));
        answer.addProperty("authorDisplayName", user == null ? userId : string(user, "name", userId));
        String username = user == null ? null : string(user, "username", null);
        answer.addProperty("authorUsername", username);
        if (user != null && user.has("avatar")) {
            JsonObject image = new JsonObject();
            image.addProperty("url", user.get("avatar").getAsString());
            answer.add("authorImage", image);
        }
        JsonArray links = new JsonArray();
        if (username != null) links.add(link(username));
        answer.add("sectionLinks", links);
        return answer;
    }

    private static JsonObject link(String id) {
        JsonObject link = new JsonObject();
        link.addProperty("id", id);
        return link;
    }

    private static JsonArray list(JsonObject data, String key) {
        if (!data.has(key)) data.add(key, new JsonArray());
        return data.getAsJsonArray(key);
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.isJsonPrimitive() && value.equals(element.getAsString())) return true;
        }
        return false;
    }

    private static void removeValue(JsonArray array, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).isJsonPrimitive() && value.equals(array.get(i).getAsString())) array.remove(i);
        }
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static String required(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null || value.isEmpty()) throw new FlapStubServer.Failure(400, key + " is required");
        return value;
    }

    private static String requiredBody(JsonObject body, String key) {
        String value = string(body, key, null);
        if (value == null || value.isEmpty()) throw new FlapStubServer.Failure(400, key + " is required");
        return value;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /** A refusal the app tells the user about: 200 with success false and the reason's code. */
    private static JsonObject refusal(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }
}
