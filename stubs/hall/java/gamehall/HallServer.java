/*
 * Stand-in for the game hall's HTTP servers (updates.example, android.gamehall.example,
 * Android.partnerhall.example, mobile.gamehall.example), which cannot be reached from here.
 * It listens on a loopback port and is reached as the JVM's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the app's URLs stay as they are.
 * Plain files are served from <data>/<host>/<path> with their length; order.aspx and
 * shoporderup.asp are answered from the request.
 */
package gamehall;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HallServer implements Runnable {

	private final ServerSocket m_socketServer;
	private final File m_dirData;
	private final List<String> m_listRequests = Collections.synchronizedList(new ArrayList<String>());

	public HallServer(File dirData) throws IOException {
		m_dirData = dirData;
		m_socketServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread threadServer = new Thread(this, "HallServer");
		threadServer.setDaemon(true);
		threadServer.start();
	}

	public int getPort() {
		return m_socketServer.getLocalPort();
	}

	//每个请求的 host 与路径，如 mobile.gamehall.example/order.aspx
	public List<String> getRequests() {
		return m_listRequests;
	}

	public void close() throws IOException {
		m_socketServer.close();
	}

	@Override
	public void run() {
		while (!m_socketServer.isClosed()) {
			try (Socket socket = m_socketServer.accept()) {
				Serve(socket);
			} catch (IOException | RuntimeException e) {
			}
		}
	}

	private void Serve(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String strRequest = reader.readLine();
		String strHost = "";
		for (String strLine = reader.readLine(); strLine != null && !strLine.isEmpty(); strLine = reader.readLine()) {
			if (strLine.toLowerCase(Locale.ROOT).startsWith("host:")) {
				strHost = strLine.substring(5).trim();
			}
		}
		String[] arrRequest = strRequest == null ? new String[0] : strRequest.split(" ");
		byte[] body = null;
		if (arrRequest.length == 3) {
			String strTarget = arrRequest[1];
			if (strTarget.startsWith("http://")) {
				int iPath = strTarget.indexOf('/', 7);
				strHost = strTarget.substring(7, iPath < 0 ? strTarget.length() : iPath);
				strTarget = iPath < 0 ? "/" : strTarget.substring(iPath);
			}
			int iQuery = strTarget.indexOf('?');
			String strPath = iQuery < 0 ? strTarget : strTarget.substring(0, iQuery);
			String strQuery = iQuery < 0 ? "" : strTarget.substring(iQuery + 1);
			strHost = strHost.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
			m_listRequests.add(strHost + strPath);
			body = Answer(strHost, strPath, Query(strQuery));
		}
		String strStatus = body == null ? "404 Not Found" : "200 OK";
		if (body == null) {
			body = strStatus.getBytes(StandardCharsets.UTF_8);
		}
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + strStatus + "\r\nContent-Length: " + body.length
				+ "\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private static Map<String, String> Query(String strQuery) {
		Map<String, String> mapQuery = new HashMap<String, String>();
		for (String strPair : strQuery.split("&")) {
			int iEq = strPair.indexOf('=');
			if (iEq > 0) {
				mapQuery.put(strPair.substring(0, iEq), URLDecoder.decode(strPair.substring(iEq + 1), StandardCharsets.UTF_8));
			}
		}
		return mapQuery;
	}

	private byte[] Answer(String strHost, String strPath, Map<String, String> mapQuery) throws IOException {
		if (strPath.equalsIgnoreCase("/order.aspx")) {
			return Line(Order(mapQuery.getOrDefault("code", "")));
		}
		if (strPath.equalsIgnoreCase("/shoporderup.asp")) {
			boolean bWellFormed = mapQuery.getOrDefault("Userid", "").matches("\\d+")
					&& !mapQuery.getOrDefault("Socre", "").isEmpty()
					&& mapQuery.getOrDefault("Money", "").matches("\\d+(\\.\\d+)?");
			return Line(bWellFormed ? "1" : "0");
		}
		File fileHost = new File(m_dirData, strHost).getCanonicalFile();
		File fileData = new File(fileHost, URI.create(strPath).getPath()).getCanonicalFile();
		if (!fileData.toPath().startsWith(fileHost.toPath()) || !fileData.isFile()) {
			return null;
		}
		return Files.readAllBytes(fileData.toPath());
	}

	//由 {"UserID":…,"total_fee":…} 生成给支付宝的订单
	private static String Order(String strCode) {
		Matcher matchUser = Pattern.compile("\"UserID\"\\s*:\\s*\"?(\\d+)").matcher(strCode);
		Matcher matchFee = Pattern.compile("\"total_fee\"\\s*:\\s*\"?(\\d+(\\.\\d+)?)").matcher(strCode);
		if (!matchUser.find() || !matchFee.find()) {
			return "0";
		}
		return "out_trade_no=\"" + matchUser.group(1) + "-" + System.currentTimeMillis()
				+ "\"&subject=\"" + matchUser.group(1) + "\"&total_fee=\"" + matchFee.group(1)
				+ "\"&service=\"mobile.securitypay.pay\"&_input_charset=\"UTF-8\"&payment_type=\"1\"";
	}

	private static byte[] Line(String strLine) {
		return (strLine + "\n").getBytes(StandardCharsets.UTF_8);
	}
}
