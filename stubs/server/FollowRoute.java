// Part of the stand-in for the app's server: following sections, and the services the app's configuration lists.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * POST /v1/social/follow and /v1/social/unfollow {remoteId} set the section's "followed" in the state and answer
 * {success, remoteId, followed}; an unknown section is a 404. GET /v1/config/services answers the state's
 * "configServices" (each service's id, name, icon and the web domains its items come from).
 */
public final class FollowRoute implements FlapStubServer.Route {

    @Override
    public JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body) {
        if ("GET".equals(method) && path.equals("/v1/config/services")) {
            JsonElement services = server.data().get("configServices");
            return services != null ? services : new JsonArray();
        }
        boolean follow = path.equals("/v1/social/follow");
        if (!"POST".equals(method) || !(follow || path.equals("/v1/social/unfollow"))) {
            return null;
        }
        if (body == null || !body.has("remoteId") || body.get("remoteId").isJsonNull() || body.get("remoteId").getAsString().isEmpty()) {
            throw new FlapStubServer.Failure(400, "remoteId is required");
        }
        String remoteId = body.get("remoteId").getAsString();
        JsonObject section = server.section(remoteId);
        if (section == null) {
            throw new FlapStubServer.Failure(404, "Unknown section: " + remoteId);
        }
        section.addProperty("followed", follow);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("remoteId", remoteId);
        answer.addProperty("followed", follow);
        return answer;
    }
}
