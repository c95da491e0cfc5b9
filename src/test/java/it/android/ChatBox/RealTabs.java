package it.android.ChatBox;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows that run Android's own TabActivity, TabHost and TabSpec, in place of Robolectric's
 * stand-ins for them (a detached TabHost whose tabs have no indicator views); named in
 * robolectric.properties.
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
