/*
 * Shows the splash screen while a worker thread compares the app's version code with a JSON line
 * fetched over HTTP. Results come back to the main thread as SplashHandler messages. A newer
 * server version opens an update dialog, a failure opens an error dialog, and otherwise
 * AppActivity starts after three seconds. Accepting the update downloads the APK on another thread
 * and reports progress to a notification and the on-screen bar. The installer opens only when the
 * archive has this app's package name and signature set.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldebex.com.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	/**
	 * Static so that a recreated instance in the same process does not start a second check;
	 * onDestroy clears it only when the activity is really finishing.
	 */
	private static boolean m_bStarted = false;

	protected static final int MSG_NEED_UPDATE = 0;
	protected static final int MSG_UPDATE_PROGRESS = 1;
	protected static final int MSG_NETWORK_ERROR = 2;
	
	/**
	 * Created during construction on the main thread, so its callbacks and the delayed launch
	 * below run on the UI thread.
	 */
	private SplashHandler m_hNotify = new SplashHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);	
		
		ImageView ivProgressThumb = findViewById(R.id.ivProgressThumb);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.thumb_scale);
		ivProgressThumb.startAnimation(animation);

		if (!m_bStarted) {
			m_bStarted = true;
			
			Thread UpdateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int iVerCode = GetVerCode(SplashActivity.this);
					boolean bNeedUpdate =false;
					try {
						String strUrl = "http://updates.example/UpdateInfo.dat";

						URL urlVerFile = new URL(strUrl);
						HttpURLConnection hucVerFile = (HttpURLConnection)urlVerFile.openConnection();
						BufferedReader readerBuff = new BufferedReader(new InputStreamReader(hucVerFile.getInputStream()));
						// Only the first line is read; it must be one JSON object with an integer
						// "Version", plus "AppName" and "DownloadUrl" for onNeedUpdate.
						String strResult = readerBuff.readLine();
						readerBuff.close();
						
						if (strResult != null) {
							JSONObject jsonRet = new JSONObject(strResult);
							final int iVerServer = jsonRet.getInt("Version");
							// Example: installed version 3 and server version 4 send
							// MSG_NEED_UPDATE, while equal or lower versions fall through to the
							// timed launch. A failed GetVerCode gives -1, so any server version of
							// 0 or more asks for an update.
							if (iVerCode < iVerServer) {
								bNeedUpdate =true;
								Message msgUpdate = new Message();
								msgUpdate.what = MSG_NEED_UPDATE;
								msgUpdate.obj = jsonRet;
				
								m_hNotify.sendMessage(msgUpdate);
							}
						}
		
					} catch (Exception e) {
						// Any failure above, including an unreadable reply or a missing "Version"
						// key, ends in the error dialog with no launch.
						m_hNotify.sendEmptyMessage(MSG_NETWORK_ERROR);
						return;
					}
					
					if (!bNeedUpdate) {
						m_hNotify.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent noticeIntent = new Intent(SplashActivity.this, AppActivity.class);
								SplashActivity.this.startActivity(noticeIntent);
									
								SplashActivity.this.finish();
							}
		 				}, 3000);
					}
				}
			});
			
			UpdateThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			m_bStarted = false;
		}
	}
	
	/**
	 * Returns -1 when the lookup fails; the argument only supplies the PackageManager, while the
	 * package name comes from this activity.
	 */
	int GetVerCode(Context context) {
		int iVerCode = -1;
		
	    try {
			String strPackageName = this.getPackageName();
			iVerCode = context.getPackageManager().getPackageInfo(strPackageName, 0).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	
	    }
	    
	    return iVerCode;
	}

	/**
	 * True only when the archive parses, declares this app's package name, and its signatures form
	 * exactly the same set as the installed app's; every failure or exception gives false.
	 */
	private boolean isSignedLikeThisApp(File fileApk) {
		try {
			PackageManager pm = getPackageManager();
			String strPackageName = getPackageName();
			PackageInfo piArchive = pm.getPackageArchiveInfo(fileApk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (piArchive == null || piArchive.signatures == null || piArchive.signatures.length == 0
					|| !strPackageName.equals(piArchive.packageName)) {
				return false;
			}
			PackageInfo piSelf = pm.getPackageInfo(strPackageName, PackageManager.GET_SIGNATURES);
			if (piSelf.signatures == null || piSelf.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(piSelf.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(piArchive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs on the download thread and returns false on any exception, true once the stream ends.
	 * Notification id 0 is reused so each update replaces the same entry.
	 */
	public boolean DownloadFile(String strFileName, String strDownloadUrl) {
		Notification.Builder builderNotification = new Notification.Builder(SplashActivity.this);
		NotificationManager mgrNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 

		builderNotification.setContentTitle("游戏更新中...");
		builderNotification.setSmallIcon(R.drawable.icon);
		builderNotification.setProgress(100, 0, false);
		builderNotification.setAutoCancel(true);
		mgrNotification.notify(0, builderNotification.build());	

		try {
			String strUpdatePath = Environment.getExternalStorageDirectory() + "/download";
			URL urlUpdate = new URL(strDownloadUrl);
			HttpURLConnection hucUpdate = (HttpURLConnection) urlUpdate.openConnection();
			InputStream isNewApk = hucUpdate.getInputStream();

			File fileDownPath = new File(strUpdatePath);
			if (!fileDownPath.exists()) {
				fileDownPath.mkdir();
			}

			File fileApk = new File(fileDownPath, strFileName);
			if (fileApk.exists()) {
				fileApk.delete();
			}

			FileOutputStream fosNewApk = new FileOutputStream(fileApk);
			byte[] buf = new byte[1024 * 1024];
			int iRead = 0;

			long iReadLen = 0;
			// getContentLength gives -1 when the server sends no length, which the percent line
			// below turns into 0.
			long iFileLen = hucUpdate.getContentLength();
			
			while ((iRead = isNewApk.read(buf)) > 0) {
				fosNewApk.write(buf, 0, iRead);
				
				iReadLen += iRead;
				// Example: 5,000,000 of 10,000,000 bytes read gives 100 * 5,000,000 / 10,000,000 =
				// 50; the long arithmetic keeps the multiply from overflowing int.
				int iPercent = iFileLen > 0 ? (int)(100 * iReadLen / iFileLen) : 0;
				builderNotification.setProgress(100, iPercent, false);
				mgrNotification.notify(0, builderNotification.build());	
				
				Message msgUpdate = new Message();
				msgUpdate.what = MSG_UPDATE_PROGRESS;
				msgUpdate.arg1 = iPercent;
	
				// Each chunk also sends MSG_UPDATE_PROGRESS so the splash bar follows the
				// notification.
				m_hNotify.sendMessage(msgUpdate);
			}
			
			fosNewApk.close();			
			isNewApk.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public void onNetworkError() {
		AlertDialog.Builder adMessage = new AlertDialog.Builder(this);
		adMessage.setMessage("连接服务器失败，请检查网络连接后重试！");
		adMessage.setTitle("提示");

		adMessage.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});

		adMessage.create().show();
	}
	
	public void onNeedUpdate(final JSONObject jsonInfo) {
		AlertDialog.Builder adMessage = new AlertDialog.Builder(this);
		adMessage.setMessage("发现新版本，是否更新？");
		adMessage.setTitle("提示");
		
		adMessage.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				Thread DownloadThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							
							// getName keeps only the last path part of "AppName", so the file
							// always lands directly in the download folder that DownloadFile
							// writes to.
							String strAppName = new File(jsonInfo.getString("AppName")).getName();
							if (!DownloadFile(strAppName, jsonInfo.getString("DownloadUrl"))) {
								m_hNotify.sendEmptyMessage(MSG_NETWORK_ERROR);
								return;
							}
							String strApkPath = Environment.getExternalStorageDirectory() + "/download";
							File fileApk = new File(strApkPath, strAppName);
							// If the signature check fails the file stays on disk and nothing more
							// happens; no message is shown.
							if (fileApk.exists() && isSignedLikeThisApp(fileApk)) {
								Intent intentInstall = new Intent(Intent.ACTION_VIEW);
								intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intentInstall.setDataAndType(Uri.parse("file://" + fileApk.toString()), "application/vnd.android.package-archive");
								startActivity(intentInstall);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				DownloadThread.start();
			}  
		});  

		adMessage.setNegativeButton("取消",new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				System.exit(0);
			}  
		});

		adMessage.create().show();
	}
	 
	/**
	 * Runs on the UI thread for every MSG_UPDATE_PROGRESS; the bar becomes visible on first use by
	 * raising its alpha from 0.
	 */
	public void onUpdateProgress(int iPercent) {
		RelativeLayout rlProgressBar = findViewById(R.id.rlProgressBar);
		ImageView ivProgressBk = findViewById(R.id.ivProgressBK);
		ImageView ivProgressBar = findViewById(R.id.ivProgressbar);
		ImageView ivProgressThumb = findViewById(R.id.ivProgressThumb);
		
		if (0 == rlProgressBar.getAlpha()) {
			rlProgressBar.setAlpha(1);
		}
		
		RelativeLayout.LayoutParams rllpThumb = (RelativeLayout.LayoutParams)ivProgressThumb.getLayoutParams();
		
		// Example: 50 percent of a 400-pixel background gives iStep 200, so the bar's clip ends at
		// x = 200, and a 40-pixel thumb gets leftMargin 180, centred on that edge. The thumb stays
		// put until iStep passes half its width.
		int iStep = iPercent * ivProgressBk.getWidth() / 100;
		Rect rectClip = new Rect();
		rectClip.top = ivProgressBk.getTop();
		rectClip.bottom = ivProgressBk.getBottom();
		rectClip.left = ivProgressBk.getLeft();
		rectClip.right = iStep;
		
		if (iStep > ivProgressThumb.getWidth() / 2) {
			rllpThumb.leftMargin = iStep - ivProgressThumb.getWidth() / 2;
		}

		ivProgressBar.setClipBounds(rectClip);
		ivProgressThumb.setLayoutParams(rllpThumb);
	}
}
