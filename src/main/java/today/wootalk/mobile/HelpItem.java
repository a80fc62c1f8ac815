/*
 * Holds the title and the optional content of one help entry; HelpAdapter renders both as HTML and
 * hides empty content.
 */
package today.wootalk.mobile;

public class HelpItem {

    public String title;
    public String content;

    public HelpItem(String title, String content) {
        this.title = title;
        this.content = content;
    }

}
