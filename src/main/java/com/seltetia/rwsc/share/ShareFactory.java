/*
 * Posts a ShareItem to Facebook as a captioned photo, using static state shared by the whole
 * process. setRootActivity must run first: it stores the activity, loads the result messages and
 * creates the login and callback managers, and share does nothing until it has. share remembers
 * the item and starts a login that asks for publish_actions. A successful login calls
 * publisInBackground, which uploads the remembered item behind a progress HUD and reports the
 * outcome by toast. The host activity must forward onActivityResult here, because the login result
 * reaches the registered callback only through the CallbackManager.
 */
package com.seltetia.rwsc.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.ProgressHUD;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.SelectionList;

import java.util.Arrays;
import java.util.List;

public class ShareFactory {	
    private static Activity m_activity;
    private static LoginManager mManager;
    private static CallbackManager mCallbackManager;
    private static ShareItem m_lastShareItem;
    private static ProgressHUD m_hud;
    private static String m_textComplete;
    private static String m_textFail;
	
	public static void setRootActivity(Activity activity)
	{
		m_activity = activity;
		
		// Strings are read only while one is still missing and an activity is known, so later
		// calls with another activity keep the first strings.
		if ((ShareFactory.m_textComplete == null || ShareFactory.m_textFail == null) && ShareFactory.m_activity != null)
		{
			ShareFactory.m_textComplete = ShareFactory.m_activity.getResources().getString(R.string.facebook_share_complete);
			ShareFactory.m_textFail = ShareFactory.m_activity.getResources().getString(R.string.facebook_share_fail);
		}
		
		// Both managers are created once and reused by later calls, so callbacks are always
		// registered on the same CallbackManager.
		if (mCallbackManager == null)
        {
            mCallbackManager = CallbackManager.Factory.create();
        }

        if (mManager == null)
        {
            mManager = LoginManager.getInstance();
        }
	}
	
	public static void share(ShareItem item)
	{
		if (ShareFactory.m_activity != null && mManager != null && mCallbackManager != null)
        {			
			// Kept statically because the upload starts later from the login callback, which has
			// no reference to the item; a second share before that login finishes replaces it.
			ShareFactory.m_lastShareItem = item;
			
			// A new callback is registered on every call; cancel and error end the flow quietly,
			// since no HUD has been shown yet.
			mManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    publisInBackground();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    exception.printStackTrace();
                }
            });
			
		    List<String> permissionNeeds = Arrays.asList("publish_actions");
		    mManager.logInWithPublishPermissions(m_activity, permissionNeeds);
        }
	}
	
	/**
	 * The field is cleared after dismissing, so a second call from another callback does nothing.
	 */
	private static void hideHUD()
	{
		if (m_hud != null)
		{
			m_hud.dismiss();
			m_hud = null;
		}
	}
	
	private static void publisInBackground()
	{
    	// Nothing is uploaded without a stored item; the HUD appears only when an activity is
    	// known, and each of the three callbacks hides it.
    	if (ShareFactory.m_lastShareItem != null)
    	{
    		if (m_activity != null)
    		{
    			m_hud = ProgressHUD.show(m_activity, null, true, false, null);
    		}
    		
            SharePhoto photo = new SharePhoto.Builder().setBitmap(m_lastShareItem.image).setCaption(m_lastShareItem.text).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            ShareApi.share(content, new FacebookCallback<Sharer.Result>()
            {
                @Override
                public void onSuccess(Sharer.Result result)
                {
                	ShareFactory.hideHUD();
                    
                    
                    if (ShareFactory.m_textComplete != null)
                    {
                    	Toast.makeText(m_activity, m_textComplete, Toast.LENGTH_LONG).show();
                    }
                    
                    // The shared analytics map gets media set to facebook only for this log call
                    // and loses it afterwards, so later events built from the same map do not
                    // carry it.
                    if (SelectionList.m_lastEvent != null)
                    {
       		     		SelectionList.m_lastEvent.put("media", "facebook");
       		     		FlurryAgent.logEvent("SALARY_SHARED", SelectionList.m_lastEvent);
       		     		SelectionList.m_lastEvent.remove("media");
                    }
                }

                @Override
                public void onCancel() {
                	ShareFactory.hideHUD();
                }

                @Override
                public void onError(FacebookException error)
                {
                    error.printStackTrace();
                    
                    ShareFactory.hideHUD();
                    
                    if (ShareFactory.m_textFail != null)
                    {
                    	Toast.makeText(m_activity, m_textFail, Toast.LENGTH_LONG).show();
                    }
                }
            });
    	}
	}
	
	/**
	 * Results are passed on unchanged, but they are dropped until setRootActivity has created the
	 * CallbackManager.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (mCallbackManager != null)
        {
        	mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
	}
}
