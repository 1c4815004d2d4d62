// Stand-in for Jl_BaseFragment of the Jieli component library (com.jieli.component), which no
// registry serves. Base fragment: a bundle, life-circle hooks, hide/show switching in the
// activity's fragment manager, a network hook (fed by Jl_BaseActivity) and toasts.
package com.jieli.component.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jieli.component.callbacks.OnFragmentLifeCircle;
import com.jieli.component.utils.ToastUtil;

public class Jl_BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    private Bundle mBundle;
    private OnFragmentLifeCircle mOnFragmentLifeCircle;

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setOnFragmentLifeCircle(OnFragmentLifeCircle onFragmentLifeCircle) {
        mOnFragmentLifeCircle = onFragmentLifeCircle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mOnFragmentLifeCircle != null) mOnFragmentLifeCircle.onActivityCreated(this, getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && mOnFragmentLifeCircle != null) mOnFragmentLifeCircle.onShow(this, getActivity());
    }

    protected void onNetworkAvailableChange(boolean isAvailable, int netType) {
    }

    public void showToastShort(int resId) {
        ToastUtil.showToastShort(resId);
    }

    public void showToastShort(String msg) {
        ToastUtil.showToastShort(msg);
    }

    /** Like Jl_BaseActivity.changeFragment, on the activity's fragment manager. */
    public void changeFragment(int containerId, Fragment fragment, String tag) {
        Jl_BaseActivity.switchFragment(getActivity().getSupportFragmentManager(), containerId, null, fragment, tag);
    }
}
