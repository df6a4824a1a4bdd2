/*
 * Robolectric tests of the splash screen's start-up path against the local HallServer. With no
 * newer version, it opens AppActivity after a three-second delay. An unreachable hall shows a
 * network-error dialog and never opens the game. An offered update is downloaded into the external
 * download folder, and it is installed only when its signature matches the app's.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldebex.com.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends HallTestBase {

	/**
	 * Serves as this app's signature. The update tests give the downloaded archive either this
	 * signature or a different one.
	 */
	private static final Signature SIGNATURE_APP = new Signature("0a0b0c0d");

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Before
	public void NewProcess() throws Exception {
		//每个测试如同重新启动的进程
		Field fieldStarted = SplashActivity.class.getDeclaredField("m_bStarted");
		fieldStarted.setAccessible(true);
		// m_bStarted is static, so without this reset a test would see the state left by the one
		// before.
		fieldStarted.set(null, false);
	}

	@Test
	public void startWithoutUpdateOpensGameAfterThreeSeconds() throws Exception {
		StartHall(new File("stubs/hall/data"));
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
		SplashActivity activity = controller.get();
		// The progress thumb's animation already exists after create, before start or resume.
		assertNotNull(activity.findViewById(R.id.ivProgressThumb).getAnimation());

		//只等不处理主线程消息，时钟停在延时任务发出的时刻
		Field fieldNotify = SplashActivity.class.getDeclaredField("m_hNotify");
		fieldNotify.setAccessible(true);
		// The private handler is read to tell when the delayed start has been posted.
		Handler hNotify = (Handler) fieldNotify.get(activity);
		long lEnd = System.currentTimeMillis() + 10000;
		while (!hNotify.hasMessagesOrCallbacks() && System.currentTimeMillis() < lEnd) {
			Thread.sleep(20);
		}
		// Because the clock stayed at the moment the message was posted, 2999 ms starts nothing
		// and one more millisecond starts AppActivity, pinning the delay at exactly 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

		Intent intentStarted = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), intentStarted.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		//同一进程内再次启动，仍检查更新并进入游戏
		controller.destroy();
		SplashActivity activityAgain = Robolectric.buildActivity(SplashActivity.class).setup().get();
		WaitFor(() -> {
			// Each round moves the clock 100 ms, so the splash delay can run out within WaitFor's
			// ten seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(activityAgain).peekNextStartedActivity() != null;
		});
		assertTrue(activityAgain.isFinishing());
	}

	@Test
	public void messageAfterSplashIsGoneIsDropped() {
		// A handler with no activity must drop a network-error message instead of showing a
		// dialog.
		SplashHandler hNotify = new SplashHandler(null);
		hNotify.handleMessage(Message.obtain(hNotify, SplashActivity.MSG_NETWORK_ERROR));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unreachableServerPromptsAndDoesNotStartGame() throws Exception {
		int iClosedPort;
		// Binding port 0 and then closing the socket gives a free local port that nothing listens
		// on, so every proxied request is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			iClosedPort = socket.getLocalPort();
		}
		UseProxyPort(iClosedPort);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("连接服务器失败，请检查网络连接后重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Even five seconds later, the failure must not open the game or finish the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void updateDownloadsAndInstallsFileSignedLikeThisApp() throws Exception {
		// The 300 KiB file of zeros must arrive on disk byte for byte.
		byte[] apk = new byte[300 * 1024];
		SplashActivity activity = Update(apk, SIGNATURE_APP, "gamehall.apk");

		WaitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intentInstall = shadowOf(activity).getNextStartedActivity();
		File fileApk = new File(Environment.getExternalStorageDirectory(), "download/gamehall.apk");
		assertEquals(Intent.ACTION_VIEW, intentInstall.getAction());
		assertEquals("application/vnd.android.package-archive", intentInstall.getType());
		assertEquals("file://" + fileApk, intentInstall.getDataString());
		assertArrayEquals(apk, Files.readAllBytes(fileApk.toPath()));

		View ivProgressBK = activity.findViewById(R.id.ivProgressBK);
		View ivProgressThumb = activity.findViewById(R.id.ivProgressThumb);
		// After completion the bar is fully shown and its fill is clipped at the full background
		// width. The thumb sits centred on the right end, with leftMargin = background width −
		// thumb width / 2 (for example, 400 and 40 give 380). The notification with id 0 shows
		// 100.
		assertEquals(1f, activity.findViewById(R.id.rlProgressBar).getAlpha(), 0f);
		RelativeLayout.LayoutParams rllpThumb = (RelativeLayout.LayoutParams) ivProgressThumb.getLayoutParams();
		assertTrue(ivProgressBK.getWidth() > rllpThumb.width);
		assertEquals(ivProgressBK.getWidth(), activity.findViewById(R.id.ivProgressbar).getClipBounds().right);
		assertEquals(ivProgressBK.getWidth() - rllpThumb.width / 2, rllpThumb.leftMargin);
		NotificationManager mgrNotification = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(100, shadowOf(shadowOf(mgrNotification).getNotification(0)).getProgress());
	}

	@Test
	public void updateSignedOtherwiseIsNotInstalled() throws Exception {
		byte[] apk = new byte[64 * 1024];
		SplashActivity activity = Update(apk, new Signature("01020304"), "gamehall.apk");

		File fileApk = new File(Environment.getExternalStorageDirectory(), "download/gamehall.apk");
		// Waits until every byte is on disk and the bar is shown, then gives the app a second plus
		// a final idle to start an install that it must not start.
		WaitFor(() -> fileApk.length() == apk.length && activity.findViewById(R.id.rlProgressBar).getAlpha() == 1f);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateFileNameStaysInDownloadFolder() throws Exception {
		// A name containing "../" must still land in download/, not one folder up.
		SplashActivity activity = Update(new byte[1024], SIGNATURE_APP, "../gamehall.apk");

		WaitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		File fileApk = new File(Environment.getExternalStorageDirectory(), "download/gamehall.apk");
		assertEquals("file://" + fileApk, shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "gamehall.apk").exists());
	}

	@Test
	public void updateDownloadFailurePromptsNetworkError() throws Exception {
		Update(null, SIGNATURE_APP, "gamehall.apk");

		// The first dialog is the update prompt; a 404 for the missing file must bring a second
		// dialog with the network-error text.
		WaitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2);
		assertEquals("连接服务器失败，请检查网络连接后重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	//大厅提供高于 versionCode 的版本（apk 为 null 时大厅上没有该文件）；下载的文件由 Robolectric 的包管理器给出签名
	private SplashActivity Update(byte[] apk, Signature signatureArchive, String strAppName) throws Exception {
		// The server maps each host to <root>/<host>/, so a folder named for the update host
		// serves UpdateInfo.dat and the APK.
		File dirHost = m_folder.newFolder("updates.example");
		Files.write(new File(dirHost, "UpdateInfo.dat").toPath(),
				("{\"Version\":2,\"AppName\":\"" + strAppName + "\",\"DownloadUrl\":\"http://updates.example/gamehall.apk\"}\n").getBytes(StandardCharsets.UTF_8));
		if (apk != null) {
			Files.write(new File(dirHost, "gamehall.apk").toPath(), apk);
		}
		StartHall(m_folder.getRoot());

		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Gives the installed app SIGNATURE_APP, and registers at the download path the archive
		// info that the package manager will report for the downloaded file.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { SIGNATURE_APP };
		PackageInfo piArchive = new PackageInfo();
		piArchive.packageName = activity.getPackageName();
		piArchive.signatures = new Signature[] { signatureArchive };
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(Environment.getExternalStorageDirectory() + "/download/gamehall.apk", piArchive);

		// Waits for the update prompt, checks its text and accepts it to start the download.
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否更新？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return activity;
	}
}
