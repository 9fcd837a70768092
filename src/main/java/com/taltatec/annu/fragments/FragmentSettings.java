/*
 * Shows the sound, music and vibration switches, filled from the stored user settings, and writes
 * them back when the screen pauses. Nothing is saved per toggle. Instead, onPause reads all three
 * switches, stores them through Repository and, when hosted by MainActivity, asks it to update the
 * music, so a change takes effect on leaving. The buttons lead to the policy screen or back.
 */
package com.taltatec.annu.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.taltatec.annu.MainActivity;
import com.taltatec.annu.R;
import com.taltatec.annu.databinding.FragmentSettingsBinding;
import com.taltatec.annu.models.Repository;
import com.taltatec.annu.models.Settings;

import org.jetbrains.annotations.NotNull;

public class FragmentSettings extends Fragment implements View.OnClickListener {

    private FragmentSettingsBinding viewDataBinding;
    private Settings settings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false);
        viewDataBinding.btBack.setOnClickListener(this);
        viewDataBinding.btPolicy.setOnClickListener(this);
        getData();
        return viewDataBinding.getRoot();
    }

    /**
     * Settings are read fresh each time the view is built, so returning from the policy screen
     * shows what was last saved.
     */
    private void getData() {
        settings = Repository.getInstance().getUserSettings();
        initSwitchers();
    }

    private void initSwitchers() {
        viewDataBinding.switchSound.setChecked(settings.isSound());
        viewDataBinding.switchMusic.setChecked(settings.isMusic());
        viewDataBinding.switchVibro.setChecked(settings.isVibro());
    }

    /**
     * This also runs when moving to the policy screen, so the switches are saved before that
     * screen opens.
     */
    @Override
    public void onPause() {
        super.onPause();
        settings.setMusic(viewDataBinding.switchMusic.isChecked());
        settings.setSound(viewDataBinding.switchSound.isChecked());
        settings.setVibro(viewDataBinding.switchVibro.isChecked());
        Repository.getInstance().updateUserSettings(settings);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateMusic();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_policy:
                Navigation.findNavController(v).navigate(R.id.action_settingsFragment_to_policyFragment);
                break;
            case R.id.bt_back:
                Navigation.findNavController(v).popBackStack();
                break;
            default:
                break;
        }
    }
}
