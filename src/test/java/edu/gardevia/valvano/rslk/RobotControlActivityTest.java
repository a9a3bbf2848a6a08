/*
 * Drives RobotControlActivity against the simulated robot and checks both what reaches the robot
 * and what the screen shows. The @Before step opens the screen with the robot's name and address.
 * It idles the main looper so that binding, connection and service discovery have finished before
 * each test. Buttons are found by their visible text. Writes are checked by reading back the mode
 * and power characteristics the robot stores. Sensor values are checked through the views, which
 * show the reading fetched by the action before.
 */
package edu.gardevia.valvano.rslk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RobotControlActivityTest {

  private Robot robot;
  private ActivityController<RobotControlActivity> controller;
  private RobotControlActivity activity;

  @Before
  public void open() {
    robot = new Robot("RSLK", "A0:E6:F8:00:00:01");
    Intent intent = new Intent()
        .putExtra(RobotControlActivity.EXTRAS_DEVICE_NAME, "RSLK")
        .putExtra(RobotControlActivity.EXTRAS_DEVICE_ADDRESS, "A0:E6:F8:00:00:01");
    controller = Robolectric.buildActivity(RobotControlActivity.class, intent).setup();
    shadowOf(getMainLooper()).idle();
    activity = controller.get();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * findViewsWithText matches any view whose text contains word, ignoring case, and the first
   * match is clicked, so a word must not also appear in an earlier view.
   */
  private void click(String word) {
    ArrayList<View> views = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
    views.get(0).performClick();
  }

  private SeekBar seekBar(int id) {
    return activity.findViewById(id);
  }

  @Test
  public void opensAndConnects() {
    assertEquals("RSLK", activity.getActionBar().getTitle());
    assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertEquals("1000", text(R.id.leftTextView));
    assertEquals("1000", text(R.id.rightTextView));
    assertEquals("Go", text(R.id.go_button));
    assertEquals(4, activity.mBluetoothLeService.getSupportedGattServices().size());
  }

  @Test
  public void goHalt() {
    click("Go");
    // Go writes mode 1 (forward); robot.mode() returns the last byte written to the mode
    // characteristic.
    assertEquals(1, robot.mode());
    assertEquals("Halt", text(R.id.go_button));
    click("Halt");
    assertEquals(0, robot.mode());
    assertEquals("Go", text(R.id.go_button));
  }

  @Test
  public void backLeftRight() {
    String[] words = {"Back", "Left", "Right"};
    // Modes in the robot's numbering: Back 2 (reverse), Left 4 (left turn), Right 3 (right turn).
    int[] modes = {2, 4, 3};
    for (int i = 0; i < 3; i++) {
      // Go comes first each time, so each direction is tried from the running state and must turn
      // the button back to Go.
      click("Go");
      click(words[i]);
      assertEquals(modes[i], robot.mode());
      assertEquals("Go", text(R.id.go_button));
    }
  }

  @Test
  public void motorPower() {
    seekBar(R.id.leftmotor).setProgress(300);
    assertEquals("300", text(R.id.leftTextView));
    seekBar(R.id.rightmotor).setProgress(2000);
    assertEquals("2000", text(R.id.rightTextView));
    // Power is written right first, then left, each as big-endian 16 bits: 2000 = 0x07D0 and 300 =
    // 0x012C.
    assertArrayEquals(new byte[] {0x07, (byte) 0xD0, 0x01, 0x2C}, robot.power.getValue());
  }

  // the screen shows the reading taken by the action before
  @Test
  public void sensors() {
    robot.leftDistance = 120;
    robot.centerDistance = 300;
    robot.rightDistance = 1000;
    // 0x05 sets bits 0 and 2: bumpers 0 and 2 are pressed and bumper 1 is not, matching switches 0
    // and 2 checked below.
    robot.bumps = 0x05;
    click("Go");
    // Moving a slider is a second action, so the views now show the reading fetched by the Go
    // click.
    seekBar(R.id.leftmotor).setProgress(1);
    assertEquals("120 mm", text(R.id.leftIRtextView));
    assertEquals("300 mm", text(R.id.centerIRtextView));
    assertEquals("1000 mm", text(R.id.rightIRtextView));
    assertTrue(((Switch) activity.findViewById(R.id.switch0)).isChecked());
    assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
    assertTrue(((Switch) activity.findViewById(R.id.switch2)).isChecked());
    assertEquals("Crash at 02", ShadowToast.getTextOfLatestToast());
    assertEquals("Go", text(R.id.go_button));
    assertEquals("Running", text(R.id.status));

    // a bumper let go is no crash; an unknown mode is an error
    ShadowToast.reset();
    // 0x04 releases bumper 0 and keeps bumper 2 pressed, so no new bumper goes down and no crash
    // toast may appear.
    robot.bumps = 0x04;
    click("Left");
    // Right is the second action, so the views show the reading fetched on Left, with bumps 0x04
    // and mode 4 shown as "Hard left".
    click("Right");
    assertFalse(((Switch) activity.findViewById(R.id.switch0)).isChecked());
    assertEquals(null, ShadowToast.getLatestToast());
    assertEquals("Hard left", text(R.id.status));
    // Setting the stored mode directly gives the next reads a mode byte of 9, outside 0..4.
    robot.mode.setValue(new byte[] {9});
    seekBar(R.id.leftmotor).setProgress(2);
    // Two slider moves are needed: the first shows the reading taken before the mode became 9, the
    // second the reading with mode 9.
    seekBar(R.id.leftmotor).setProgress(3);
    assertEquals("Error", text(R.id.status));
  }

  @Test
  public void nitrousNormal() {
    // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
    Menu menu = new PopupMenu(activity, null).getMenu();
    activity.onCreateOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.menu_nitrous).isVisible());
    assertFalse(menu.findItem(R.id.menu_normal).isVisible());
    shadowOf(activity).clickMenuItem(R.id.menu_nitrous);
    // Nitrous raises both slider maxima to 10000, and the menu then offers Normal in place of
    // Nitrous.
    assertEquals(10000, seekBar(R.id.leftmotor).getMax());
    assertEquals(10000, seekBar(R.id.rightmotor).getMax());
    menu = new PopupMenu(activity, null).getMenu();
    activity.onCreateOptionsMenu(menu);
    assertFalse(menu.findItem(R.id.menu_nitrous).isVisible());
    assertTrue(menu.findItem(R.id.menu_normal).isVisible());

    // back to normal, a power above 5000 is cut to 5000 and written
    seekBar(R.id.rightmotor).setProgress(8000);
    shadowOf(activity).clickMenuItem(R.id.menu_normal);
    assertEquals(5000, seekBar(R.id.leftmotor).getMax());
    assertEquals("5000", text(R.id.rightTextView));
    // The right power of 8000 is cut to 5000 = 0x1388, and the left keeps its starting 1000 =
    // 0x03E8.
    assertArrayEquals(new byte[] {0x13, (byte) 0x88, 0x03, (byte) 0xE8}, robot.power.getValue());
  }

  @Test
  public void upClosesConnection() {
    // The device's shadow keeps every GATT connection opened on it; the first is the one this
    // screen made.
    BluetoothGatt gatt = shadowOf(robot.device).getBluetoothGatts().get(0);
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
    // Up only finishes the activity; driving it through destroy makes it unbind, and the service's
    // onUnbind then closes the GATT connection.
    controller.pause().stop().destroy();
    shadowOf(getMainLooper()).idle();
    assertTrue(shadowOf(gatt).isClosed());
  }

  @Test
  public void valvanoLink() {
    click("Valvano");
    assertEquals("http://robotics.example/", ShadowToast.getTextOfLatestToast());
  }
}
