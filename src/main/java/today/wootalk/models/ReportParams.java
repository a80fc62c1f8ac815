/*
 * Carries a report's selected reasons and the chat text, stored as the constructor receives them.
 */
package today.wootalk.models;

import java.util.List;

public class ReportParams {

    public List<String> reason;
    public String chatContent;

    public ReportParams(List<String> reason, String chatContent) {
        this.reason = reason;
        this.chatContent = chatContent;
    }
 }
