/*
 * Ties the main drawer to the toolbar's toggle and sends an analytics event each time the drawer
 * opens. It keeps a MainActivity reference separate from the Activity handed to the parent
 * constructor.
 */
package today.wootalk.mobile;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import today.wootalk.common.Analytics;

class MainDrawerToggle extends ActionBarDrawerToggle {

    final MainActivity activity;

    /**
     * Only mainActivity is kept; the other arguments go to ActionBarDrawerToggle, which uses the
     * two resource ids as accessibility descriptions.
     */
    MainDrawerToggle(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = mainActivity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // super runs first, so the toggle's own open handling happens before the event is sent.
        super.onDrawerOpened(drawerView);
        Analytics.sendEvent(WootalkApplication.getInstance(),
                "drawer", "open", null);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
    }

}
