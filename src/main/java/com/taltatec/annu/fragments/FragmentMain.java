/*
 * Main menu. Start opens the level picker, and restart reopens a stored game when Repository has
 * one, otherwise the level picker. Settings opens the settings screen. Each time the screen
 * starts, it checks the user settings and jumps straight to the wheel screen when they allow it.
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
import com.taltatec.annu.databinding.FragmentMainBinding;
import com.taltatec.annu.models.Game;
import com.taltatec.annu.models.Repository;
import com.taltatec.annu.models.Settings;

import org.jetbrains.annotations.NotNull;

public class FragmentMain extends Fragment implements View.OnClickListener {

    private FragmentMainBinding viewDataBinding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_main, container, false);
        viewDataBinding.btStart.setOnClickListener(this);
        viewDataBinding.btRestart.setOnClickListener(this);
        viewDataBinding.btSettings.setOnClickListener(this);
        return viewDataBinding.getRoot();
    }

    /**
     * Runs on every start, including each return from another screen, so the wheel opens again
     * whenever canUseWheel is still true.
     */
    @Override
    public void onStart() {
        super.onStart();
        Settings settings = Repository.getInstance().getUserSettings();
        if (settings.canUseWheel()) {
            Navigation.findNavController(viewDataBinding.getRoot()).navigate(R.id.action_mainFragment_to_wheelFragment);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_start:
                Navigation.findNavController(view).navigate(R.id.action_mainFragment_to_levelsFragment);
                break;
            case R.id.bt_restart:
                startOrRestartGame();
                break;
            case R.id.bt_settings:
                Navigation.findNavController(view).navigate(R.id.action_global_settingsFragment);
                break;
            default:
                break;
        }
    }

    /**
     * A non-null getGame(0) means a game is stored. The game screen is opened without arguments,
     * so its level stays 0 and it loads that same stored game.
     */
    private void startOrRestartGame() {
        Game updateGame = Repository.getInstance().getGame(0);
        if (updateGame != null) {
            Navigation.findNavController(viewDataBinding.getRoot()).navigate(R.id.action_mainFragment_to_gameFragment);
        } else {
            Navigation.findNavController(viewDataBinding.getRoot()).navigate(R.id.action_mainFragment_to_levelsFragment);
        }
    }


}
