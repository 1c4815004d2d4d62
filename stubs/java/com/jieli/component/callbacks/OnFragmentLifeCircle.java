// Stand-in for OnFragmentLifeCircle of the Jieli component library (com.jieli.component), which
// no registry serves. A class with empty hooks, since the app's overrides call super.
package com.jieli.component.callbacks;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class OnFragmentLifeCircle {

    /** Called from Jl_BaseFragment.onActivityCreated. */
    public void onActivityCreated(Fragment fragment, Activity activity) {
    }

    /** Called when a hidden Jl_BaseFragment is shown again. */
    public void onShow(Fragment fragment, Activity activity) {
    }
}
