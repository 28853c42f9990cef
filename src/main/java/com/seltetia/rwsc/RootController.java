/*
 * Main activity built on SideMenuController: it supplies the phone inner menu and the fragment
 * array that the side menu shows. Menu item ids are mapped to array indexes in
 * innerMenuItemClicked. Broadcast receivers for favourite changes and for returning to the main
 * screen are registered on the application context in onResume and removed in onPause. Back
 * presses go first to FindUs when it is on top, activity results and sharing go to ShareFactory,
 * and the screen is held in portrait except on Compare.
 */
package com.seltetia.rwsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.seltetia.rwsc.database.SupportDB;
import com.seltetia.rwsc.findus.FindUs;
import com.seltetia.rwsc.share.ShareFactory;
import com.seltetia.rwsc.share.ShareItem;
import com.seltetia.rwsc.sidemenu.InnerMenu;
import com.seltetia.rwsc.sidemenu.InnerMenuPhone;
import com.seltetia.rwsc.sidemenu.SideMenuController;

public class RootController extends SideMenuController implements InnerMenu.InnerMenuDelegate {

    public static final String BROADCAST_ACTION_GO_TO_MAIN_SCREEN = "com.seltetia.rwsc.main";

    private final CommonFragment m_selectionList = new SelectionList();

    /**
     * Static, so once built the same fragment array is kept across later instances of this
     * activity.
     */
    private static CommonFragment m_fragmentsCache[] = null;

    private InnerMenuPhone m_innerMenu;

    /**
     * Must match the position of FindUs in the array built in controllers().
     */
    private int FindUsIndex = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareFactory.setRootActivity(this);
        FindUs.initMap(this, savedInstanceState);
    }

    /**
     * Receivers are registered on the application context here and removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // favouritesBR is registered twice with different actions, so additions and removals both
        // reach it.
        this.getAppContext().registerReceiver(favouritesBR, new IntentFilter(SupportDB.BROADCAST_ACTION_FAVOURITE_ADDED));
        this.getAppContext().registerReceiver(favouritesBR, new IntentFilter(SupportDB.BROADCAST_ACTION_FAVOURITE_REMOVED));
        this.getAppContext().registerReceiver(goToMainStreenBR, new IntentFilter(BROADCAST_ACTION_GO_TO_MAIN_SCREEN));
    }

    @Override
    public void onBackPressed() {
        boolean finished = false;
        // on the find us screen the map gets the chance to handle back first
        if (getLastFragment() == m_fragmentsCache[FindUsIndex])
            finished = ((FindUs)(m_fragmentsCache[FindUsIndex])).onBackPressed();

        // The activity's own back handling runs only when FindUs did not consume the press.
        if (!finished)
            super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // One unregister call removes a receiver for all of its filters; an exception, such as
            // for a receiver not registered, is only printed.
            this.getAppContext().unregisterReceiver(favouritesBR);
            this.getAppContext().unregisterReceiver(goToMainStreenBR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only Compare follows the device orientation; every other screen is forced back to
        // portrait.
        if (getLastFragment() instanceof Compare) {
            ((Compare)getLastFragment()).updateLayout(newConfig.orientation);
        } else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            setRequestedOrientation(newConfig.orientation);
        }
        // The navigation bar is shown in portrait and hidden in landscape.
        setNavigationBarVisible(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    //------------------------------------------------------------------------------------
    // InnerMenu.InnerMenuDelegate impl
    @Override
    public void innerMenuItemClicked(InnerMenu innerMenu, View itemView, int id) {
        // Maps item ids to indexes: 1 to 4 give 0 to 3, 5 gives 5 and 6 gives 4, while any other
        // id leaves -1.
        int region = -1;
        switch (id) {
            case 1:
                region = 0;
            break;
            case 2:
                region = 1;
            break;
            case 3:
                region = 2;
            break;
            case 4:
                region = 3;
            break;
            case 5:
                region = 5;
            break;
            case 6:
                region = 4;
            break;
        }
        showController(region);
    }

    // Protected implementation -----------------------------------------------------------

    @Override
    protected InnerMenu innerMenu() {
        // Builds a fresh menu on each call and keeps it in m_innerMenu, which favouritesBR later
        // reloads.
        m_innerMenu = (InnerMenuPhone)(getLayoutInflater().inflate(R.layout.menu_phone, null));
        m_innerMenu.init(this);
        m_innerMenu.setSelected(0);
        m_innerMenu.reloadFavourites();
        return m_innerMenu;
    }

    @Override
    protected CommonFragment[] controllers() {
        if (m_fragmentsCache == null )
        {
            FindUsIndex = 3; // position of FindUs in the array below
            // This order defines the indexes used by innerMenuItemClicked, FindUsIndex and
            // showController(0).
            m_fragmentsCache = new CommonFragment[]{m_selectionList, new RequestFreeBook(), new AboutUs(), new FindUs(), new Compare()};
        }
        return m_fragmentsCache;
    }

    public void share(ShareItem item){
        ShareFactory.share(item);
    }

    // reloads the favourites in the menu when one is added or removed
    private BroadcastReceiver favouritesBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Depends on innerMenu() having already set m_innerMenu.
            m_innerMenu.reloadFavourites();
        }
    };

    private BroadcastReceiver goToMainStreenBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Index 0 is the selection list in the controllers() array.
            showController(0);
        }
    };

    /* passes activity results on to the share handlers */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The super call runs first, and ShareFactory then gets the same request code, result and
        // data.
        ShareFactory.onActivityResult(requestCode, resultCode, data);
    }
}
