/*
 * Declares no shadowed methods, so once these classes are registered as shadows, calls on TabHost
 * and TabSpec reach the framework's own code.
 */
package com.garvaro.support;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow fakes the tabs (no indicator views); these empty shadows let
 * the real TabHost and TabSpec run, as the pager screens need.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
