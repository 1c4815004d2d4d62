package com.jieli.jl_aimate.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.jl_aimate.MainApplication;

/**
 * 基础Fragment
 */
public class BaseFragment extends Jl_BaseFragment {
    protected String tag = getClass().getSimpleName();
    protected MainApplication mApplication;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the subclass's own onCreate code runs, which uses it right after super.
        mApplication = MainApplication.getApplication();
    }
}
