/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not served by any registry.
 * It is a plain Activity: the native game and its GL view are not rebuilt here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only sets an empty FrameLayout; cocos2d-x's Cocos2dxActivity builds its GL view and
		// starts the native engine here.
		setContentView(new FrameLayout(this));
	}
}
