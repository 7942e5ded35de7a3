/*
 * Builds a Retrofit service against the API URL from resources, with Gson conversion and an OkHttp
 * client whose interceptor adds Basic authorization and a JSON Accept header to each request. The
 * two builders are static fields that are replaced whenever both credentials are given. If either
 * credential is null, the builders left by an earlier call are reused.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.util.Base64;

import com.obririo.tinychat.os.AppUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CirculateServiceGenerator {
    private static final String apiUrl = AppUtils.getString(R.string.circulate_api_url);

    private static okhttp3.OkHttpClient.Builder clientBuilder;
    private static Retrofit.Builder retrofitBuilder;

    public static <S> S createService(Class<S> serviceClass, String username, String password) {
        if (username != null && password != null) {

            // Example: username "u" and password "p" give "Basic dTpw", the Base64 of "u:p".
            // NO_WRAP keeps the value on one line, as a header value requires.
            final String authorizationHeader = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

            clientBuilder = new OkHttpClient.Builder();
            retrofitBuilder = new Retrofit.Builder().baseUrl(apiUrl).addConverterFactory(GsonConverterFactory.create());

            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder();

                    // header() replaces any existing value with the same name instead of adding a
                    // second one.
                    requestBuilder.header("Authorization", authorizationHeader);
                    requestBuilder.header("Accept", "application/json");

                    // Carries the original method and body over to the rebuilt request, so only
                    // the headers differ.
                    requestBuilder.method(original.method(), original.body());

                    original = requestBuilder
                            .build();
                    return chain.proceed(original);
                }
            });

        }

        OkHttpClient client = clientBuilder.build();
        Retrofit retrofit = retrofitBuilder.client(client).build();

        return retrofit.create(serviceClass);
    }
}
