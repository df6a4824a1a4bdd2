/*
 * Drives the shop the way the game does. An AppActivity is created, OpenPurchase is called, and
 * the intent it starts is used to launch PurchaseActivity against the local HallServer. The
 * server's recorded requests show which hall URLs the shop hit. The Alipay result stays unpaid
 * unless a test switches it to paid.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.veldebex.com.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends HallTestBase {

	//如同游戏调用商城入口那样打开商城，并等到商品列表显示
	private PurchaseActivity OpenShop(boolean b92Game) throws Exception {
		// The running server is reused when a test opens the shop twice, so earlier requests stay
		// in getRequests.
		if (m_server == null) {
			StartHall(new File("stubs/hall/data"));
		}
		AppActivity activityApp = Robolectric.buildActivity(AppActivity.class).setup().get();
		if (b92Game) {
			// The icon must be set before OpenPurchase so that the shop opens as the 92 edition.
			activityApp.getApplicationInfo().icon = R.drawable.icon_92;
		}
		AppActivity.OpenPurchase(77, "player1", 3);
		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(activityApp).getNextStartedActivity()).setup().get();
		ListView lvCoinInfo = activity.findViewById(R.id.lvCoinInfo);
		// The item list gets its adapter only after the hall answers, so the main looper is pumped
		// until it appears.
		WaitFor(() -> lvCoinInfo.getAdapter() != null);
		return activity;
	}

	private static View Row(PurchaseActivity activity, int iRow) {
		ListView lvCoinInfo = activity.findViewById(R.id.lvCoinInfo);
		// A null convertView makes the adapter build a new row view to inspect.
		return lvCoinInfo.getAdapter().getView(iRow, null, lvCoinInfo);
	}

	@After
	public void Unpaid() {
		// The paid flag is static and outlives a test, so it is reset after each one.
		AliPay.setPaidForTest(false);
	}

	@Test
	public void shopListsEachEditionsItemsWithTheirPrices() throws Exception {
		PurchaseActivity activity = OpenShop(false);
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvCoinInfo)).getAdapter();
		// The normal edition has three items, with row 1 reading 30万银子 at price 30. The 92 edition
		// lists two items, fetched from the partner hall host.
		assertEquals(3, adapter.getCount());
		assertEquals("30万银子", ((TextView) Row(activity, 1).findViewById(R.id.tvCoinInfo)).getText().toString());
		assertEquals("30", ((TextView) Row(activity, 1).findViewById(R.id.btPurchase)).getText().toString());

		activity = OpenShop(true);
		assertEquals(2, ((ListView) activity.findViewById(R.id.lvCoinInfo)).getAdapter().getCount());
		assertEquals("6万金币", ((TextView) Row(activity, 0).findViewById(R.id.tvCoinInfo)).getText().toString());
		assertTrue(m_server.getRequests().contains("android.partnerhall.example/shoplist.asp"));
	}

	@Test
	public void tabsSwapImagesAndPanelsAndBackCloses() throws Exception {
		PurchaseActivity activity = OpenShop(false);
		ImageView ivOnlineTab = activity.findViewById(R.id.ivOnlineTab);
		ImageView ivCardTab = activity.findViewById(R.id.ivCardTab);

		ivCardTab.performClick();
		// Choosing the card tab swaps both tab images and hides the item list behind the card
		// recharge panel; choosing the online tab reverses this.
		assertEquals(R.drawable.btn_online_n, shadowOf(ivOnlineTab.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.btn_card_s, shadowOf(ivCardTab.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lvCoinInfo).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlCardCharge).getVisibility());

		ivOnlineTab.performClick();
		assertEquals(R.drawable.btn_online_s, shadowOf(ivOnlineTab.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.btn_card_n, shadowOf(ivCardTab.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lvCoinInfo).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlCardCharge).getVisibility());

		activity.findViewById(R.id.btPurchaseBack).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cardRechargeStopsOnAnEmptyField() throws Exception {
		PurchaseActivity activity = OpenShop(false);
		activity.findViewById(R.id.ivCardTab).performClick();
		int iRequests = m_server.getRequests().size();

		activity.findViewById(R.id.btMakeRecharge).performClick();
		// Each click with a required field still empty shows one toast; filling only the card
		// number is not enough.
		assertEquals(1, ShadowToast.shownToastCount());
		((EditText) activity.findViewById(R.id.etCardNum)).setText("123456789");
		activity.findViewById(R.id.btMakeRecharge).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		// The sleep gives any stray request time to arrive before checking that the clicks sent
		// nothing to the hall.
		Thread.sleep(500);
		assertEquals(iRequests, m_server.getRequests().size());
	}

	@Test
	public void unpaidPurchaseIsReportedUnfinished() throws Exception {
		PurchaseActivity activity = OpenShop(false);
		Row(activity, 0).findViewById(R.id.btPurchase).performClick();
		// The shop first asks order.aspx for an order. With the unpaid answer, it must not report
		// the order to shoporderup.asp.
		WaitFor(() -> "支付未完成！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(m_server.getRequests().contains("mobile.gamehall.example/order.aspx"));
		assertFalse(m_server.getRequests().contains("android.gamehall.example/shoporderup.asp"));
	}

	@Test
	public void paidPurchaseIsReportedToTheHall() throws Exception {
		// The flag is set before the shop opens, so the purchase from row 2 gets a 9000 status.
		AliPay.setPaidForTest(true);
		PurchaseActivity activity = OpenShop(false);
		Row(activity, 2).findViewById(R.id.btPurchase).performClick();
		WaitFor(() -> "充值成功，请到银行查看！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(m_server.getRequests().contains("android.gamehall.example/shoporderup.asp"));
	}
}
