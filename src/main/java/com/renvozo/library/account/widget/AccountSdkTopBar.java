/*
 * Top bar with a left menu area and a title whose left margin is computed so the text appears
 * centered on the screen. Colors, icons, margins and visibility come from AccountSdkConfig while
 * the layout is inflated. Title placement runs through a Handler: both setTitle and the left
 * menu's layout listener post MSG_TITLE, and the handler measures the title against the screen
 * width minus twice the menu width, then moves the title. release removes pending messages and the
 * listener.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.util.AccountSdkConfig;
import com.renvozo.library.util.display.ScreenUtils;
import com.renvozo.library.util.app.ResUtils;

public class AccountSdkTopBar extends RelativeLayout {
	private static final int MSG_TITLE = 1;

	public static final int leftMenuRlId = R.id.tvw_leftmenu_rl;
	public static final int leftMenuSubId = R.id.tvw_leftmenu_sub;

	private View rootView;
	private RelativeLayout topBarLayout;
	private TextView titleView = null;
	private TextView leftMenuView = null;
	private ImageView leftMenuIcon = null;
	private TextView leftMenuSub;
	private RelativeLayout leftMenuRl;

	/**
	 * Last seen width of the left menu layout in pixels; 0 until its first layout pass.
	 */
	private int lastWidth;
	private float minTitleMargin;
	private int screenWidth;
	/**
	 * Cached title so a later width change can recompute the margin without new text.
	 */
	private CharSequence title;
	private ViewGroup leftMenuLayout;

	/**
	 * Created with no explicit Looper, so it runs on the thread that constructs the view.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TITLE:
					CharSequence t = (CharSequence) msg.obj;
					updateTitleMargin(t);
					break;
			}
		}
	};

	private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int w = right - left;
			// Only width changes trigger a new margin; height or position changes are ignored.
			if (lastWidth != w) {
				lastWidth = w;
				if (titleView != null) {
					// Falls back to the text already on the view, such as the one set from the XML
					// attribute.
					if (TextUtils.isEmpty(title)) {
						title = titleView.getText();
					}
					// 左侧菜单宽度变化后重新计算标题位置
					sendTitle(title, true);
				}
			}
		}
	};

	public AccountSdkTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = ScreenUtils.getScreenWidth(context);
		// 15 dp in pixels, used as the title's gap when it cannot be centered; at density 3 this
		// is 45 px.
		minTitleMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
		initViews(context);
		// Inflated with this as parent but not attached, so the XML layout params of the root are
		// kept when it is added here.
		addView(rootView);
		// Read after initViews so both text views exist before their text is set.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AccountSdkTopBar);
		setTextFromArray(titleView, a, R.styleable.AccountSdkTopBar_account_barTitle);
		setTextFromArray(leftMenuView, a, R.styleable.AccountSdkTopBar_account_leftMenu);
		a.recycle();
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Values of 0 or less from AccountSdkConfig below mean not configured and keep the
		// layout's own look.
		rootView = inflater.inflate(R.layout.accountsdk_top_bar, this, false);
		topBarLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_topbar);
		leftMenuView = (TextView) rootView.findViewById(R.id.tvw_leftmenu);
		leftMenuIcon = (ImageView) rootView.findViewById(R.id.tvw_leftmenu_iv);
		titleView = (TextView) rootView.findViewById(R.id.tvw_title);
		leftMenuLayout = (ViewGroup) rootView.findViewById(R.id.layout_left_menu);
		leftMenuLayout.addOnLayoutChangeListener(layoutChangeListener);
		leftMenuRl = (RelativeLayout) rootView.findViewById(R.id.tvw_leftmenu_rl);
		leftMenuSub = (TextView) rootView.findViewById(R.id.tvw_leftmenu_sub);
		//下边的线条
		View back_bottom_line = rootView.findViewById(R.id.account_tvw_line_v);

		//顶部栏相关配置获取与适配
		if (AccountSdkConfig.isShowBackBottomLine()) {
			back_bottom_line.setVisibility(View.VISIBLE);
			// The configured value is a color resource id, resolved to a color by ResUtils.
			if (AccountSdkConfig.getBackBottomLineColor() > 0) {
				back_bottom_line.setBackgroundColor(ResUtils.getColor(AccountSdkConfig.getBackBottomLineColor()));
			}
		} else {
			back_bottom_line.setVisibility(View.GONE);
		}
		if (AccountSdkConfig.getTopBarColor() > 0) {
			topBarLayout.setBackgroundColor(ResUtils.getColor(AccountSdkConfig.getTopBarColor()));
		}
		if (AccountSdkConfig.getBackIconResId() > 0) {
			leftMenuIcon.setBackgroundResource(AccountSdkConfig.getBackIconResId());
		}
		if (AccountSdkConfig.getButtonIconResId() > 0) {
			// A bad drawable id is only printed, leaving the sub button without an icon.
			try {
				Drawable speChangPass = getResources().getDrawable(AccountSdkConfig.getButtonIconResId());
				leftMenuSub.setCompoundDrawablesWithIntrinsicBounds(speChangPass, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (AccountSdkConfig.getTitleColor() > 0) {
			titleView.setTextColor(ResUtils.getColor(AccountSdkConfig.getTitleColor()));
		}
		if (AccountSdkConfig.getButtonTextColor() > 0) {
			setTextColorFromRes(leftMenuView, AccountSdkConfig.getButtonTextColor());
			setTextColorFromRes(leftMenuSub, AccountSdkConfig.getButtonTextColor());
		}

		if (AccountSdkConfig.isHideButton()) {
			// The left margin is only applied when the button is visible.
			leftMenuView.setVisibility(View.GONE);
		} else {
			if (AccountSdkConfig.getButtonMarginLeft() > 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftMenuView.getLayoutParams();
				params.leftMargin = AccountSdkConfig.getButtonMarginLeft();
				leftMenuView.setLayoutParams(params);
			}
		}

		if (AccountSdkConfig.getRlLeftMargin() > 0) {
			// The cast requires leftMenuRl to sit inside a LinearLayout; with no params yet, new
			// ones wrap width and match parent height.
			LinearLayout.LayoutParams rlLayoutParams = (LinearLayout.LayoutParams) leftMenuRl.getLayoutParams();
			if (rlLayoutParams != null) {
				rlLayoutParams.leftMargin = AccountSdkConfig.getRlLeftMargin();
			} else {
				rlLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				rlLayoutParams.leftMargin = AccountSdkConfig.getRlLeftMargin();
				leftMenuRl.setLayoutParams(rlLayoutParams);
			}
		}
	}

	/**
	 * Tries a ColorStateList first so state-dependent colors survive; if that fails, the same id
	 * is read as a plain color.
	 */
	private void setTextColorFromRes(TextView view, int resId) {

		ColorStateList colorStateList = null;

		try {
			colorStateList = ResUtils.getResources().getColorStateList(resId);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (colorStateList != null) {

			view.setTextColor(colorStateList);

		} else {
			view.setTextColor(ResUtils.getResources().getColor(resId));
		}

	}

	/**
	 * Drops all queued title messages and posted text updates, then detaches the width listener,
	 * so nothing touches the views afterwards.
	 */
	public void release() {
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
		}
		if (leftMenuLayout != null) {
			leftMenuLayout.removeOnLayoutChangeListener(layoutChangeListener);
		}
	}

	/**
	 * getResourceId yields 0 when the attribute is absent or holds a literal string, and either
	 * case sets empty text.
	 */
	private void setTextFromArray(TextView view, TypedArray a, int attrType) {
		if (view != null && a != null) {
			int resId = a.getResourceId(attrType, 0);
			String text = null;
			if (resId != 0) {
				text = getResources().getString(resId);
			} else {
				text = "";
			}
			view.setText(text);
		}
	}

	/**
	 * Example: screen 1080, menu 200, so hs is 680; a 300 px title gets margin 200 + 190 = 390,
	 * centered; an 800 px title exceeds 680 and gets 200 plus the 15 dp gap. Empty text leaves the
	 * margin as it was.
	 */
	private void updateTitleMargin(CharSequence text) {
		if (!TextUtils.isEmpty(text)) {
			final TextPaint paint = titleView.getPaint();
			final float ts = StaticLayout.getDesiredWidth(text, paint);
			// Assumes a right side as wide as the left menu, so the title stays centered on the
			// whole screen.
			final float hs = screenWidth - lastWidth * 2;//屏幕宽度 - 左侧view宽度 - 右侧view宽度
			int l = 0;
			if (hs < ts) {
				l = (int) (lastWidth + minTitleMargin);
			} else {
				l = (int) (lastWidth + (hs - ts) / 2);
			}
			setTitleMarginLeftValue(l);
		}
	}

	/**
	 * Coalesces title updates: if one is pending it is replaced and the new one sent at once,
	 * whatever isDelay says; otherwise isDelay waits 400 ms so a burst of layout changes settles
	 * first.
	 */
	private void sendTitle(CharSequence text, boolean isDelay) {
		final Message msg;
		if (messageHandler.hasMessages(MSG_TITLE)) {
			//删除所有待执行队列的对应类型的消息
			messageHandler.removeMessages(MSG_TITLE);
			//按新的参数值获取新消息
			msg = messageHandler.obtainMessage(MSG_TITLE, text);
		} else {
			//此类型没有参数值，获取新消息
			msg = messageHandler.obtainMessage(MSG_TITLE, text);
			if (isDelay) {
				messageHandler.sendMessageDelayed(msg, 400);
				return;
			}
		}
		//发送新消息
		messageHandler.sendMessage(msg);
	}

	private void setTitleMarginLeftValue(int value) {
		//移动了标题
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.leftMargin = value;
			titleView.setLayoutParams(layoutParams);
		}
	}

	public TextView getLeftMenu() {
		return leftMenuView;
	}

	/**
	 * Null is ignored so the cached title is kept. The margin message is queued before the text
	 * runnable, so the handler moves the title first, then sets its text.
	 */
	public void setTitle(CharSequence title) {
		if (title == null) {
			return;
		}
		this.title = title;
		if (titleView != null) {
			sendTitle(title, false);
			messageHandler.post(new Runnable() {
				@Override
				public void run() {
					titleView.setText(title.toString());
				}
			});
		}
	}

	/**
	 * 设置标题的最大宽度（以em计）
	 */
	public void setTitleMaxEms(int maxEms) {
		if (titleView != null) {
			titleView.setMaxEms(maxEms);
		}
	}

	public final void hideLeftSub() {
		if (leftMenuSub.getVisibility() != View.GONE) {
			leftMenuSub.setVisibility(View.GONE);
		}
	}

	public final void showLeftSub() {
		if (leftMenuSub.getVisibility() != View.VISIBLE) {
			leftMenuSub.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * A resource id of 0 or less is ignored; root and inner layout each get their own drawable
	 * instance.
	 */
	public void setBackground(int resId) {
		if (resId > 0) {
			rootView.setBackgroundDrawable(getResources().getDrawable(resId));
			if (topBarLayout != null) {
				topBarLayout.setBackgroundDrawable(getResources().getDrawable(resId));
			}
		}
	}

	@Override
	public void setBackgroundColor(int resId) {
		rootView.setBackgroundDrawable(new ColorDrawable(resId));
		if (topBarLayout != null) {
			topBarLayout.setBackgroundDrawable(new ColorDrawable(resId));
		}
	}

	public void setOnClickLeftSubListener(OnClickListener onClickListener) {
		leftMenuSub.setOnClickListener(onClickListener);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		leftMenuRl.setOnClickListener(onClickListener);
	}
}
