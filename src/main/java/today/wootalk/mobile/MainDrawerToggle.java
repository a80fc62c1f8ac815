package today.wootalk.mobile;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import today.wootalk.common.Analytics;

/**
 * Toolbar drawer toggle that also records an analytics event when the drawer opens.
 */
class MainDrawerToggle extends android.support.v7.a.b_2 {

    final MainActivity activity;

    MainDrawerToggle(MainActivity in, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = in;
    }

    @Override
    public void a(View drawerView) {
        // The superclass handling runs first; the drawer open event is logged after it.
        super.a(drawerView);
        Analytics.trackEvent(WootalkApplication.getInstance(),
                "drawer", "open", null);
    }

    @Override
    public void b(View drawerView) {
        // Only delegates; nothing is logged here.
        super.b(drawerView);
    }

}
