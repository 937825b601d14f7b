/*
 * Builds ready-made view animations from an integer code, and hides the soft keyboard.
 * createAnimation picks one of these by code: a spinner, fades, scales about the top-left corner,
 * or slides measured in the view's own size. The caller starts the returned Animation on a view.
 * None of them sets fillAfter, so the view returns to its original state when the animation ends
 * unless the caller changes it.
 */
package com.lanvotec.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

public class AnimationUtil {

    /**
     * 按类型创建动画，未知类型返回null
     * @param flag
     * @return
     */
    public final static Animation createAnimation(int flag) {
        // Codes 3 to 5, and any code outside 0–2 and 6–16, leave this null, so callers must check
        // the result before starting it.
        Animation anim = null;
        switch (flag) {
            case 0: // 旋转
                // 3600 degrees over 20000 ms is ten turns, or 180 degrees per second, about the
                // view's centre; the linear interpolator and infinite repeat keep the speed steady
                // with no pause between cycles.
                anim = new RotateAnimation(0.0f, 3600.0f,
                          Animation.RELATIVE_TO_SELF, 0.5f,
                          Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setDuration(20000);
                break;
            case 1: // 淡入
                // Alpha runs from 0 to 1 over 1200 ms; the fade-out below mirrors it.
                anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(1200);
                break;
            case 2: // 淡出
                anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(1200);
                break;
            case 6: // 放大
                // Pivot values of 0 relative to the parent resolve to 0, which is the view's own
                // top-left corner, so the view grows out of that corner over 300 ms; case 7
                // shrinks back into it.
                anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(300);
                break;

            case 7: // 缩小
                anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(300);
                break;
            case 8: // 从左侧滑入
                // Offsets are fractions of the view's own size: an x start of -1.0 places it one
                // full width to the left, e.g. -200 px for a 200 px view, and it ends at 0. Slides
                // set no interpolator, so Android's default accelerate-decelerate curve applies.
                TranslateAnimation translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
            case 9: // 向左滑出
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, -1.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
            case 10: // 从右侧滑入
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;                
            case 11: // 向右滑出
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 1.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
           
            
            case 12: // 从上方滑入
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, -1.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
            case 13: // 向上滑出
                // Here the y end value is -1.0, one full height above, so the view leaves upward;
                // the other slide-outs likewise move only the end value.
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, -1.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
             
            
            case 14: // 从下方滑入
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 1.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
            case 15: // 向下滑出
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 1.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
            
            case 16: // 无位移
                // All four offsets are 0, so the view stays still for 500 ms.
                translateAnim =  new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f, 
                        Animation.RELATIVE_TO_SELF, 0.0f
                        );
                translateAnim.setDuration(500);
                anim = translateAnim;
                break;
        }
        return anim;
    }
    /**
     * 隐藏键盘
     * @param view
     */
    public static void hideKeyboard(View view) {
        if (view == null) return;
        // The view is used only for its context and its window token.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
        if (imm.isActive()) {
        	imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
