package cn.dornevan.client.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host shim: lets the real TabHost.TabSpec run. */
@Implements(TabHost.TabSpec.class)
public class PassThroughTabSpec {
}
