/*
 * Base activity that sets up the root layout, wires a SideMenu, NavigationBar and a fragment list
 * supplied by subclasses, and swaps fragments into one content container as menu items are chosen.
 * onCreate shows the first fragment from controllers(); showController with the menu open closes
 * it and switches fragments in the listener passed to toggleMenu. m_lastFragment tracks the
 * fragment on screen and drives the navigation bar title, the menu highlight and the appear call
 * after the menu closes. onStart handles location permission or updates, runs the update-if-needed
 * calls for offices, salaries, exchange rates and pages, and starts an analytics session that
 * onStop ends.
 */
package com.seltetia.rwsc.sidemenu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.CommonFragment;
import com.seltetia.rwsc.NavigationBar;
import com.seltetia.rwsc.Office.OfficesFactory;
import com.seltetia.rwsc.Office.ReadOfficesTask;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.cache.PageStore;
import com.seltetia.rwsc.currency.ExchangeRate;
import com.seltetia.rwsc.database.SalariesDB;
import com.seltetia.rwsc.geocoding.LocationUpdater;

/**
 * Activity base that hosts a side menu and one fragment area. Subclasses supply the menu view and
 * the fragments. The index in controllers() is the menu item index, except for the phone's
 * Compare (4), which has no row and highlights none (InnerMenu.setSelected).
 */
