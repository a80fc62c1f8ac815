/*
 * Gson type token for List<String>, used to turn a JSON array into a typed list of strings; the
 * service reference is only stored.
 */
package today.wootalk.mobile;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class StringListTypeToken extends TypeToken<List<String>> {
    final MyGcmListenerService service;

    StringListTypeToken(MyGcmListenerService in) {
        super();
        service = in;
    }
}
