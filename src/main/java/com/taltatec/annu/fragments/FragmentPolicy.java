/*
 * Policy screen with two actions: the back button pops the navigation stack, and tapping the text
 * opens the policy page outside the app.
 */
package com.taltatec.annu.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.taltatec.annu.R;
import com.taltatec.annu.databinding.FragmentPolicyBinding;

import org.jetbrains.annotations.NotNull;

public class FragmentPolicy extends Fragment implements View.OnClickListener {

    private FragmentPolicyBinding viewDataBinding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_policy, container, false);
        viewDataBinding.btBack.setOnClickListener(this);
        viewDataBinding.text.setOnClickListener(this);
        return viewDataBinding.getRoot();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.text:
                // ACTION_VIEW with a web address hands the page to whichever app handles links,
                // usually a browser. If no such app exists, startActivity throws
                // ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-privacy-policy-generator.firebaseapp.com/#")));
                break;
            default:
                break;
        }
    }
}
