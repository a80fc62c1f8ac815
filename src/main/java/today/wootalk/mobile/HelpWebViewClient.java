/*
 * Decides which links tapped in the help web view leave it. One fixed page URL opens in its own
 * app when one resolves, and otherwise in a browser. Other http or https links outside
 * activity.baseUrl open in an external viewer, and mailto links become a send intent with the
 * recipient filled in. Returning true marks a link as handled; false lets the web view load it,
 * which is what happens to links under baseUrl.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebViewClient extends WebViewClient {
    final HelpWebviewActivity activity;

    HelpWebViewClient(HelpWebviewActivity in) {
        activity = in;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        if (url != null && url.equals("https://www.facebook.com/example.page")) {
            Uri uri = Uri.parse("fb://facewebmodal/f?href="
                    + "https://www.facebook.com/example.page");
            Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager packageManager = activity.getPackageManager();
            if (appIntent.resolveActivity(packageManager) != null) {
                activity.startActivity(appIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/example.page"));
                activity.startActivity(intent);
            }
            // Returning true stops the web view from also loading this page itself.
            result = true;
        } else if (url != null && !url.startsWith(activity.baseUrl)
                && (url.startsWith("http://") || url.startsWith("https://"))) {
            // links to other sites open outside the web view
            view.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            result = true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            MailTo mailTo = MailTo.parse(url);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{mailTo.getTo()});
            // Only mail to the one fixed support address gets the feedback subject prefilled;
            // other addresses get just the recipient.
            if (mailTo.getTo().equals("service@company.example")) {
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.feedback_email_subject));
            }
            activity.startActivity(intent);
            result = true;
        }
        return result;
    }
}
