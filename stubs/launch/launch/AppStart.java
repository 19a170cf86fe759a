// The app's start under Robolectric: mvn -q test -Dtest=AppStart [-Dactivity=CLASS] [-Dtab=N]
// Starts the manifest's LAUNCHER activity (or the named registered activity, as the system starts
// one), and for a tab home also its tab's activity (Robolectric starts no tab children), prints
// the texts each screen shows and writes a PNG screenshot of each to target/screens/.
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun.server();
		Intent intent;
		String name = System.getProperty("activity", "");
		if (name.isEmpty()) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		}
		Activity activity = show(intent);
		if (activity instanceof TabActivity) {
			TabHost tabs = ((TabActivity) activity).getTabHost();
			tabs.setCurrentTab(Integer.parseInt(System.getProperty("tab", "0")));
			show(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent());
		}
	}

	private Activity show(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		AppRun.settle();
		String simple = activity.getClass().getSimpleName();
		System.out.println("== " + simple);
		for (String text : AppRun.texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		File png = AppRun.screenshot(activity, new File(System.getProperty("screens"), simple + ".png"));
		System.out.println("[screenshot] " + png);
		return activity;
	}
}
