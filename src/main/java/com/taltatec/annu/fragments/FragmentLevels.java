/*
 * Difficulty picker. Each of three buttons opens the game screen with a bundle from
 * FragmentGame.getBundle carrying the EASY, MEDIUM or HARD constant, which FragmentGame reads as
 * its level. The back button returns to the previous screen, and the settings button opens the
 * shared settings screen through a global action.
 */
package com.taltatec.annu.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.taltatec.annu.R;
import com.taltatec.annu.databinding.FragmentLevelsBinding;
import com.taltatec.annu.tools.Constant;

import org.jetbrains.annotations.NotNull;

public class FragmentLevels extends Fragment implements View.OnClickListener {

    private FragmentLevelsBinding viewDataBinding;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_levels, container, false);
        viewDataBinding.btBack.setOnClickListener(this);
        viewDataBinding.btSettings.setOnClickListener(this);
        viewDataBinding.btEasy.setOnClickListener(this);
        viewDataBinding.btMiddle.setOnClickListener(this);
        viewDataBinding.btHard.setOnClickListener(this);
        return viewDataBinding.getRoot();
    }


    /**
     * The controller is found from the tapped view, so one handler serves every button wired in
     * onCreateView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_easy:
                // The level travels only in the arguments bundle; FragmentGame uses it once to ask
                // Repository for a game.
                Navigation.findNavController(view).navigate(R.id.action_levelsFragment_to_gameFragment, FragmentGame.getBundle(Constant.EASY));
                break;
            case R.id.bt_middle:
                Navigation.findNavController(view).navigate(R.id.action_levelsFragment_to_gameFragment, FragmentGame.getBundle(Constant.MEDIUM));
                break;
            case R.id.bt_hard:
                Navigation.findNavController(view).navigate(R.id.action_levelsFragment_to_gameFragment, FragmentGame.getBundle(Constant.HARD));
                break;
            case R.id.bt_back:
                Navigation.findNavController(view).popBackStack();
                break;
            case R.id.bt_settings:
                Navigation.findNavController(view).navigate(R.id.action_global_settingsFragment);
            default:
                break;
        }
    }
}
