// Stand-in for the device that hosts the app, which is not available here.
package dorlaren.android.sanctuarypark;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the device that hosts the app: a device with Play services, on which OnTimeActivity
 * is created, started and resumed, and left to run against the forecast server (run.seconds, 40 by
 * default). What the map shows is written to the log, which goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		ActivityController<OnTimeActivity> controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
		long end = System.nanoTime() + Long.getLong("run.seconds", 40) * 1000000000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		controller.pause().stop().destroy();
	}
}
