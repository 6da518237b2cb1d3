package com.dc.angry.api.service.internal;

import android.app.Activity;

/**
 * Stand-in for the host SDK's access to the game's Activity.
 */
public interface IAndroidService {
    Activity getActivity();
}
