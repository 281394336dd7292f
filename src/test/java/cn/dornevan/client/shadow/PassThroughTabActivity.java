package cn.dornevan.client.shadow;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host shim: lets the real TabActivity run. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class PassThroughTabActivity extends PassThroughActivityGroup {
}
