/*
 * Retrofit declaration of one multipart POST to the upload path. It carries the account ID as the
 * acc query parameter, a dps text part, and a file part whose form name the caller sets.
 */
package com.obririo.tinychat.bll;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface CirculateUploadService {

    @Multipart
    @POST("portal/pub/mobile-data-upload/")
    Call<ResponseBody> upload(
            @Query("acc") String account_id,
            @Part("dps") RequestBody site_id,
            @Part MultipartBody.Part file);

}