public abstract class SideMenuController extends FragmentActivity
        implements NavigationBar.NavigationBarSideMenuInterface,
                   FragmentManager.OnBackStackChangedListener,
                   SideMenu.SideMenuEventListener {

    private SideMenu m_sideMenu;
    private NavigationBar m_bar;

    // fragment mapping to menu items
    private InnerMenu m_innerMenu;
    /**
     * Fragment on screen; used to skip replacing a fragment with itself and to pick the
     * highlighted row.
     */
    private CommonFragment m_lastFragment;
    /**
     * Filled once from controllers() in onCreate; index 0 is the start screen.
     */
    private CommonFragment m_fragments[];

    /**
     * Static reference to the instance that most recently ran onCreate, onStart, onResume or
     * onResumeFragments; getAppContext returns it.
     */
    private static Context context;

    /**
     * Loaded from assets in each onCreate and shared statically; null before the first onCreate.
     */
    public static Typeface fontBold;
    public static Typeface fontRoman;

    /**
     * Static, so while one first-start read is running no other instance starts another; reset to
     * null on completion.
     */
    private static ReadOfficesTask m_readTask = null;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 345;


    public SideMenu sideMenu() {
        return m_sideMenu;
    }

    /**
     * On first start (flag absent or true) runs the read task once, then stores firstStart as
     * false and calls the office update; on later starts the update is called directly. On first
     * start with a task still running, nothing happens. Any exception is printed and dropped.
     */
    public void loadOffices(){
        try {
            final SharedPreferences preferences= getSharedPreferences("MyPreferences", MODE_PRIVATE);

                boolean firstStart= preferences.getBoolean("firstStart", true);

            if(firstStart && m_readTask == null){
                m_readTask = new ReadOfficesTask(this);
                m_readTask.handler = new ReadOfficesTask.ReadOfficesTaskHandler() {
                    @Override
                    public void readOfficesTaskComplete() {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("firstStart", false);
                        // commit writes synchronously, so the flag is stored before the office
                        // update runs.
                        editor.commit();

                        m_readTask = null;

                        OfficesFactory.updateOfficesIfNeeded();
                    }
                };
                m_readTask.execute();
            }else if (!firstStart){
                OfficesFactory.updateOfficesIfNeeded();
            }

        }catch (Exception ex) {ex.printStackTrace();}
    }

    // --- constructor/setup -----------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first because every findViewById below looks into root_layout.
        this.setContentView(R.layout.root_layout);

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        context = this;
        fontBold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd_bd.otf");
        fontRoman = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd_roman.otf");

        // Runtime permission applies from API 23; on older versions or when already granted,
        // updates start here, otherwise they start in onRequestPermissionsResult after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST);
        } else {
            LocationUpdater.updateLocationIfNeeded();
        }

        // Subclass hooks are called only after the layout exists, so setMenuView can move the
        // returned menu into the side menu.
        m_innerMenu = innerMenu();

        m_sideMenu = (SideMenu)findViewById(R.id.sidemenu);
        // This is the view the side menu shifts right while open.
        m_sideMenu.setContent(findViewById(R.id.content));
        m_sideMenu.setMenuView(m_innerMenu);
        m_sideMenu.eventListener = this;

        m_bar = (NavigationBar)findViewById(R.id.navigationbar);
        m_bar.callback = this;


        m_fragments = controllers();


        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);

        if (m_fragments.length > 0) {
            CommonFragment firstCF = m_fragments[0];
            // commitNow replaces synchronously, so m_lastFragment matches the container before
            // onStart reloads the title.
            fm.beginTransaction().replace(R.id.content_fragment, firstCF).commitNow();
            m_lastFragment = firstCF;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
            {
                // Only a grant starts updates; a refusal leaves location idle until the next
                // onStart asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationUpdater.updateLocationIfNeeded();
                }
            }
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An open menu is closed on any configuration change; the next open measures the menu
        // width again.
        if (m_sideMenu.isShown())
            m_sideMenu.toggleMenu(null);
    }



    protected abstract InnerMenu innerMenu();

    /**
     * Called once in onCreate; array order fixes the index that showController and the menu
     * highlight use.
     */
    protected abstract CommonFragment[] controllers();

    protected CommonFragment getLastFragment() {
        return m_lastFragment;
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        context = this;
    }

    @Override
    protected void onStart() {
        super.onStart();

        context = this;

        // Checked on every start, so a permission granted while the activity was stopped takes
        // effect without recreating it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST);
        } else {
            LocationUpdater.updateLocationIfNeeded();
        }
        loadOffices();
        SalariesDB.updateDatabaseIfNeeded();
        ExchangeRate.updateExchangeRateIfNeeded();

        // PageStore gets this activity as context before updateIfNeeded runs.
        PageStore.context = this;
        PageStore.updateIfNeeded();

        // Flurry
        FlurryAgent.onStartSession(this);

        // Also logs the home-screen event when the first fragment is current.
        reloadNavigationBarTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationUpdater.stopUpdating();

        FlurryAgent.onEndSession(this);
    }

    // --- data members/methods --------------------------------------------------------------------------------
    public void setNavigationBarVisible(boolean visible) {
        m_bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Prefers the fragment actually in the container and falls back to m_lastFragment, then stores
     * the result. A nonzero navigationViewId has that layout inflated into the bar's support area
     * in place of title and logo; otherwise the text from navigationTitle is shown.
     */
    private void reloadNavigationBarTitle() {
        CommonFragment cf = (CommonFragment)getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        if (cf == null)
            cf = m_lastFragment;

        if (cf != null) {
            m_lastFragment = cf;

            // Flurry Home Screen
            if(m_lastFragment == m_fragments[0]) {
                FlurryAgent.logEvent("SALARY_CHECKER_SCREEN");
            }

            TextView text = (TextView)m_bar.findViewById(R.id.navigation_bar_title);
            ImageView logo = (ImageView)m_bar.findViewById(R.id.nav_right_logo);
            int id = cf.navigationViewId();
            RelativeLayout rl = (RelativeLayout)m_bar.findViewById(R.id.navigationSupportView);
            // Cleared first so views from earlier fragments don't stack up in the support area.
            rl.removeAllViews();
            if (id != 0) {
                logo.setVisibility(View.INVISIBLE);
                text.setVisibility(View.INVISIBLE);
                View v = getLayoutInflater().inflate(id, rl, true);
                cf.navigationViewAdded(v);
            } else {
                logo.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                text.setText(cf.navigationTitle());
            }
        }
    }

    /**
     * With the menu open, the row is highlighted at once and the switch runs when the closing
     * content slide ends; index 5 instead opens a web page in another app and leaves the menu
     * open. With the menu closed, the switch is immediate.
     */
    public void showController(final int controllerIndex) {
        if (m_sideMenu.isShown()) {
            highlightMenuItem(controllerIndex);
            if (controllerIndex == 5) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.linkedin.com/company/example-company"));
                startActivity(intent);
            } else {

                m_sideMenu.toggleMenu(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        internalShowController(controllerIndex);
                    }
                });
            }
        } else {
            highlightMenuItem(controllerIndex);
            internalShowController(controllerIndex);
        }
    }

    /**
     * Indexes outside m_fragments highlight nothing.
     */
    private void highlightMenuItem(int controllerIndex) {
        if (controllerIndex < m_fragments.length && controllerIndex >= 0) {
            m_innerMenu.setSelected(controllerIndex);
        }
    }

    private void internalShowController(int controllerIndex) {
        // switch the fragment
        FragmentManager fm = getSupportFragmentManager();

        if (controllerIndex < m_fragments.length && controllerIndex >= 0) {
            CommonFragment cf = m_fragments[controllerIndex];

            // Null entries and the fragment already shown are skipped, so reselecting the current
            // row neither replaces it nor reloads the title.
            if (cf != null && m_lastFragment != cf) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_fragment, cf);
                ft.commitNow();
                m_lastFragment = cf;
                reloadNavigationBarTitle();
            }

        }

    }

    /**
     * Any back stack change closes an open menu, refreshes the title and highlights the row of the
     * now-current fragment; if no entry matches, the highlight stays as it was.
     */
    @Override
    public void onBackStackChanged() {

        if (m_sideMenu.isShown())
            m_sideMenu.toggleMenu(null);

        reloadNavigationBarTitle();

        for (int i = 0; i < m_fragments.length; ++i) {
            if (m_fragments[i] == m_lastFragment) {
                m_innerMenu.setSelected(i);
                break;
            }
        }
    }

    @Override
    public void onSideMenuClicked() {
        // The navigation bar's menu button opens or closes the side menu.
        m_sideMenu.toggleMenu(null);
    }

    // --- SideMenuEventListener
    @Override
    public void sideMenuWillAppear() {

    }

    @Override
    public void sideMenuDidAppear() {

    }

    @Override
    public void sideMenuWillDisappear() {

    }

    /**
     * When the closing menu slide ends, the current fragment's appear is called.
     */
    @Override
    public void sideMenuDidDisappear() {
        if (m_lastFragment != null)
            m_lastFragment.appear();
    }
}
