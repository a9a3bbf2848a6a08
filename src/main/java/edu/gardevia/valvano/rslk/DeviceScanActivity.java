/*
 * Scans for Bluetooth LE devices while the screen is in front and shows each device found as a
 * list row of its name and address. The scan callback hops to the UI thread before touching
 * mDevices and the adapter, which keeps the two lists in step so that row i is device i. Scanning
 * starts in onResume and stops in onPause or on a tap. A tap passes the chosen device's name and
 * address to RobotControlActivity.
 */
package edu.gardevia.valvano.rslk;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

// The start screen: lists the Bluetooth LE robots found while it is in front
public class DeviceScanActivity extends ListActivity {

  private final List<BluetoothDevice> mDevices = new ArrayList<>();
  private ArrayAdapter<String> mAdapter;

  private final BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord) ->
      runOnUiThread(() -> {
        // BluetoothDevice equality compares addresses, so repeated advertisements from one robot
        // add a single row.
        if (!mDevices.contains(device)) {   // each robot once
          mDevices.add(device);
          // A device without a name shows as "null" followed by its address.
          mAdapter.add(device.getName() + "\n" + device.getAddress());
        }
      });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    setListAdapter(mAdapter);
    // a scan needs location at target SDK 30
    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // stopLeScan needs this same callback object, which is why it is held in a field.
    BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
  }

  @Override
  protected void onPause() {
    super.onPause();
    BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
  }

  // opens the control screen for the robot tapped
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // position can index mDevices directly because rows and devices are always added together.
    BluetoothDevice device = mDevices.get(position);
    // Stopping here ends the scan before the control screen opens; the later onPause stops the
    // same callback again.
    BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
    Intent intent = new Intent(this, RobotControlActivity.class);
    intent.putExtra(RobotControlActivity.EXTRAS_DEVICE_NAME, device.getName());
    intent.putExtra(RobotControlActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
    startActivity(intent);
  }
}
