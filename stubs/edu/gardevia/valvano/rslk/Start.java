// The host's part, with Robolectric as the host: switches the robot stand-in on, launches the
// launcher activity as Android would, lets the robot advertise and prints what the start screen
// lists. Run it with: mvn -q test -Dtest=Start 2>/dev/null
package edu.gardevia.valvano.rslk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Robot robot = new Robot("RSLK", "A0:E6:F8:00:00:01");
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends ListActivity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(ListActivity.class);
    ListActivity screen = Robolectric.buildActivity(launcher, launch).setup().get();
    robot.advertise();
    shadowOf(getMainLooper()).idle();
    ListAdapter list = screen.getListAdapter();
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println(list.getItem(i));
    }
  }
}
