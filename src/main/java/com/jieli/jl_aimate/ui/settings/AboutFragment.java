/*
 * Shows the about screen. onCreateView inflates the layout, keeps the version label and sets the
 * logo. onActivityCreated then titles the host GenericActivity's top bar and fills in the label.
 */
package com.jieli.jl_aimate.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.component.utils.SystemUtil;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.base.BaseFragment;

/**
 * <p>关于界面. </p>
 */

public class AboutFragment extends BaseFragment {
    private TextView tvVersion;// 版本号

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Kept in a field because updateVersion fills it later, in onActivityCreated, which the
        // lifecycle runs after this method.
        tvVersion = view.findViewById(R.id.about_version_tv);
        ImageView logoIv = view.findViewById(R.id.about_logo);
        logoIv.setImageResource(R.mipmap.ic_logo_yichan);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateTopBar();
        updateVersion();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void updateVersion() {
        // The app's version name gets a "V" prefix, so a version name of 1.2.0 shows as V1.2.0.
        String version = "V" + SystemUtil.getVersioName(getContext());
        tvVersion.setText(version);
    }

    private void updateTopBar() {
        // Skipped when the fragment has no activity; otherwise it sets the title and hides the
        // bar's right icon.
        if (getActivity() != null) {
            ((GenericActivity) getActivity()).updateTopBar(getString(com.jieli.ai_commonlib.R.string.about));
            ((GenericActivity) getActivity()).updateRightIvStatus(false);
        }
    }
}
