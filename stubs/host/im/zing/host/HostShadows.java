package im.zing.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for Robolectric: these shadows let the framework's own TabActivity, TabHost and
 * ActivityGroup run, so that Home shows its tabs' activities as a phone does (Robolectric's
 * defaults never start them), and where Robolectric is stricter than the platform it follows the
 * platform. robolectric.properties registers them.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ChildActivity {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ChildActivity {}

	/**
	 * A tab's activity has the parent that its ActivityGroup gave it, and its finish() goes to that
	 * parent's finishFromChild, as on the platform; Robolectric gives none and only marks it finished.
	 */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@Override
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Override
		protected void finish() {
			if (getParent() == null)
				super.finish();
			else
				getParent().finishFromChild(realActivity);
		}
	}

	/**
	 * Robolectric refuses every implicit service intent; the framework does so only from target
	 * SDK 21 on, and this app targets 10.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ServiceIntentRule extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(intent);
		}
	}

	/**
	 * Robolectric's package manager has no sandbox package, which this check asks for.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
