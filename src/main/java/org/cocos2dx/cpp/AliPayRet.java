/*
 * Reads the integer inside resultStatus={…}; a null string, a missing key or a number that won't
 * parse leaves the status at -1.
 */
package org.cocos2dx.cpp;

//支付宝返回结果，形如 resultStatus={9000};memo={...};result={...}
public class AliPayRet {

	private int m_iResultStatus = -1;

	public AliPayRet(String strRet) {
		String strKey = "resultStatus={";
		int iStart = strRet == null ? -1 : strRet.indexOf(strKey);
		if (iStart < 0) {
			return;
		}
		iStart += strKey.length();
		// With no closing brace the rest of the string is parsed, so "resultStatus={6001" still
		// yields 6001.
		int iEnd = strRet.indexOf('}', iStart);
		try {
			m_iResultStatus = Integer.parseInt(strRet.substring(iStart, iEnd < 0 ? strRet.length() : iEnd).trim());
		} catch (NumberFormatException e) {
		}
	}

	public int getResultStatus() {
		return m_iResultStatus;
	}
}
