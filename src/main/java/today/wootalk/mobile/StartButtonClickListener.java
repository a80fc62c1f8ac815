/*
 * Click listener for the help list's start button; it ends HelpActivity through its
 * finishWithResult().
 */
package today.wootalk.mobile;

import android.view.View;

class StartButtonClickListener implements View.OnClickListener {

    final HelpAdapter owner;

    StartButtonClickListener(HelpAdapter in) {
        owner = in;
    }

    @Override
    public void onClick(View v) {
        owner.activity.finishWithResult();
    }
}
