/*
 * Runs a once-a-day prize wheel. When the screen starts and the stored settings allow a spin, it
 * picks one of eighteen 20-degree segments at random, waits one second, then turns the wheel image
 * to that segment's angle. When the turn ends it shows the win view, adds three of the segment's
 * booster to the settings, records the spin time and saves the settings through the repository.
 * The settings loaded in onCreateView are the same object checked in onStart and written in
 * onAnimationEnd, which relies on the fragment lifecycle calling onCreateView before onStart.
 */
package com.taltatec.annu.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.taltatec.annu.R;
import com.taltatec.annu.databinding.FragmentWheelBinding;
import com.taltatec.annu.models.Repository;
import com.taltatec.annu.models.Settings;
import com.taltatec.annu.tools.Constant;
import com.taltatec.annu.tools.Rotation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentWheel extends Fragment implements View.OnClickListener, Animation.AnimationListener {
    /**
     * Holds the delayed spin so that onStop can cancel it before it runs.
     */
    private final Handler handler = new Handler();
    private FragmentWheelBinding viewDataBinding;
    private Settings settings;
    /**
     * Segment chosen in onStart and read again in onAnimationEnd to pick the prize, so it must
     * stay set until the animation ends.
     */
    private Rotation currentRotation;
    private List<Rotation> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_wheel, container, false);
        viewDataBinding.btBack.setOnClickListener(this);
        getData();
        return viewDataBinding.getRoot();
    }

    private void getData() {
        settings = Repository.getInstance().getUserSettings();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning to this screen after the day's spin does not spin again.
        if (!settings.canUseWheel()) {
            return;
        }
        // The list is rebuilt on each allowed start before it is indexed.
        createList();
        // Math.random() is below 1.0, so the index runs from 0 to 17, matching the 18 entries; for
        // example 0.5 gives 9, the 180-degree ACTION_NULL segment.
        int position = (int) (Math.random() * 18.0);
        currentRotation = list.get(position);
        // The one-second wait comes before the rotation; if onStop runs first, the spin never
        // starts and nothing is saved.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateAnim();
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A spin not yet started starts again with the next onStart.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                Navigation.findNavController(v).popBackStack();
                break;
        }
    }


    private void rotateAnim() {
        // Rotates from 0 to the chosen angle about the view's centre (0.5 of its own width and
        // height), so the stop angle depends only on the chosen degrees.
        RotateAnimation rotateAnimation = new RotateAnimation(0, currentRotation.getDegrees(), RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Keeps the wheel at its final angle after the 2.5-second animation instead of snapping
        // back to 0.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(2500);
        rotateAnimation.setAnimationListener(this);
        viewDataBinding.wheelRoulet.startAnimation(rotateAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        viewDataBinding.wheelWin.setVisibility(View.VISIBLE);
        // Each non-null action grants three items, and ACTION_NULL grants nothing. In every case
        // the code still goes on to record the spin time below, so each finished spin uses up the
        // day's turn.
        switch (currentRotation.getAction()) {
            case Constant.ACTION_NULL:
                break;
            case Constant.ACTION_PAIR_BOOSTER:
                settings.plusPairBoost(3);
                break;
            case Constant.ACTION_TIMER5:
                settings.plusTimeStop5(3);
                break;
            case Constant.ACTION_TIMER10:
                settings.plusTimeStop10(3);
                break;
        }
        settings.setLastUseWheel(new Date());
        // Saving here persists the prize and the spin time together in one write.
        Repository.getInstance().updateUserSettings(settings);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Eighteen segments 20 degrees apart: nine ACTION_NULL entries alternate with three each of
     * ACTION_TIMER10, ACTION_PAIR_BOOSTER and ACTION_TIMER5, so a spin wins nothing with
     * probability one half.
     */
    private void createList() {
        list = new ArrayList<>();
        list.add(new Rotation(0, Constant.ACTION_TIMER10));
        list.add(new Rotation(20, Constant.ACTION_NULL));
        list.add(new Rotation(40, Constant.ACTION_PAIR_BOOSTER));
        list.add(new Rotation(60, Constant.ACTION_NULL));
        list.add(new Rotation(80, Constant.ACTION_TIMER5));
        list.add(new Rotation(100, Constant.ACTION_NULL));
        list.add(new Rotation(120, Constant.ACTION_TIMER5));
        list.add(new Rotation(140, Constant.ACTION_NULL));
        list.add(new Rotation(160, Constant.ACTION_TIMER10));
        list.add(new Rotation(180, Constant.ACTION_NULL));
        list.add(new Rotation(200, Constant.ACTION_PAIR_BOOSTER));
        list.add(new Rotation(220, Constant.ACTION_NULL));
        list.add(new Rotation(240, Constant.ACTION_TIMER10));
        list.add(new Rotation(260, Constant.ACTION_NULL));
        list.add(new Rotation(280, Constant.ACTION_PAIR_BOOSTER));
        list.add(new Rotation(300, Constant.ACTION_NULL));
        list.add(new Rotation(320, Constant.ACTION_TIMER5));
        list.add(new Rotation(340, Constant.ACTION_NULL));
    }
}
