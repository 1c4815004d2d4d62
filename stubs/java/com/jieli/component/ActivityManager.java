// Stand-in for ActivityManager of the Jieli component library (com.jieli.component), which no
// registry serves. Follows the app's activities through the lifecycle callbacks.
package com.jieli.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    private static ActivityManager sInstance;
    private final List<Activity> mActivities = new ArrayList<>();
    private Activity mCurrentActivity;

    public static void init(Application application) {
        sInstance = new ActivityManager();
        application.registerActivityLifecycleCallbacks(sInstance);
    }

    public static ActivityManager getInstance() {
        return sInstance;
    }

    /** The last created activity that is not destroyed yet. */
    public Activity getTopActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    /** The resumed activity, or null between a pause and the next resume. */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void popAllActivity() {
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mCurrentActivity == activity) mCurrentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
        if (mCurrentActivity == activity) mCurrentActivity = null;
    }
}
