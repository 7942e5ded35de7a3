/*
 * Keeps a list of path prefixes that mark a link as a site page. The list is loaded from a local
 * object file and refreshed from a routing service. loadSiteRoutes must run before
 * fetchSiteRoutes, because the fetch clears and refills the existing list rather than creating
 * one. The refreshed list is written back to the same file. isSiteLink checks a link against these
 * prefixes, and otherwise treats any path with an inner slash as a site link.
 */
package com.obririo.tinychat.bll;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obririo.tinychat.os.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class SiteLinksDetector {

    private static final Logger logger = LoggerFactory.getLogger(SiteLinksDetector.class);
    /**
     * Declared volatile so that a list replaced by loadSiteRoutes on one thread is seen by
     * isSiteLink on another.
     */
    private volatile List<String> routePrefixes;

    public void fetchSiteRoutes() {
        RoutingService service = RoutingServiceGenerator.createService(RoutingService.class);
        Call<JsonObject> siteRoutingCall = service.getRoutes();

        try {
            // Synchronous Retrofit call, so this method blocks its thread until the response
            // arrives.
            Response<JsonObject> response = siteRoutingCall.execute();
            if (response.isSuccessful()) {
                JsonObject siteAssociation = response.body();
                // Expects the structure applinks.details[0].paths and reads only the first details
                // entry.
                JsonArray paths = siteAssociation.getAsJsonObject("applinks").getAsJsonArray("details").get(0).getAsJsonObject().getAsJsonArray("paths");
                routePrefixes.clear();
                // Only excluded ("NOT ...") app link paths are kept as site route prefixes
                for (JsonElement path: paths) {
                    String prefix = path.getAsString();
                    if (prefix.startsWith("NOT ")) {
                        routePrefixes.add(prefix.replace("NOT ", ""));
                    }
                }
                // Saves the refreshed prefixes under the same name that loadSiteRoutes reads.
                AppUtils.writeObjectFile("siteRoutes", routePrefixes);
            }
        } catch (IOException e) {
            // Network failures are only logged. The prefixes stay as they were, because the list
            // is cleared only after a successful response.
            logger.error(e.getMessage(), e);
        }
    }

    public void loadSiteRoutes() {
        routePrefixes = AppUtils.readObjectFile("siteRoutes");
        if (routePrefixes == null) {
            routePrefixes = new ArrayList<>();
        }
    }

    public boolean isSiteLink(String link) {
        if (AppUtils.isNotEmpty(routePrefixes)) {
            for (String routePrefix: routePrefixes) {
                if (link.startsWith(routePrefix)) {
                    return true;
                }
            }
        }
        // Strips one leading and one trailing slash. For example, "/room/" becomes "room" and is
        // not a site link, while "/a/b/" becomes "a/b" and is one.
        String plainRoomName = link.replaceAll("^/|/$","");
        return plainRoomName.contains("/");
    }
}
