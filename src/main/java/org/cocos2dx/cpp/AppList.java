/*
 * Gives native game code static access to installed apps. The constructor stores the activity
 * whose PackageManager every static method uses, so it must run before any of them. read lists
 * labels of apps with a fixed package prefix, isExistApp checks for one app by package and label,
 * and openApp starts another app's activity with "|"-separated launch values.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.List;

public class AppList{
	private static Activity context = null;
	public AppList(Activity act) {
		context = act;
	}
	
	public static String read() {
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0); 
		// Each match is prefixed with "|", so two matching apps give "|LabelA|LabelB" and none
		// gives an empty string.
		String ret = "";
	    for (int i = 0; i < packages.size(); i++) { 
	        PackageInfo pg = packages.get(i); 
	        if (pg.packageName.startsWith("com.qianleigame")){
	        		ret += "|" + pg.applicationInfo.loadLabel(context.getPackageManager()).toString();
	        }
	    }
	    Log.i("已安装的apk:", ret);
	    return ret;
	}
	
	public static boolean isExistApp(String appName){
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		String[] arr = null;
		// Expects "package|label"; input without a "|" leaves one element and the next lines
		// throw.
		arr = appName.split("\\|");
		Log.i("arr[0]=", arr[0]);
		Log.i("arr[1]=", arr[1]);
		String tempName="";
		for(int i=0 ; i<packages.size() ;i++){
			PackageInfo pg = packages.get(i);
			tempName = pg.applicationInfo.loadLabel(context.getPackageManager()).toString();
			if(tempName.equals(arr[1]) && pg.packageName.equals(arr[0])){  //匹配到包名
				return true;
			}
		}
		return false;
	}

	public static boolean openApp(String name){
		String[] arr = null;
		// Needs at least eight "|"-separated fields: package, then server, room type, account,
		// password, uid and score in that order.
		arr = name.split("\\|");
		Log.i("打开apk=", "####" + arr[0] + " " + arr[1]);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName componentName = new ComponentName(arr[0], "org.cocos2dx.cpp.AppActivity");
		intent.setComponent(componentName);
		intent.putExtra("server", arr[2]);
		intent.putExtra("roomType", arr[3]);
		intent.putExtra("acc", arr[4]);
		intent.putExtra("pwd", arr[5]);
		intent.putExtra("uid", arr[6]);
		intent.putExtra("score", arr[7]);
		try{
			context.startActivity(intent);
		}catch(Exception e){
			Log.e("Applist ", e.getMessage());
			return false;
	    }
		return true;
	}
}
