/*
 * Subclasses Gson's TypeToken so the ArrayList<MessageModel> type argument is kept at runtime, for
 * reading a JSON array into a message list.
 */
package today.wootalk.mobile;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import today.wootalk.models.MessageModel;

class MessageListTypeToken extends TypeToken<ArrayList<MessageModel>> {
    final WooWsService service;

    MessageListTypeToken(WooWsService service) {
        super();
        this.service = service;
    }
}
