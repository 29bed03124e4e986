/*
 * Runs a runnable on a view after about one 60 fps frame.
 */
package com.obnolio.xiaoxuntong.bj.widget.photoview;

import android.view.View;

public class Compat {
	/**
	 * Integer division gives 16 ms, not 16.67.
	 */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

	public static void postOnAnimation(View view, Runnable r) {
		view.postDelayed(r, SIXTY_FPS_INTERVAL);
	}

}
