/*
 * Main game activity. onCreate keeps the instance in a static field that the game's static calls
 * read, so those calls work only after an AppActivity has been created, and Is92Game returns false
 * before then. onCreate also constructs an AppList from the activity.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldebex.com.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Each onCreate overwrites this field, so the static calls use the most recently created
	 * instance.
	 */
	private static Activity m_activityApp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activityApp = this;
		new AppList(this);
	}

	//合作版（92）以 icon_92 为应用图标
	public static boolean Is92Game() {
		return m_activityApp != null && m_activityApp.getApplicationInfo().icon == R.drawable.icon_92;
	}

	//由游戏调用，打开商城
	public static void OpenPurchase(int iUserID, String strAccount, int iGameID) {
		Intent intentPurchase = new Intent(m_activityApp, PurchaseActivity.class);
		intentPurchase.putExtra("UserID", iUserID);
		intentPurchase.putExtra("Account", strAccount);
		intentPurchase.putExtra("GameID", iGameID);
		m_activityApp.startActivity(intentPurchase);
	}
}
