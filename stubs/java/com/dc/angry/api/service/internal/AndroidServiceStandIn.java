package com.dc.angry.api.service.internal;

import android.app.Activity;

import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * Stand-in for the host's Android service: answers the Activity the host made it with.
 */
@ServiceProvider(IAndroidService.class)
public class AndroidServiceStandIn implements IAndroidService {
    private final Activity activity;

    public AndroidServiceStandIn(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}
