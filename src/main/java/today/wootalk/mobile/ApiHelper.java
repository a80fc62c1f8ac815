/*
 * Builds and caches the Retrofit clients the app uses to reach its own server, Imgur and an audio
 * upload service, all behind one lazily created singleton. Each static getter calls getInstance
 * first. The Wootalk service is built in the constructor, while the Imgur and sound services are
 * built on their first request. Each base URL is read from default preferences once, when its
 * service is built, so a later preference change only affects services not yet built. The shared
 * Gson instance is also handed out to code that serializes its own data.
 */
package today.wootalk.mobile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

import today.wootalk.models.ApiModels;
import today.wootalk.models.ReportParams;

class ApiHelper {
    /**
     * Created on the first getInstance call and never reset, so the Wootalk base URL read in the
     * constructor stays fixed for the rest of the process.
     */
    private static ApiHelper instance;
    private WootalkService wootalkService;
    /**
     * The Retrofit converters do not use this instance, since GsonConverterFactory.create() makes
     * its own Gson; it serves only callers of getGson.
     */
    private Gson gson = new GsonBuilder().create();

    private ImgurService imgurService;
    private SoundApiService soundApiService;

    static Gson getGson() {
        return getInstance().gson;
    }

    public static ApiHelper getInstance() {
        if (instance == null) {
            instance = new ApiHelper();
        }
        return instance;
    }

    private ApiHelper() {
        String baseUrl = PreferenceHelper.getDefaultPreferences().
                getString("wootalk_domain", WootalkApplication.baseUrl);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // OkHttp runs application interceptors in the order they are added, so the cookie
        // interceptor sees each request before the auth one. The logging interceptor, added last,
        // logs the request as both have left it. Both interceptors receive this instance while it
        // is still being constructed.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new CookieInterceptor(this))
                .addInterceptor(new AuthRequestInterceptor(this));

        if (WootalkApplication.debuggable) {
            builder.addInterceptor(interceptor);
        }

        OkHttpClient wootalkClient = builder.build();
        wootalkService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(wootalkClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WootalkService.class);
    }

    private WootalkService getWootalkService() {
        return wootalkService;
    }

    static WootalkService getWootalkApi() {
        return getInstance().getWootalkService();
    }

    private ImgurService getImgurService() {
        // Built once with its own OkHttp client carrying only the Imgur interceptor, so the cookie
        // and auth interceptors of the Wootalk client do not run on Imgur requests.
        if (imgurService == null) {
            OkHttpClient imgurClient = new OkHttpClient.Builder()
                    .addInterceptor(new ImgurRequestInterceptor(this))
                    .build();
            imgurService = new Retrofit.Builder()
                    .baseUrl(PreferenceHelper.getDefaultPreferences().getString("imgur_domain", "https://api.imgur.com"))
                    .client(imgurClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ImgurService.class);
        }
        return imgurService;
    }

    static ImgurService getImgurApi() {
        return getInstance().getImgurService();
    }

    private SoundApiService getSoundApiService() {
        // Unlike the other two services, this one uses Retrofit's default client, with no
        // interceptors and no body logging.
        if (soundApiService == null) {
            soundApiService = new Retrofit.Builder()
                    .baseUrl(PreferenceHelper.getDefaultPreferences().getString("audio_store_domain", "https://audio-store.example"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SoundApiService.class);
        }
        return soundApiService;
    }

    static SoundApiService getSoundApi() {
        return getInstance().getSoundApiService();
    }

    interface ImgurService {
        @Multipart
        @POST("/3/image.json")
        Call<ApiModels.ImgurUploadResponse> uploadImage(@Part("image") RequestBody imageData);
    }

    interface SoundApiService {
        @Multipart
        @POST("/sound")
        Call<ApiModels.AudioUploadResponse> uploadAudio(@Part("token") RequestBody token,
                                                        @Part("audio") RequestBody audioData);

    }

    interface WootalkService {
        /**
         * Query map entries become URL query parameters, while register and report send their
         * argument as a JSON body through the Gson converter.
         */
        @GET("/api/diagnosis")
        Call<ApiModels.DiagnosisResponse> diagnosis(@QueryMap Map<String, String> queryMap);

        @POST("/api/register")
        Call<ApiModels.RegisterResponse> register(@Body Map<String, String> queryMap);

        @POST("/api/report")
        Call<ApiModels.ReportResponse> report(@Body ReportParams reportParams);
    }

}
