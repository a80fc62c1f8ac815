/*
 * Plain holders with only public fields, one per kind of server or image-upload response.
 * RegisterResponse keeps its payload as a raw Gson JsonElement, so its shape is left to the
 * caller. ImgurUploadResponse carries its details in an ImgurData.
 */
package today.wootalk.models;

import com.google.gson.JsonElement;

public class ApiModels {

    public static class RegisterResponse {

        public boolean isSuccess;
        /**
         * Left untyped so the caller can read whatever structure the response carries.
         */
        public JsonElement data;
        public int errorCode;
        public String errorMessage;
    }

    public static class ReportResponse {

        public boolean isSuccess;
        public int errorCode;
        public String errorMessage;
    }

    public static class DiagnosisResponse {

        public String ciphertext;
        public String warning;
    }

    public static class AudioUploadResponse {

        public String url;
    }

    public static class ImgurUploadResponse {

        public boolean success;
        public int status;
        public ImgurData data;
    }

    /**
     * Declared as an inner, non-static class, so creating one with new needs an enclosing
     * ApiModels instance.
     */
    public class ImgurData {

        public String id;
        public String title;
        public String description;
        public long datetime;
        public String type;
        public boolean animated;
        public int width;
        public int height;
        public long size;
        public long views;
        public long bandwidth;
        public String vote;
        public boolean favorite;
        public boolean nsfw;
        public String section;
        public String account_url;
        public String account_id;
        public String comment_preview;
        public String deletehash;
        public String link;
    }
}
