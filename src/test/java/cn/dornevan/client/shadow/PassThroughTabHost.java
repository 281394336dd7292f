package cn.dornevan.client.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host shim: lets the real TabHost run instead of Robolectric's recording fake. */
@Implements(TabHost.class)
public class PassThroughTabHost extends ShadowViewGroup {
}
