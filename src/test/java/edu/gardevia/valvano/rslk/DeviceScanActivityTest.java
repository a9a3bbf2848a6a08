/*
 * Runs the scan screen under Robolectric with a simulated robot and checks that two advertisements
 * from one robot give a single list row. It then taps that row and follows the started intent into
 * RobotControlActivity. There it checks the title and the four services found after connecting.
 */
package edu.gardevia.valvano.rslk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

  @Test
  public void listsRobotAndOpensItsControlScreen() {
    Robot robot = new Robot("RSLK", "A0:E6:F8:00:00:01");
    DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
    robot.advertise();
    robot.advertise();
    // The scan callback posts to the main thread, so the looper must be idled before the list is
    // checked.
    shadowOf(getMainLooper()).idle();
    assertEquals(1, scan.getListAdapter().getCount());
    assertEquals("RSLK\nA0:E6:F8:00:00:01", scan.getListAdapter().getItem(0));

    shadowOf(scan.getListView()).performItemClick(0);
    // The tap must have removed the scan callback, leaving no scan running.
    assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    Intent intent = shadowOf(scan).getNextStartedActivity();
    assertEquals(RobotControlActivity.class.getName(), intent.getComponent().getClassName());
    RobotControlActivity control = Robolectric.buildActivity(RobotControlActivity.class, intent).setup().get();
    // Idling delivers the service binding and the robot's posted connection, after which discovery
    // has filled the service list.
    shadowOf(getMainLooper()).idle();
    assertEquals("RSLK", control.getActionBar().getTitle());
    assertEquals(4, control.mBluetoothLeService.getSupportedGattServices().size());
  }
}
