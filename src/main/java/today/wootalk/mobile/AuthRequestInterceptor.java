package today.wootalk.mobile;

import java.io.IOException;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stores the session that the server sets in its _wootalk_session cookie, so CookieInterceptor and
 * WooWsService can send it back.
 */
class AuthRequestInterceptor implements Interceptor {
    final ApiHelper helper;

    AuthRequestInterceptor(ApiHelper helper) {
        this.helper = helper;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        for (Cookie cookie : Cookie.parseAll(response.request().url(), response.headers())) {
            if (cookie.name().equals("_wootalk_session")) {
                PreferenceHelper.getDefaultPreferences().edit()
                        .putString("server_cookie_session_key", cookie.value()).apply();
            }
        }
        return response;
    }
}
