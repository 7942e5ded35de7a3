/*
 * Builds a short text record about the given email and the device, then uploads it as a multipart
 * file when the email differs from the last uploaded one or fourteen days have passed.
 * sendCirculateData runs the whole check, write and upload sequence on a ThreadPool task. The
 * record holds seven hashes of the email, the advertising ID, the device IP, the time in seconds
 * and the Android SDK level. A private SharedPreferences file keeps the last uploaded email and
 * upload time. Both are written only after the server confirms with the expected text, so a failed
 * upload leaves the record due again on the next call.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.os.ThreadPool;

import java.io.File;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CirculateManager {

    private static final Logger logger = LoggerFactory.getLogger(CirculateManager.class);

    private CirculateManager() {
    }

    public static void sendCirculateData(String email) {
        if (!TextUtils.isEmpty(email)) {
            // Everything after the empty check runs on a background thread, so the caller returns
            // at once and any failure is only logged.
            ThreadPool.execute(() -> {
                try {
                    // Unix time in seconds. The same value goes into the record, into the due
                    // check and, after a confirmed upload, into the saved upload time.
                    long time = System.currentTimeMillis() / 1000;
                    String aaid = AppUtils.getAdvertisingId();

                    // On a first call no email is stored, so the comparison is against "" and the
                    // upload goes ahead.
                    if (isEmailChanged(email) || isUploadDue(time)) {
                        // The record is comma-separated key=value pairs. The hash list and the OS
                        // text are URL-encoded because they contain commas, colons or spaces;
                        // aaid, ip and time are written as they are.
                        String data = String.format("hema=%s", URLEncoder.encode(CirculateManager.buildHashes(email), "UTF-8"));
                        data += String.format(",aaid=%s", aaid);
                        data += String.format(",ip=%s", NetworkManager.getIpAddress().getHostAddress());
                        data += String.format(",time=%s", time);
                        data += String.format(",os=%s", URLEncoder.encode(String.format("Android %s", Build.VERSION.SDK_INT), "UTF-8"));

                        // The advertising ID is filled into a resource format to make the file
                        // name. uploadFile opens that same name under getFilesDir().
                        String fileName = String.format(AppUtils.getString(R.string.circulate_file_name), aaid);

                        AppUtils.writeTextFile(fileName, data);

                        uploadFile(email, time, fileName);
                    }
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            });
        }
    }

    private static String buildHashes(String email) {
        String[] emailSplit = TextUtils.split(email, "@");
        StringBuilder hashes = new StringBuilder("");

        try {
            hashes.append("H1:");
            hashes.append(AppUtils.hashConverter.sha1Hex(email.toLowerCase()));
            hashes.append(",H2:");
            hashes.append(AppUtils.hashConverter.sha1Hex(email.toUpperCase()));
            hashes.append(",H3:");
            // An email without '@' splits into one element, so this index throws. The catch then
            // keeps only the text built so far, ending in "H3:".
            hashes.append(AppUtils.hashConverter.sha1Hex(emailSplit[1].toLowerCase()));

            hashes.append(",H4:");
            hashes.append(AppUtils.hashConverter.md5Hex(email.toLowerCase()));
            hashes.append(",H5:");
            hashes.append(AppUtils.hashConverter.md5Hex(email.toUpperCase()));

            hashes.append(",H6:");
            hashes.append(AppUtils.hashConverter.sha256Hex(email.toLowerCase()));
            hashes.append(",H7:");
            hashes.append(AppUtils.hashConverter.sha256Hex(email.toUpperCase()));
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }

        return hashes.toString();
    }

    private static boolean isEmailChanged(String email) {
        SharedPreferences settings = AppUtils.getAppContext().getSharedPreferences(AppUtils.getString(R.string.circulate_preferences_file),
                Context.MODE_PRIVATE);

        String oldEmail = settings.getString(AppUtils.getString(R.string.circulate_preferences_email), "");

        // TextUtils.equals treats two nulls as equal, and a stored value is compared exactly, with
        // no change of case.
        return !TextUtils.equals(email, oldEmail);
    }

    private static void saveEmail(String email) {
        SharedPreferences settings = AppUtils.getAppContext().getSharedPreferences(AppUtils.getString(R.string.circulate_preferences_file),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(AppUtils.getString(R.string.circulate_preferences_email), email);
        editor.apply();
    }

    /**
     * Called from the upload callback once the server has confirmed the file.
     */
    static void updateEmail(String email) {
        saveEmail(email);
    }

    private static boolean isUploadDue(long time) {
        SharedPreferences settings = AppUtils.getAppContext().getSharedPreferences(AppUtils.getString(R.string.circulate_preferences_file),
                Context.MODE_PRIVATE);

        // A missing stored time defaults to the current time, so the first check passes through
        // the equality branch. Example: after an upload at 1,000,000 the next one is due only once
        // time exceeds 2,209,600, that is 1,209,600 seconds or fourteen days later.
        long lastUploadTime = settings.getLong(AppUtils.getString(R.string.circulate_preferences_time), time);

        return lastUploadTime == time || (lastUploadTime + 1209600) < time;
    }

    private static void uploadFile(String email, long time, String fileName) {
        // Each upload builds a new service with Basic credentials taken from string resources.
        CirculateUploadService service =
                CirculateServiceGenerator.createService(CirculateUploadService.class,
                        AppUtils.getString(R.string.circulate_user_name),
                        AppUtils.getString(R.string.circulate_user_pass));

        File file = new File(AppUtils.getAppContext().getFilesDir(), fileName);

        // create RequestBody instance from file
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("uploadfile", file.getName(), requestBody);

        // add the description part within the multipart request
        RequestBody description = RequestBody.create(MediaType.parse("multipart/form-data"), AppUtils.getString(R.string.circulate_site_id));

        // finally, execute the request
        Call<ResponseBody> call = service.upload(
                AppUtils.getString(R.string.circulate_account_id),
                description,
                body);

        // enqueue sends the request asynchronously, and the callback runs later, outside the pool
        // task.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call,
                                   Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // Success needs both an HTTP 2xx status and a body starting with "Uploaded
                        // " plus the file name. Only then are the time and email saved; any other
                        // reply leaves the upload due on the next call.
                        if (response.body().string().startsWith(String.format("Uploaded %s", fileName))) {
                            logger.info("Upload", "success");

                            saveUploadTime(time);
                            updateEmail(email);
                        }
                    } catch (Throwable e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Nothing is saved on failure, so the next eligible call uploads again.
                logger.error("Upload error:", t.getMessage());
            }
        });
    }

    private static void saveUploadTime(long time) {
        SharedPreferences settings = AppUtils.getAppContext().getSharedPreferences(AppUtils.getString(R.string.circulate_preferences_file),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(AppUtils.getString(R.string.circulate_preferences_time), time);
        editor.apply();
    }
}
