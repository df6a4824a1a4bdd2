/*
 * Holds one shop item's name, score and price as strings.
 */
package org.cocos2dx.cpp;

//商城中的一件商品
class itemInfo {
	String m_strName;
	String m_strScore;
	String m_strPrice;
}
