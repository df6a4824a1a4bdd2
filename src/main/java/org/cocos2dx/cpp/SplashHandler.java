/*
 * Carries worker-thread results to the UI thread and calls the SplashActivity method matching each
 * message code.
 */
package org.cocos2dx.cpp;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class SplashHandler extends Handler {

	/**
	 * Static, so each new handler replaces the reference for all instances; weak, so a destroyed
	 * activity is not kept alive and its late messages are dropped by the null check.
	 */
	static WeakReference<SplashActivity> m_activitySplash;

	SplashHandler(SplashActivity activity) {
	  	m_activitySplash = new WeakReference<SplashActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		SplashActivity theActivity = m_activitySplash.get();
		if (theActivity == null) {
			return;
		}
	          
		switch (msg.what) {
			case SplashActivity.MSG_NEED_UPDATE:
				theActivity.onNeedUpdate((JSONObject)msg.obj);
				break;
			case SplashActivity.MSG_UPDATE_PROGRESS:
				theActivity.onUpdateProgress(msg.arg1);
				break;
			case SplashActivity.MSG_NETWORK_ERROR:
				theActivity.onNetworkError();
				break;

			default:
				break;
		}
	}
}
