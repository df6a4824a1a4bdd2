/*
 * Stand-in for the Alipay SDK's AliPay (billing; not served by any registry).
 * pay() answers in the SDK's result format and always unpaid (resultStatus 6001),
 * unless a test's own call to setPaidForTest(true) asks for a paid answer (9000).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static boolean s_bPaidForTest = false;

	public AliPay(Activity activity, Handler handler) {
	}

	public static void setPaidForTest(boolean bPaid) {
		s_bPaidForTest = bPaid;
	}

	/**
	 * Answers at once and shows no payment screen, unlike the Alipay SDK's pay.
	 */
	public String pay(String strOrderInfo) {
		if (s_bPaidForTest) {
			return "resultStatus={9000};memo={};result={" + strOrderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
