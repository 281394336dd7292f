package cn.dornevan.client.shadow;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host shim: lets the real ActivityGroup (and its LocalActivityManager) run. */
@Implements(ActivityGroup.class)
public class PassThroughActivityGroup extends ParentActivityShadow {
}
