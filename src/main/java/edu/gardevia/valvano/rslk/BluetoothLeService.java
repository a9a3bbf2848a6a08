/*
 * Keeps one GATT connection to a robot and caches the last sensor packet read from it as five
 * integers. A screen binds the service through LocalBinder and calls connect with an address. The
 * GATT callback then starts service discovery once the link is up, after which the screen fetches
 * the services and asks for characteristic reads and writes. Each completed read overwrites the
 * cached fields, which the getters return, and all of them are 0 before the first read.
 * readCharacteristic and writeCharacteristic need connect to have run and the service not yet to
 * be unbound, because unbinding closes and drops the connection.
 */
package edu.gardevia.valvano.rslk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import java.util.List;

// Holds the GATT connection to one robot and the last sensor reading it sent
public class BluetoothLeService extends Service {

  private BluetoothGatt mBluetoothGatt;
  private int JackiLeftDistance;   // left IR sensor distance in mm
  private int JackiRightDistance;  // right IR sensor distance in mm
  private int JackiCenterDistance; // center IR sensor distance in mm
  private int JackiBumpSensors;    // six bump bits
  private int JackiMode;           // 0 = idle, 1= forward, 2= reverse, 3=Right Turn, 4=Left Turn

  public class LocalBinder extends Binder {
    BluetoothLeService getService() {
      return BluetoothLeService.this;
    }
  }

  private final IBinder mBinder = new LocalBinder();

  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        // Discovery is requested only on connect; a disconnect or any other state change leaves
        // the fields and the connection as they are.
        gatt.discoverServices();
      }
    }

    // the sensor value: left, right, center distance (big-endian 16 bits each), bump bits, mode
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
      // Every characteristic read lands here, and the value is fetched before the status check, so
      // any successful read is decoded as an eight-byte sensor packet.
      byte[] b = c.getValue();
      if (status == BluetoothGatt.GATT_SUCCESS) {
        // Masking with 0xFF turns each signed byte into 0..255 before combining, so bytes 0x03,
        // 0xE8 give 3*256 + 232 = 1000 mm.
        JackiLeftDistance = (b[0]&0xFF)*256 + (b[1]&0xFF);
        JackiRightDistance = (b[2]&0xFF)*256 + (b[3]&0xFF);
        JackiCenterDistance = (b[4]&0xFF)*256 + (b[5]&0xFF);
        // Bump bits and mode are single unsigned bytes, 0..255.
        JackiBumpSensors = b[6]&0xFF;
        JackiMode = b[7]&0xFF;
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  // the screen has let go of the service: drop the robot
  @Override
  public boolean onUnbind(Intent intent) {
    if (mBluetoothGatt != null) {
      mBluetoothGatt.close();
      mBluetoothGatt = null;
    }
    return super.onUnbind(intent);
  }

  // opens the GATT connection to the robot at this address; services are discovered once connected
  public void connect(String address) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With autoConnect false this is a direct connection attempt; mGattCallback receives its state
    // changes and reads.
    mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
  }

  public List<BluetoothGattService> getSupportedGattServices() {
    // Null before connect and after unbind; the list holds only what discovery has found so far.
    return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
  }

  public void readCharacteristic(BluetoothGattCharacteristic c) {
    // The read is asynchronous: the getters change only when onCharacteristicRead runs, so a
    // getter called right after this still returns the previous reading.
    mBluetoothGatt.readCharacteristic(c);
  }

  public void writeCharacteristic(BluetoothGattCharacteristic c) {
    // Sends whatever value the caller set on c beforehand.
    mBluetoothGatt.writeCharacteristic(c);
  }

  public int getJackiMode() { return JackiMode; }
  public int getJackiLeftDistance() { return JackiLeftDistance; }
  public int getJackiRightDistance() { return JackiRightDistance; }
  public int getJackiCenterDistance() { return JackiCenterDistance; }
  public int getJackiBumpSensors() { return JackiBumpSensors; }
}
