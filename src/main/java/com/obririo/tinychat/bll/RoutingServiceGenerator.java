/*
 * Builds Retrofit service proxies against the site URL from app resources, with Gson for response
 * bodies.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import com.obririo.tinychat.os.AppUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RoutingServiceGenerator {

    /**
     * Read once at class initialization, so the resource lookup must work by then; Retrofit
     * requires this base URL to end with '/'.
     */
    private static final String siteUrl = 	AppUtils.getString(R.string.site_url);

    /**
     * Each call builds a new OkHttpClient and Retrofit instance.
     */
    public static <S> S createService(Class<S> serviceClass){
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(siteUrl)
                .addConverterFactory(GsonConverterFactory.create());
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        Retrofit retrofit = builder.client(httpBuilder.build()).build();
        return retrofit.create(serviceClass);
    }
}
