/*
 * Shows a full-screen system-alert dialog that plays a three-stage rocket launch animation and
 * then closes itself. Calling show runs step1, and each stage starts the next from an animation
 * end callback. step1 slides the two images in, step2 pulls them back to the buff point and
 * reveals the shadow, and step3 shoots everything to the far edge while a sound plays. The image
 * views are looked up once in the constructor and shared by all stages, and end_x is set from the
 * screen size before step3 can run.
 */
package com.tencent.qqgamemi.speedupplugin;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class SpeedUpDialog extends Dialog {
	private static final String TAG = "SpeedUpDialog";
	private Context mContext;

	/** 准备加速火箭飞退的时长 */
	public static final int READY_DURATION = 400;
	/** 火箭从静止到光速时长 */
	public static final int SHOOT_DURATION = 160;

	/**
	 * Display size in pixels as read in init; it is only used to pick end_x.
	 */
	private int width = 0;
	private int height = 0;
	private ImageView iv_qmi;
	private ImageView iv_rocket;
	private ImageView iv_shadow;

	private static final int ready_x_from = -100; // 准备加速时,起点X坐标
	private static final int ready_x_to = 100; // 准备加速时,终点X坐标
	private static final int start_buff_x = 30; // 火箭点火之前的头尾相连点X坐标
	/**
	 * Static, so each new dialog's init overwrites the one value shared by every instance; the
	 * default of 800 is replaced in the constructor, before any animation runs.
	 */
	private static int end_x = 800; // 光速状态下的X坐标

	public SpeedUpDialog(Context context) {
		super(context, R.style.SpeedUpDialog);
		mContext = context;
		init(context);

	}

	public SpeedUpDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		init(context);
	}

	/**
	 * 初始化方法
	 */
	private void init(Context context) {
		// Inflated with a null parent, so the match-parent params are given explicitly when the
		// view is added below.
		View layout = getLayoutInflater().inflate(R.layout.inflate_layout, null);
		initLayout(layout);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The system alert window type lets the dialog draw over other apps rather than only above
		// an activity; on Android this needs the overlay permission.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		// 末尾坐标,使用长边
		end_x = Math.max(width, height);
	}

	/**
	 * 初始化控件
	 */
	private void initLayout(View layout) {
		iv_qmi = (ImageView) layout.findViewById(R.id.inflate_layout0);
		iv_rocket = (ImageView) layout.findViewById(R.id.inflate_layout1);
		iv_shadow = (ImageView) layout.findViewById(R.id.inflate_shadow);
	}

	/**
	 * 动画第一阶段,准备加速时,火箭飞退
	 */
	private void step1() {
		Log.d(TAG, "step1");
		if (iv_qmi != null) {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(iv_qmi,
					"translationX", ready_x_from, ready_x_to);
			oa.setDuration(READY_DURATION);
			ObjectAnimator rocket = ObjectAnimator.ofFloat(iv_rocket,
					"translationX", ready_x_from, ready_x_to);
			// The delay equals the first animator's duration, so the rocket moves only after the
			// first image reaches ready_x_to: the first image runs from 0 to 400 ms and the rocket
			// from 400 to 800 ms.
			rocket.setStartDelay(READY_DURATION);
			rocket.setDuration(READY_DURATION);
			oa.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					// Each view becomes visible only when its own animator starts, so it stays
					// hidden until its slide begins.
					iv_qmi.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {

				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			});
			rocket.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					iv_rocket.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					// The rocket finishes last, so its end, rather than the set's, starts the next
					// stage.
					step2();
				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			});
			set.playTogether(oa, rocket);
			set.start();

		}
	}

	/**
	 * 动画第二阶段,火箭马上要飞了..
	 */
	private void step2() {
		Log.d(TAG, "step2");
		if (iv_qmi != null) {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(iv_qmi,
					"translationX", ready_x_to, start_buff_x);
			oa.setDuration(READY_DURATION);
			ObjectAnimator rocket = ObjectAnimator.ofFloat(iv_rocket,
					"translationX", ready_x_to, start_buff_x);
			rocket.setDuration(READY_DURATION);
			// Both animators run 400 ms from 100 back to 30 with no delay, so the listener sits on
			// the set.
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					// The shadow appears only now, just before step3 animates it.
					iv_shadow.setVisibility(View.VISIBLE);
					step3();
				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			});
			set.playTogether(oa, rocket);
			set.start();
		}
	}

	/**
	 * 动画第三阶段,火箭起飞, 起飞时,播放起飞音乐
	 */
	private void step3() {
		Log.d(TAG, "step3");
		if (iv_qmi != null) {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator oa = ObjectAnimator.ofFloat(iv_qmi,
					"translationX", start_buff_x, end_x);
			oa.setDuration(SHOOT_DURATION);
			ObjectAnimator rocket = ObjectAnimator.ofFloat(iv_rocket,
					"translationX", start_buff_x, end_x);
			rocket.setDuration(SHOOT_DURATION);
			ObjectAnimator shadow = ObjectAnimator.ofFloat(iv_shadow,
					"translationX", ready_x_from, end_x - 100);
			shadow.setDuration(SHOOT_DURATION);
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {
					// The sound starts with the shoot stage, so the audio and the fast move line
					// up.
					SpeedUpMediaPlayer.getInstance().play(mContext,
							R.raw.sound);

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					// 轮询,直到加速提示显示出来
					while(!MainController.getInstance(mContext).showSpeedUpToast()){
					}
					// Reached only after showSpeedUpToast returns true; the loop above keeps
					// calling it inside this callback until then, and the dialog stays up
					// meanwhile.
					dismiss();

				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			});
			set.playTogether(oa, rocket, shadow);
			set.start();
		}
	}

	@Override
	public void show() {
		super.show();
		// super.show() comes first so the window is attached before the animation begins; each
		// call starts a new run from step1.
		step1();
	}
}
