/*
 * Shadows Activity so that getParent falls back to the real object's mParent field when the shadow
 * reports none. Child activities that a LocalActivityManager starts inside a tab can then find
 * their host.
 */
package cn.dornevan.client.shadow;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host shim: a tab's child activity reports the TabActivity that LocalActivityManager gave it. */
@Implements(Activity.class)
public class ParentActivityShadow extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
