// Part of the stand-in for the app's server: the likes of items, kept per item and user in the state's "likes".
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * GET /v1/social/likes?itemId=X answers the item's like state; POST /v1/social/like {itemId, liked} likes or
 * unlikes it for the signed-in user (the state's "user") and answers the new state. The state keeps, under
 * "likes", each item's id with the ids of the users who like it.
 */
public final class LikesRoute implements FlapStubServer.Route {

    @Override
    public JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body) {
        if ("GET".equals(method) && path.equals("/v1/social/likes")) {
            String itemId = query.get("itemId");
            if (itemId == null || itemId.isEmpty()) {
                throw new FlapStubServer.Failure(400, "itemId is required");
            }
            return state(server, itemId);
        }
        if ("POST".equals(method) && path.equals("/v1/social/like")) {
            if (!body.has("itemId") || body.get("itemId").isJsonNull() || body.get("itemId").getAsString().isEmpty()) {
                throw new FlapStubServer.Failure(400, "itemId is required");
            }
            if (!body.has("liked") || !body.get("liked").isJsonPrimitive()) {
                throw new FlapStubServer.Failure(400, "liked must be true or false");
            }
            String itemId = body.get("itemId").getAsString();
            String userId = userId(server);
            JsonArray likers = likers(server, itemId, true);
            JsonElement user = new JsonPrimitive(userId);
            if (body.get("liked").getAsBoolean()) {
                if (!likers.contains(user)) likers.add(user);
            } else {
                likers.remove(user);
            }
            return state(server, itemId);
        }
        return null;
    }

    private static JsonObject state(FlapStubServer server, String itemId) {
        JsonArray likers = likers(server, itemId, false);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("itemId", itemId);
        answer.addProperty("likeCount", likers == null ? 0 : likers.size());
        answer.addProperty("liked", likers != null && likers.contains(new JsonPrimitive(userId(server))));
        return answer;
    }

    /** The ids of the users who like the item; made (empty) when [create] and there is none yet. */
    private static JsonArray likers(FlapStubServer server, String itemId, boolean create) {
        JsonObject data = server.data();
        if (!data.has("likes") || !data.get("likes").isJsonObject()) {
            if (!create) return null;
            data.add("likes", new JsonObject());
        }
        JsonObject likes = data.getAsJsonObject("likes");
        if (!likes.has(itemId)) {
            if (!create) return null;
            likes.add(itemId, new JsonArray());
        }
        return likes.getAsJsonArray(itemId);
    }

    private static String userId(FlapStubServer server) {
        JsonObject user = server.data().has("user") ? server.data().getAsJsonObject("user") : null;
        if (user == null || !user.has("uid")) {
            throw new FlapStubServer.Failure(401, "No signed-in user");
        }
        return user.get("uid").getAsString();
    }
}
