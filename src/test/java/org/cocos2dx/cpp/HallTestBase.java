/*
 * Test base that starts the HallServer on a loopback port and points the JVM's HTTP proxy
 * properties at it, so the app's real host names reach it. After each test it closes the server
 * and clears those properties, so later tests connect directly.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import gamehall.HallServer;

import org.junit.After;

//启动大厅服务器替身，并让 JVM 经由它访问大厅的各个域名
abstract class HallTestBase {

	protected HallServer m_server;

	protected void StartHall(File dirData) throws Exception {
		m_server = new HallServer(dirData);
		UseProxyPort(m_server.getPort());
	}

	protected static void UseProxyPort(int iPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(iPort));
	}

	//在主线程上处理消息，直到条件成立（最多 10 秒）
	protected static void WaitFor(BooleanSupplier condition) throws InterruptedException {
		// WaitFor gives up after ten seconds and then fails on the final assert instead of
		// hanging.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs any messages posted during the final sleep before the condition is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	@After
	public void StopHall() throws Exception {
		if (m_server != null) {
			m_server.close();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
