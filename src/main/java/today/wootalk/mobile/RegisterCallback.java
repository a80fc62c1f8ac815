/*
 * Handles the server's reply to push-token registration for RegistrationIntentService. A
 * successful HTTP reply stores the keyword hint list and the upload token when the body reports
 * success and carries them, and then sets the "GCMsentTokenToServer" flag. Every outcome ends with
 * a local "GCMregistrationComplete" broadcast, so listeners are woken whether or not registration
 * worked. GcmTokenReceiver reads the flag to tell the cases apart.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import today.wootalk.common.Logger;
import today.wootalk.models.ApiModels;

class RegisterCallback implements Callback<ApiModels.RegisterResponse> {

    final RegistrationIntentService service;

    RegisterCallback(RegistrationIntentService in) {
        service = in;
    }

    @Override
    public void onResponse(Call<ApiModels.RegisterResponse> call,
                           Response<ApiModels.RegisterResponse> response) {
        // An HTTP error status is handled as a failure.
        if (response.isSuccessful()) {
            Logger.log("RegestrationIntentService",
                    "register with server success");
            SharedPreferences sharedPreferences =
                    PreferenceHelper.getDefaultPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            ApiModels.RegisterResponse body = response.body();
            // Keywords and token are read only when isSuccess is true and data is a JSON object;
            // otherwise neither is written, but the flag below is still set.
            if (body.isSuccess && body.data != null
                    && body.data.isJsonObject()) {
                JsonObject data = body.data.getAsJsonObject();
                if (data.has("keywords")) {
                    JsonArray keywordArray = data
                            .get("keywords").getAsJsonArray();
                    List<String> keywordList = new ArrayList<>();
                    // Each element is read as a string, and the list is stored as one JSON array
                    // string, for example ["a","b"].
                    for (JsonElement item : keywordArray) {
                        keywordList.add(item.getAsString());
                    }
                    editor.putString("keyword_hint_list_key", ApiHelper
                            .getGson().toJson(keywordList));
                }
                if (data.has("uploadToken")) {
                    editor.putString("upload_token_key",
                            data.get("uploadToken").getAsString());
                }
            }
            // The flag is set for any successful HTTP reply, even when body.isSuccess is false.
            editor.putBoolean("GCMsentTokenToServer", true);
            // apply() updates the in-memory preferences at once, so a receiver that reads the flag
            // when the broadcast below arrives sees true.
            editor.apply();
            Intent registrationComplete = new Intent("GCMregistrationComplete");
            LocalBroadcastManager.getInstance(service)
                    .sendBroadcast(registrationComplete);
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<ApiModels.RegisterResponse> call, Throwable t) {

        // A failure sends the same completion action but leaves the flag untouched.
        Intent registrationComplete = new Intent("GCMregistrationComplete");
        LocalBroadcastManager.getInstance(service).sendBroadcast(registrationComplete);
    }
}
