// A plain stand-in for the RSLK robot, a Bluetooth LE device, built on Robolectric's Bluetooth
// shadows. It advertises its name and address to a running scan, answers one GATT connection with
// generic access, generic attribute, device information and its own service, in that order, keeps
// the mode and power the app writes, and computes each sensor read from its state.
package edu.gardevia.valvano.rslk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;

public class Robot {

  public int leftDistance, rightDistance, centerDistance; // IR distances in mm, set by whoever runs it
  public int bumps;                                        // bump bits, bit 0 = bumper 0
  public final BluetoothDevice device;
  public final BluetoothGattCharacteristic mode = characteristic(1, BluetoothGattCharacteristic.PROPERTY_WRITE);
  public final BluetoothGattCharacteristic power = characteristic(3, BluetoothGattCharacteristic.PROPERTY_WRITE);
  private final BluetoothGattCharacteristic bumpSwitch = characteristic(2, BluetoothGattCharacteristic.PROPERTY_READ);
  // left, right, center (big-endian 16 bits each), bump bits, the last mode written
  private final BluetoothGattCharacteristic sensor =
      new BluetoothGattCharacteristic(uuid(0xFFF4), BluetoothGattCharacteristic.PROPERTY_READ, 0) {
        @Override
        public byte[] getValue() {
          return new byte[] {(byte) (leftDistance >> 8), (byte) leftDistance,
              (byte) (rightDistance >> 8), (byte) rightDistance,
              (byte) (centerDistance >> 8), (byte) centerDistance, (byte) bumps, mode()};
        }
      };

  public Robot(String name, String address) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      int[] ids = {0x1800, 0x1801, 0x180A, 0xFFF0};
      for (int i = 0; i < ids.length; i++) {
        final int index = i;  // the shadow keeps services in a hash set: the hash fixes their order
        BluetoothGattService service = new BluetoothGattService(uuid(ids[i]), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
          @Override
          public int hashCode() {
            return index;
          }
        };
        if (i == 3) {
          for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {mode, bumpSwitch, power, sensor}) {
            service.addCharacteristic(c);
          }
        }
        shadowOf(gatt).addDiscoverableService(service);
      }
      new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    });
  }

  // tells each running scan that the robot is here
  public void advertise() {
    for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
      // Every callback gets a fixed signal strength of -50 and an empty scan record, whereas a
      // real advertisement carries its measured strength and advertising data.
      callback.onLeScan(device, -50, new byte[0]);
    }
  }

  // the last mode the app wrote, 0 (halt) before any
  public byte mode() {
    return mode.getValue() == null ? 0 : mode.getValue()[0];
  }

  private static BluetoothGattCharacteristic characteristic(int index, int property) {
    return new BluetoothGattCharacteristic(uuid(0xFFF0 + index), property, 0);
  }

  private static UUID uuid(int id) {
    return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
  }
}
