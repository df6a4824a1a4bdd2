/*
 * Robolectric tests of AppActivity's static entry points and of AppList. Each test creates a fresh
 * AppActivity, which also sets the static activity that the entry points read. It then registers
 * three fake installed packages with the shadow package manager: two under com.qianleigame and one
 * elsewhere.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.veldebex.com.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private AppActivity m_activity;

	@Before
	public void CreateGameScreen() {
		// setup() runs onCreate, so AppActivity's static activity points at this instance before
		// any test calls the static methods.
		m_activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		Install("com.qianleigame.ddz", "斗地主");
		Install("com.qianleigame.mj", "麻将");
		Install("com.other.chess", "象棋");
	}

	/**
	 * The label comes from nonLocalizedLabel, so the package manager reports it without needing
	 * any string resource.
	 */
	private void Install(String strPackage, String strLabel) {
		PackageInfo piGame = new PackageInfo();
		piGame.packageName = strPackage;
		piGame.applicationInfo = new ApplicationInfo();
		piGame.applicationInfo.packageName = strPackage;
		piGame.applicationInfo.nonLocalizedLabel = strLabel;
		shadowOf(m_activity.getPackageManager()).installPackage(piGame);
	}

	@Test
	public void is92GameFollowsTheManifestIcon() {
		assertFalse(AppActivity.Is92Game());
		// Is92Game reads the live ApplicationInfo on each call, so changing the icon here flips
		// its answer without recreating the activity.
		m_activity.getApplicationInfo().icon = R.drawable.icon_92;
		assertTrue(AppActivity.Is92Game());
	}

	@Test
	public void readListsOnlyQianleiGames() {
		String strGames = AppList.read();
		// Splitting on '|' and subtracting one counts the separators. Two means the two
		// com.qianleigame games are listed and com.other.chess is not.
		assertEquals(2, strGames.split("\\|").length - 1);
		assertTrue(strGames.contains("|斗地主") && strGames.contains("|麻将"));
	}

	@Test
	public void isExistAppNeedsPackageAndLabel() {
		assertTrue(AppList.isExistApp("com.qianleigame.ddz|斗地主"));
		assertFalse(AppList.isExistApp("com.qianleigame.ddz|麻将"));
		assertFalse(AppList.isExistApp("com.qianleigame.none|斗地主"));
	}

	@Test
	public void openAppStartsTheGamesActivityWithItsExtras() {
		// The argument packs package, label, server, room type, account, password, user id and
		// score, in that order. Each field after the label is expected back as a string extra
		// under the key paired with it below.
		assertTrue(AppList.openApp("com.qianleigame.ddz|斗地主|s1.example:9000|2|acc|pwd|77|1200"));
		Intent intentGame = shadowOf(m_activity).getNextStartedActivity();
		assertEquals("com.qianleigame.ddz", intentGame.getComponent().getPackageName());
		assertEquals("org.cocos2dx.cpp.AppActivity", intentGame.getComponent().getClassName());
		String[] arrExtras = { "server", "s1.example:9000", "roomType", "2", "acc", "acc", "pwd", "pwd", "uid", "77", "score", "1200" };
		for (int i = 0; i < arrExtras.length; i += 2) {
			assertEquals(arrExtras[i + 1], intentGame.getStringExtra(arrExtras[i]));
		}
	}

	@Test
	public void openPurchaseStartsTheShopWithUserAccountAndGame() {
		AppActivity.OpenPurchase(77, "player1", 3);
		Intent intentShop = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), intentShop.getComponent().getClassName());
		assertEquals(77, intentShop.getIntExtra("UserID", 0));
		assertEquals("player1", intentShop.getStringExtra("Account"));
		assertEquals(3, intentShop.getIntExtra("GameID", 0));
	}
}
