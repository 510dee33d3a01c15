package jallemex.netpower.no.jallemex.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jallemex.netpower.no.jallemex.R;

/**
 * A popup view with a message, a close button and an optional checkbox.
 * It removes itself with an alpha fade-out animation when the timeout expires
 * or the checkbox is clicked.
 */
public class StickyPopup extends LinearLayout {

    private LinearLayout self;

    private TextView mText;

    private CheckBox mCheckBox;

    private CountDownTimer mTimer;

    private View.OnClickListener mOnCheckBoxClick;

    /**
     * One listener shared by the close icon and the checkbox, dispatched on view id.
     */
    private View.OnClickListener mOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_ImageView:
                    closePopup();
                    break;
                case R.id.donotShowAgain_CheckBox:
                    if(mOnCheckBoxClick != null) {
                        mOnCheckBoxClick.onClick(v);
                    }
                    // The checkbox callback runs before the fade starts, so the popup is still
                    // attached when it fires.
                    animateRemoveSelf();
                    break;
                default:
                    break;
            }
        }
    };

    public StickyPopup(Context context) {
        super(context);
        initializeView(context, null);
    }

    /**
     * Instantiates a new StickyPopup view. Regular Android Programmable-View Constructor.
     * @param context the context
     * @param attrs the views attributes
     */
    public StickyPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context, attrs);
    }

    public void setOnCheckBoxClick(View.OnClickListener listener){
        mOnCheckBoxClick = listener;
    }

    private void initializeView(Context context, AttributeSet attrs){
        // Kept so the anonymous listener and removeSelf can refer to this view.
        self = this;
        // Inflated without a parent, so the layout's root params are dropped and replaced by those
        // given to addView.
        View rootView = LayoutInflater.from(context).inflate(R.layout.sticky_popup, null);
        mText = rootView.findViewById(R.id.message_TextView);
        ImageView close = rootView.findViewById(R.id.close_ImageView);
        mCheckBox = rootView.findViewById(R.id.donotShowAgain_CheckBox);

        close.setOnClickListener(mOnClick);
        mCheckBox.setOnClickListener(mOnClick);

        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Attach the popup to the rootLayout, centered horizontally at the bottom. Sets width
     * to match parent by default or a fixed width.
     *
     * @param rootLayout the layout to attach to; nothing happens if null
     * @param sizeFixed true for a fixed width of 320dp, false to match the parent width
     */
    public void attachToParent(RelativeLayout rootLayout, boolean sizeFixed){
        if(rootLayout != null){
            // Fixed width is 320dp converted to pixels, e.g. 640px at density 2.0.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((sizeFixed ? (int)(320*getResources().getDisplayMetrics().density) : LayoutParams.MATCH_PARENT), LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.addView(this, layoutParams);
        }
    }

    private void removeSelf(){
        ViewGroup parentView = (ViewGroup) getParent();
        // Skips removal when already detached, so the timer and the animation may both end without
        // failing.
        if(parentView != null && self != null){
            parentView.removeView(self);
        }
    }

    /**
     * Closing removes at once with no fade, and cancels the timer so it cannot start a fade later.
     */
    private void closePopup(){
        if(mTimer != null){
            mTimer.cancel();
        }

        removeSelf();
    }

    /**
     * Any earlier timer is cancelled first, so only the latest timeout applies.
     */
    public void setTimeout(final int milliSeconds){

        if(mTimer != null){
            mTimer.cancel();
        }

        // Interval equals the total, so onTick does no work and only onFinish matters.
        mTimer = new CountDownTimer(milliSeconds, milliSeconds){
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e("StickyPopup", "Timer finished");
                animateRemoveSelf();
            }
        };

        mTimer.start();
    }

    public void setMessage(int resourceId) {
        mText.setText(resourceId);
    }

    public void setOptionMessage(int resourceId){
        mCheckBox.setVisibility(VISIBLE);
        mCheckBox.setText(resourceId);
    }

    /**
     * The fade begins 100ms after the call and lasts 1000ms, so the view is removed about 1.1s
     * later.
     */
    private void animateRemoveSelf(){
        Animation fade = new AlphaAnimation(1, 0);

        fade.setInterpolator(new AccelerateInterpolator());
        fade.setStartOffset(100);
        fade.setDuration(1000);

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing only when the fade ends keeps the view visible for the whole animation.
                removeSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(fade);
    }

}
