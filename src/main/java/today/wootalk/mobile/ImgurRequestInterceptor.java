package today.wootalk.mobile;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Imgur's upload API takes anonymous uploads from a registered application, named by its client id
 * in the Authorization header.
 */
class ImgurRequestInterceptor implements Interceptor {
    static final String CLIENT_ID = "4f1c2e8a9b3d7e6";
    final ApiHelper helper;

    ImgurRequestInterceptor(ApiHelper helper) {
        this.helper = helper;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", "Client-ID " + CLIENT_ID).build());
    }
}
