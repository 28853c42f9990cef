/*
 * Slides a menu panel in from the left over a dimmed overlay while shifting the host's content
 * view right by the menu's width, and slides both back on the next call. toggleMenu flips
 * m_isShown at the start of each call, so the branch taken depends only on how often it has been
 * called, not on whether earlier animations finished. The content view and the menu view come from
 * outside through setContent and setMenuView, while the overlay, sideMenu container and
 * innerContent panel come from the inflated side_menu layout. eventListener hears will/did appear
 * and disappear events from the menu's slide animation.
 */
package com.seltetia.rwsc.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.seltetia.rwsc.Application;
import com.seltetia.rwsc.R;

/**
 * Helper class the encapsulates the presenting/hiding of the side menu
 */
public class SideMenu extends RelativeLayout {
    private Context m_context;
    /**
     * Host view shifted alongside the menu; while null, toggleMenu animates only the overlay and
     * the menu.
     */
    private View m_content;
    /**
     * Last view passed to setMenuView, which reparents it into innerContent.
     */
    private View m_menuView;
    /**
     * Set true when an open starts and false when a close starts; isShown returns this.
     */
    private boolean m_isShown;

    /**
     * Driven by the menu's slide animation, not the content's: its start gives the will call and
     * its end gives the did call.
     */
    public interface SideMenuEventListener {
        void sideMenuWillAppear();

        void sideMenuDidAppear();

        void sideMenuWillDisappear();

        void sideMenuDidDisappear();
    }

    // --- constructor/setup -----------------------------------------------------------------------------------
    public SideMenu(Context context) {
        super(context);
        init();
    }

    public SideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideMenu(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors; inflating with this as root attaches side_menu's children
     * directly to this layout, so the findViewById lookups here and in toggleMenu resolve against
     * them.
     */
    private void init() {
        // save the context
        m_context = this.getContext();

        m_isShown = false;

        LayoutInflater.from(m_context).inflate(R.layout.side_menu, this);


        // setup the sidemenu
        View overlay = findViewById(R.id.black_overlay);
        // A tap on the overlay toggles the menu with no listener, so nothing runs after the
        // content slide.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu(null);
            }
        });
    }

    // --- data members/methods --------------------------------------------------------------------------------
    public SideMenuEventListener eventListener = null;
    /**
     * Both branches run three 300 ms animations. The listener given goes only to the content
     * animation, so it is called only when a content view is set.
     */
    public void toggleMenu(final Animation.AnimationListener animationListener) {
        // hide keyboard
        Application.hideKeyboard(this);


        final View outerMenu = findViewById(R.id.innerContent);
        // Measured width is zero before the first layout pass; then the slides move nothing and
        // only the overlay fades.
        int menuWidth = outerMenu.getMeasuredWidth();

        Animation.AnimationListener realAnimationListener = animationListener;

        if (!m_isShown)
        {
            // The flag flips before any animation starts, so a second call during an opening slide
            // takes the close branch at once.
            m_isShown = true;

            AlphaAnimation blackAnimation = new AlphaAnimation(0.0f, 0.5f);
            // Fill-after keeps the overlay drawn at half opacity after the fade ends; the close
            // path clears this once the menu is gone.
            blackAnimation.setFillAfter(true);
            blackAnimation.setDuration(300);

            final View overlay = findViewById(R.id.black_overlay);
            overlay.setVisibility(VISIBLE);
            overlay.startAnimation(blackAnimation);

            // Starts one menu width off to the left and ends at its laid-out position, so no
            // fill-after is needed.
            TranslateAnimation outerAnimation = new TranslateAnimation(-menuWidth, 0.0f, 0.0f, 0.0f);
            outerAnimation.setDuration(300);
            outerAnimation.setFillAfter(false);
            outerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (eventListener != null)
                        eventListener.sideMenuWillAppear();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (eventListener != null)
                        eventListener.sideMenuDidAppear();
                }
            });

            // Content ends drawn menuWidth to the right, for example 280 px, and fill-after holds
            // it there although its layout position never changes.
            TranslateAnimation contentAnimation = new TranslateAnimation(0.0f, menuWidth, 0.0f, 0.0f);
            contentAnimation.setDuration(300);
            contentAnimation.setAnimationListener(realAnimationListener);
            contentAnimation.setFillAfter(true);

            ViewGroup menu = (ViewGroup) this.findViewById(R.id.sideMenu);
            menu.setVisibility(VISIBLE);
            menu.startAnimation(outerAnimation);
            if (m_content != null)
                m_content.startAnimation(contentAnimation);
        } else {
            m_isShown = false;

            AlphaAnimation blackAnimation = new AlphaAnimation(0.5f, 0.0f);
            blackAnimation.setFillAfter(true);
            blackAnimation.setDuration(300);
            final View overlay = findViewById(R.id.black_overlay);
            // Made visible again so the fade-out is drawn even if the overlay was hidden.
            overlay.setVisibility(VISIBLE);
            overlay.startAnimation(blackAnimation);

            final ViewGroup menu = (ViewGroup)this.findViewById(R.id.sideMenu);
            TranslateAnimation outerAnimation = new TranslateAnimation(0.0f, -menuWidth, 0.0f, 0.0f);
            outerAnimation.setDuration(300);
            outerAnimation.setFillAfter(false);
            outerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (eventListener != null)
                        eventListener.sideMenuWillDisappear();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (eventListener != null)
                        eventListener.sideMenuDidDisappear();
                    // The filled overlay animation is dropped and overlay and menu are hidden only
                    // once the menu is off screen.
                    overlay.clearAnimation();
                    overlay.setVisibility(GONE);
                    menu.setVisibility(GONE);
                }
            });

            // Slides from menuWidth back to 0, its own layout position.
            TranslateAnimation contentAnimation = new TranslateAnimation(menuWidth, 0.0f, 0.0f, 0.0f);
            contentAnimation.setDuration(300);
            contentAnimation.setFillAfter(true);
            contentAnimation.setAnimationListener(realAnimationListener);

            menu.startAnimation(outerAnimation);
            if (m_content != null)
                m_content.startAnimation(contentAnimation);
        }
    }



    /**
     * Reports the toggle flag, not whether the view is on screen.
     */
    @Override
    public boolean isShown() {
        return m_isShown;
    }

    public void setContent(View view) {
        m_content = view;
    }

    public View getContent() {
        return m_content;
    }

    /**
     * A view can have only one parent, so it is first removed from any current parent and then
     * added to innerContent. Passing null clears the stored reference but leaves an earlier view
     * in place.
     */
    public void setMenuView(View view) {
        this.m_menuView = view;
        if (this.m_menuView != null) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.innerContent);
            ViewGroup parent = (ViewGroup) this.m_menuView.getParent();
            if (parent != null)
                parent.removeViewInLayout(this.m_menuView);
            rl.addView(this.m_menuView);
        }
    }

    public View getMenuView() {
        return this.m_menuView;
    }
}
