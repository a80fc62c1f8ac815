/*
 * Adds the saved session cookie, as "_wootalk_session=<value>", to each request that passes
 * through this OkHttp interceptor.
 */
package today.wootalk.mobile;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class CookieInterceptor implements Interceptor {
    final ApiHelper helper;

    CookieInterceptor(ApiHelper helper) {
        this.helper = helper;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        // Read on every request, so a cookie saved or removed in preferences applies from the next
        // call. With none stored, the request goes out without a Cookie header.
        String cookie = PreferenceHelper.getDefaultPreferences().getString("server_cookie_session_key", null);

        if (cookie != null) {
            builder.addHeader("Cookie", "_wootalk_session=" + cookie);
        }

        Request newRequest = builder.build();
        return chain.proceed(newRequest);
    }
}
