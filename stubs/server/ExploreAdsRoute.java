// Part of the stand-in for the app's server: the content guide, the topics to pick, the ads of each section and the hits on ad tracking addresses.
package stubs;

import static stubs.FlapStubServer.array;
import static stubs.FlapStubServer.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * GET /v1/contentGuide?edition=E&pageKey=K&limit=N answers a page of the guide's groups ("folders") in that edition
 * (the state's default one when none is given), with the editions offered and the key of the next page.
 * GET /v1/topics answers the topics to pick and those picked; POST /v1/topics/selection {remoteids} keeps the pick.
 * GET /v1/ads?section=ID answers the section's ads; their tracking addresses (kept as paths "/v1/ads/track?...")
 * come back as addresses of this server. GET /v1/ads/track?... records a hit (its parameters and time).
 * State: "contentGuide" {defaultEdition, editions, folders: {edition: [folder]}}, "topics" [topic],
 * "topicSelection" [remoteid], "ads" {sectionId: [ad]}, "adTracking" [hit].
 */
public final class ExploreAdsRoute implements FlapStubServer.Route {
    private static final int DEFAULT_GUIDE_LIMIT = 4;
    private static final String TRACK_PATH = "/v1/ads/track";

    @Override
    public JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body) {
        boolean get = "GET".equals(method);
        if (get && path.equals("/v1/contentGuide")) return guidePage(server, query);
        if (get && path.equals("/v1/topics")) return topics(server);
        if ("POST".equals(method) && path.equals("/v1/topics/selection")) return selectTopics(server, body);
        if (get && path.equals("/v1/ads")) return ads(server, query.get("section"));
        if (get && path.equals(TRACK_PATH)) return track(server, query);
        return null;
    }

    private static JsonObject guidePage(FlapStubServer server, Map<String, String> query) {
        JsonObject guide = object(server.data(), "contentGuide");
        String edition = query.get("edition");
        if (edition == null || edition.isEmpty()) {
            edition = guide.has("defaultEdition") ? guide.get("defaultEdition").getAsString() : null;
        }
        JsonObject byEdition = object(guide, "folders");
        if (edition == null || !byEdition.has(edition)) {
            throw new FlapStubServer.Failure(404, "Unknown edition: " + edition);
        }
        JsonArray folders = byEdition.getAsJsonArray(edition);
        int start;
        int limit;
        try {
            start = intParam(query, "pageKey", 0);
            limit = intParam(query, "limit", DEFAULT_GUIDE_LIMIT);
        } catch (NumberFormatException e) {
            throw new FlapStubServer.Failure(400, "pageKey and limit must be integers");
        }
        if (start < 0 || limit <= 0) {
            throw new FlapStubServer.Failure(400, "pageKey must be >= 0 and limit > 0");
        }
        JsonArray page = new JsonArray();
        int end = Math.min(folders.size(), start + limit);
        for (int i = start; i < end; i++) {
            page.add(folders.get(i).deepCopy());
        }
        JsonObject answer = success("folders", page);
        answer.addProperty("edition", edition);
        answer.add("editions", guide.has("editions") ? guide.get("editions").deepCopy() : new JsonArray());
        answer.addProperty("pageKey", end < folders.size() ? String.valueOf(end) : null);
        return answer;
    }

    private static JsonObject topics(FlapStubServer server) {
        JsonObject answer = success("topics", array(server.data(), "topics").deepCopy());
        answer.add("selected", array(server.data(), "topicSelection").deepCopy());
        return answer;
    }

    private static JsonObject selectTopics(FlapStubServer server, JsonObject body) {
        if (!body.has("remoteids") || !body.get("remoteids").isJsonArray()) {
            throw new FlapStubServer.Failure(400, "remoteids must be a list");
        }
        JsonArray known = array(server.data(), "topics");
        JsonArray selection = new JsonArray();
        for (JsonElement id : body.getAsJsonArray("remoteids")) {
            boolean found = false;
            for (JsonElement topic : known) {
                JsonElement remoteid = topic.getAsJsonObject().get("remoteid");
                if (remoteid != null && remoteid.equals(id)) found = true;
            }
            if (!found) throw new FlapStubServer.Failure(400, "Unknown topic: " + (id.isJsonPrimitive() ? id.getAsString() : id));
            if (!selection.contains(id)) selection.add(id);
        }
        server.data().add("topicSelection", selection);
        return success("selected", selection.deepCopy());
    }

    private static JsonObject ads(FlapStubServer server, String sectionId) {
        if (sectionId == null || sectionId.isEmpty()) {
            throw new FlapStubServer.Failure(400, "section is required");
        }
        JsonObject bySection = object(server.data(), "ads");
        JsonArray ads = bySection.has(sectionId) ? bySection.getAsJsonArray(sectionId).deepCopy() : new JsonArray();
        for (JsonElement ad : ads) {
            JsonObject adObject = ad.getAsJsonObject();
            // The ad's item carries the ad too (without the item), as the app reads the ad from its item.
            if (adObject.has("item") && adObject.get("item").isJsonObject()) {
                JsonObject flintAd = adObject.deepCopy();
                flintAd.remove("item");
                adObject.getAsJsonObject("item").add("flintAd", flintAd);
            }
        }
        return success("ads", absoluteTrackingUrls(ads, server.baseUrl()).getAsJsonArray());
    }

    /** Tracking paths ("/v1/ads/track?...") anywhere in [element] become addresses of this server. */
    private static JsonElement absoluteTrackingUrls(JsonElement element, String baseUrl) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) array.set(i, absoluteTrackingUrls(array.get(i), baseUrl));
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(absoluteTrackingUrls(entry.getValue(), baseUrl));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith(TRACK_PATH)) {
            return new JsonPrimitive(baseUrl + element.getAsString().substring(1));
        }
        return element;
    }

    private static JsonObject track(FlapStubServer server, Map<String, String> query) {
        if (!query.containsKey("ad") || !query.containsKey("event")) {
            throw new FlapStubServer.Failure(400, "ad and event are required");
        }
        JsonObject hit = new JsonObject();
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            hit.addProperty(parameter.getKey(), parameter.getValue());
        }
        hit.addProperty("time", System.currentTimeMillis());
        JsonArray hits = array(server.data(), "adTracking");
        hits.add(hit);
        server.data().add("adTracking", hits);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("count", hits.size());
        return answer;
    }

    // ---- helpers ----

    private static JsonObject success(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add(key, value);
        return answer;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }
}
