// Small replacement for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, served by no registry), with only
// what the app calls: the activity's content moves into this layout, with the menu over it, and the menu
// shows or hides at once. Nothing slides, so swipes, shadow, offset and fade are not drawn.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private View menu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	// SLIDING_CONTENT: takes the place of the content set by setContentView.
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, though the library's SLIDING_WINDOW would move the window's decor
		// instead.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		parent.addView(this);
	}

	public void setMenu(int res) {
		menu = LayoutInflater.from(getContext()).inflate(res, this, false);
		menu.setVisibility(GONE);
		addView(menu);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		menu.setVisibility(VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(GONE);
	}
}
