package com.welvazo.baseilertu;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: lets TabHost and its TabSpec run their own framework code, as on a device. Robolectric's
 * default shadows keep the tabs in a list of their own, so the TabWidget never gets its indicators.
 * Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
