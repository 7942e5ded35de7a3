/*
 * Retrofit API declaring one GET request, relative to the base URL, whose body Gson parses into a
 * JsonObject.
 */
package com.obririo.tinychat.bll;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RoutingService {
    @GET("apple-app-site-association")
    Call<JsonObject> getRoutes();
}
