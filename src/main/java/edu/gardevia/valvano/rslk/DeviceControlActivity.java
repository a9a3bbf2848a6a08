/*
 * Base screen for a chosen robot. It reads the robot's address from the launching intent, binds
 * BluetoothLeService, and tells the service to connect to that address once the binding is
 * delivered. Extending screens reach the service through mBluetoothLeService, which is null until
 * onServiceConnected and again after onDestroy. They fill mGattCharacteristics from the service
 * list through displayGattServices.
 */
package edu.gardevia.valvano.rslk;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;

// Binds BluetoothLeService and connects it to the robot named in the intent extras
public class DeviceControlActivity extends Activity {

  protected BluetoothLeService mBluetoothLeService;
  // the characteristics of each GATT service, in the order of the services
  protected List<List<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
  protected BluetoothGattCharacteristic JackiModeCharacteristic;
  protected BluetoothGattCharacteristic JackiSwitchCharacteristic;
  protected BluetoothGattCharacteristic JackiPowerCharacteristic;
  protected BluetoothGattCharacteristic JackiSensorCharacteristic;
  private String mDeviceAddress;

  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
      // Connecting has to wait until here because the service object exists only once the binding
      // is delivered; mDeviceAddress is already set, since onCreate stores it before binding.
      mBluetoothLeService.connect(mDeviceAddress);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mBluetoothLeService = null;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDeviceAddress = getIntent().getStringExtra(RobotControlActivity.EXTRAS_DEVICE_ADDRESS);
    // BIND_AUTO_CREATE starts the service if it is not running, and the connection arrives later
    // through mServiceConnection.
    bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unbinding lets the service close its GATT connection in onUnbind once no client is bound.
    unbindService(mServiceConnection);
    mBluetoothLeService = null;
  }

  // keeps the characteristics of each service the robot presents
  protected void displayGattServices(List<BluetoothGattService> gattServices) {
    if (gattServices == null) return;
    // A fresh list on each call, so a repeated discovery replaces the old lists, while a null
    // service list leaves the previous lists in place. Index i holds the characteristics of
    // service i, so four services give four inner lists.
    mGattCharacteristics = new ArrayList<>();
    for (BluetoothGattService gattService : gattServices) {
      mGattCharacteristics.add(gattService.getCharacteristics());
    }
  }
}
