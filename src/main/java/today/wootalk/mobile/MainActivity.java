/*
 * Hosts the chat screen. It sets up the toolbar and navigation drawer, binds to WooWsService, and
 * adds a ChatFragment once a service connection delivers the bound service. The fragment drives
 * the chat through the OnChatFragmentInteractionListener methods here, which forward to the bound
 * WooWsService. The static isForeground flag is true between onResume and onPause, which lets the
 * push message service skip notifications while this screen is visible. onResume also clears the
 * notification count and history that service keeps. Results from the help screen and from the
 * Play Services dialog arrive in onActivityResult.
 */
package today.wootalk.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

import today.wootalk.common.AppHelper;
import today.wootalk.models.MessageModel;

public class MainActivity extends AppCompatActivity
    implements ChatFragment.OnChatFragmentInteractionListener {
    private Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;

    /**
     * Null until a service connection delivers the service; before that, the forwarders that check
     * it do nothing or return false.
     */
    WooWsService wsService;
    boolean isBound = false;
    boolean wsPending = false;
    /**
     * Static so that MyGcmListenerService can read it without holding a reference to this
     * activity.
     */
    public static boolean isForeground = false;
    private LinearLayoutManager layoutManager;
    private RecyclerView drawerList;
    private DrawerAdapter drawerAdapter;
    /**
     * Registered for the "GCMregistrationComplete" local broadcast in onCreate and unregistered in
     * onDestroy.
     */
    BroadcastReceiver gcmReceiver = new GcmTokenReceiver(this);

    private ServiceConnection wsConnection = new MainServiceConnection(this);
    /**
     * Stores the service taken from the binder and marks the activity bound before adding the chat
     * fragment, so the fragment is only created once wsService is set.
     */
    private ServiceConnection bindOnlyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to WooWsService; keep a reference to the service instance
            WooWsService.LocalBinder binder = (WooWsService.LocalBinder) service;
            WooWsService wsService = binder.getService();
            MainActivity.this.wsService = wsService;
            isBound = true;
            addChatFragment();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isDestroyed = false;
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        layoutManager = new ScrollingLinearLayoutManager(this);
        drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        if (Build.VERSION.SDK_INT < 19) {
            drawerList.setPadding(0,0,0,0);
        }
        drawerList.setLayoutManager(layoutManager);
        drawerAdapter = new DrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawerFrame = (LinearLayout) findViewById(R.id.drawer_frame);

        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        drawerToggle = new MainDrawerToggle(this,
                this,                       /* host Activity */
                drawerLayout,               /* DrawerLayout object */
                toolbar,
                R.string.open_drawer,       /* "open drawer" description for accessibility */
                R.string.close_drawer       /* "close drawer" description for accessibility */
        );

        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        LocalBroadcastManager.getInstance(this).registerReceiver(gcmReceiver,
                new IntentFilter("GCMregistrationComplete"));
        Intent intent = new Intent(this, WooWsService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later on the main thread, so wsService is still null when onCreate returns.
        bindService(intent, wsConnection, Context.BIND_AUTO_CREATE);

        int i = 0;

        // Center the toolbar's image buttons vertically
        while ((i < toolbar.getChildCount()))
        {
            // Only ImageButton children are changed, and their existing layout params are edited
            // in place.
            if (toolbar.getChildAt(i) instanceof ImageButton)
            {
                ImageButton b = (ImageButton) toolbar.getChildAt(i);
                Toolbar.LayoutParams lp = (Toolbar.LayoutParams) b.getLayoutParams();
                lp.gravity = Gravity.CENTER;
            }

            i++;
        }
    }

    LinearLayout drawerFrame;
    final void addChatFragment() {
        FragmentManager mgr = getSupportFragmentManager();
        // The frame check prevents a second ChatFragment when the service connects again. The
        // isDestroyed check prevents a transaction after onDestroy, since a service callback can
        // still arrive then. commitAllowingStateLoss lets the commit go through even after the
        // instance state has been saved.
        if (mgr.findFragmentById(R.id.fragment_frame) == null && !isDestroyed) {
            ChatFragment fragment = new ChatFragment();
            mgr.beginTransaction().add(R.id.fragment_frame, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Set to false in onCreate and to true in onDestroy, and read only by addChatFragment.
     */
    private boolean isDestroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmReceiver);
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // call is guarded by isBound.
        if (isBound) {
            unbindService(wsConnection);
            isBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // Because clearing happens on every resume, the count and history kept by
        // MyGcmListenerService start over each time the user returns to this screen.
        clearNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    /**
     * Returns true only when Play Services is available. A recoverable problem shows the Play
     * Services error dialog with request code 9000, and an OK result for that code starts
     * RegistrationIntentService in onActivityResult. An unrecoverable problem shows a toast and
     * finishes the activity.
     */
    final boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                AppHelper.showToast(this, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void clearNotifications() {
        SharedPreferences sp = PreferenceHelper.getDefaultPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("notification_history_list");
        editor.remove("notification_count");
        editor.apply();
        try {
            // Any exception from resetting the launcher badge is ignored, so clearing the stored
            // values and the notification still completes.
            ShortcutBadger.applyCount(getApplicationContext(), 0);
        } catch (Exception e) {

        }
        NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the one notification id MyGcmListenerService posts under, so this removes its
        // notification.
        nMgr.cancel(0);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes the drawer.
        if (this.drawerLayout.isDrawerOpen(drawerFrame)) {
            this.drawerLayout.closeDrawer(drawerFrame);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void connect() {
        // These forwarders assume a connected service: loadMoreMessages, changePerson, sendMessage
        // and disconnect use wsService with no null check.
        if (wsService != null) {
            wsService.reconnectIfNeeded();
        }
    }

    @Override
    public void reconnect() {
        if (wsService != null) {
            wsService.tryReconnect();
        }
    }

    @Override
    public boolean isReconnecting() {
        // Reports false until the service is bound.
        return wsService != null ? wsService.isReconnecting() : false;
    }

    @Override
    public boolean loadMoreMessages(int end) {
        return wsService.requestMessages(end);
    }

    @Override
    public boolean setTyping(boolean isTyping) {
        return wsService != null ? wsService.sendTyping(isTyping) : false;
    }

    @Override
    public boolean changePerson() {
        return wsService.sendChangePerson();
    }

    @Override
    public boolean sendMessage(MessageModel model) {
        return wsService.sendMessage(model);
    }

    @Override
    public void disconnect() {
        wsService.disconnect();
    }

    @Override
    public void clearRetries() {
        if (wsService != null) {
            wsService.clearRetries();
        }
    }

    @Override
    public void stopReconnecting() {
        if (wsService != null) {
            wsService.stopReconnecting();
        }
    }

    @Override
    public boolean isBound() {
        return this.isBound;
    }

    @Override
    public void closeDrawer() {
        if (this.drawerLayout.isDrawerOpen(drawerFrame)) {
            this.drawerLayout.closeDrawer(drawerFrame);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 1200 is passed on as the local broadcast
        // intent_request_start_chat rather than handled here.
        if (requestCode == 1200 && resultCode == Activity.RESULT_OK) {
            Intent i = new Intent("intent_request_start_chat");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            // Checking for the user input in the google play services dialog
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }
}
