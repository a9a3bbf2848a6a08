package edu.gardevia.valvano.rslk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class RobotControlActivity extends DeviceControlActivity {

  public boolean mRunning;    // true if robot is moving
  public boolean mNitrous;    // normal or nitrous mode
  SeekBar rightSeekBar;         // GUI object, reloaded when mode changed
  SeekBar leftSeekBar;         // GUI object, reloaded when mode changed
  public int leftMotorValue = 1000;
  public int rightMotorValue=1000;
  public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
  public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
  private String mDeviceName;
  private String mDeviceAddress;
  private int JackiLeftDistance;  // left IR sensor distance in mm
  private int JackiRightDistance; // right IR sensor distance in mm
  private int JackiCenterDistance; // center IR sensor distance in mm
  private int JackiBumpSensors;   // six sensor values
  private int JackiMode;             // 0 = idle, 1= forward, 2= reverse, 3=Right Turn, 4=Left Turn
  private int oldJackiLeftDistance; // left IR sensor distance in mm
  private int oldJackiRightDistance; // right IR sensor distance in mm
  private int oldJackiCenterDistance; // center IR sensor distance in mm
  private int oldJackiBumpSensors;   // six sensor values
  private int oldJackiMode;          // last mode shown on screen

  // sets up the GUI for the robot named in the intent extras
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_robot_control);
    mRunning = false;
    mNitrous = false;
    // Zero baselines make the first differing reading update the screen.
    oldJackiBumpSensors = 0;
    oldJackiLeftDistance = 0;
    oldJackiCenterDistance = 0;
    oldJackiRightDistance = 0;
    oldJackiMode=0;
    final Intent intent = getIntent();
    mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
    mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
    getActionBar().setTitle(mDeviceName);         // put robot name on Action bar
    getActionBar().setDisplayHomeAsUpEnabled(true); // move back one level in app history
    TextView leftTextView = (TextView) findViewById(R.id.leftTextView);
    leftTextView.setText(String.format("%d",leftMotorValue ));
    leftSeekBar = ((SeekBar) findViewById(R.id.leftmotor));
    leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // Fires on every progress step, including programmatic changes, so each step writes the
        // power and requests a sensor read.
        leftMotorValue = progress;
        TextView left = (TextView) findViewById(R.id.leftTextView);
        left.setText(String.format("%d",leftMotorValue ));
        WritePower();
        // The screen is refreshed before the next read is requested, so the new reading appears on
        // a later callback.
        UpdateSensorStatus();   // show new data on screen
        ReadSensors();          // request more data from bluetooth
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
        UpdateSensorStatus();
        ReadSensors();
      }

      // Sends the final value once more after the drag ends.
      public void onStopTrackingTouch(SeekBar seekBar) {
        TextView left = (TextView) findViewById(R.id.leftTextView);
        left.setText(String.format("%d",leftMotorValue ));
        WritePower();
        UpdateSensorStatus();
        ReadSensors();
      }
    });
    TextView rightTextView = (TextView) findViewById(R.id.rightTextView);
    rightTextView.setText(String.format("%d",rightMotorValue));
    rightSeekBar = ((SeekBar) findViewById(R.id.rightmotor));
    rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        rightMotorValue = progress;
        TextView right = (TextView) findViewById(R.id.rightTextView);
        right.setText(String.format("%d",rightMotorValue ));
        WritePower();
        UpdateSensorStatus();   // show new data on screen
        ReadSensors();          // request more data from bluetooth
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
        UpdateSensorStatus();
        ReadSensors();
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        TextView right = (TextView) findViewById(R.id.rightTextView);
        right.setText(String.format("%d",rightMotorValue ));
        WritePower();
        UpdateSensorStatus();
        ReadSensors();
      }
    });
    TextView goTextView = (TextView) findViewById(R.id.go_button);
    goTextView.setText("Go");
  }

  // builds the action bar menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar, if it is present.
    getMenuInflater().inflate(R.menu.robot_control, menu);
    // Exactly one of the two mode items is visible. invalidateOptionsMenu() reruns this method
    // after each switch.
    if (!mNitrous) {                               // put correct menu button on ActionBar
      menu.findItem(R.id.menu_nitrous).setVisible(true);
      menu.findItem(R.id.menu_normal).setVisible(false);
    } else {
      menu.findItem(R.id.menu_nitrous).setVisible(false);
      menu.findItem(R.id.menu_normal).setVisible(true);
    }
    return true;
  }

  // called when a menu button is pushed on Action bar
  // changes between normal and nitrous modes
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    rightSeekBar = ((SeekBar) findViewById(R.id.rightmotor));
    leftSeekBar = ((SeekBar) findViewById(R.id.leftmotor));
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.menu_nitrous:
        mNitrous = true;
        // Nitrous mode allows up to 10000, and normal mode allows up to 5000. SeekBar clamps any
        // current progress that is above a lowered max.
        rightSeekBar.setMax(10000);
        leftSeekBar.setMax(10000);
        invalidateOptionsMenu();            // redo onCreateOptionsMenu()
        return true;
      case R.id.menu_normal:
        mNitrous = false;
        rightSeekBar.setMax(5000);
        leftSeekBar.setMax(5000);
        invalidateOptionsMenu();            // redo onCreateOptionsMenu()
        return true;
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  // called when "Go"/"Halt" button pushed in GUI
  public void onGoButtonPressed(View view) {
    // Must run before the mode characteristic is used, since that characteristic stays null until
    // first looked up.
    VerifyConnection();                  // make sure GATT characteristics are loaded
    TextView goTextView = (TextView) findViewById(R.id.go_button);
    if (!mRunning) {
      goTextView.setText("Halt");
      mRunning = true;
      byte[] b = {1};                       // move forward
      JackiModeCharacteristic.setValue(b);
      mBluetoothLeService.writeCharacteristic(JackiModeCharacteristic);
    } else {
      goTextView.setText("Go");
      mRunning = false;
      byte[] b = {0};                       // stop motor
      JackiModeCharacteristic.setValue(b);
      mBluetoothLeService.writeCharacteristic(JackiModeCharacteristic);
    }
    UpdateSensorStatus();
    ReadSensors();
  }

  // called when backward button pushed in GUI
  public void onBackButtonPressed(View view) {
    TextView goTextView = (TextView) findViewById(R.id.go_button);
    goTextView.setText("Go");
    // Clearing mRunning means the next Go press sends forward (1) rather than stop.
    mRunning = false;
    byte[] b = {2};                        // back up
    // Placed before setValue, because the characteristic may not be loaded yet.
    VerifyConnection();                   // make sure GATT characteristics are loaded
    JackiModeCharacteristic.setValue(b);
    mBluetoothLeService.writeCharacteristic(JackiModeCharacteristic);
    UpdateSensorStatus();
    ReadSensors();
  }
  public void onLeftButtonPressed(View view) {
    TextView goTextView = (TextView) findViewById(R.id.go_button);
    goTextView.setText("Go");
    mRunning = false;
    byte[] b = {4};                        // left turn
    VerifyConnection();                   // make sure GATT characteristics are loaded
    JackiModeCharacteristic.setValue(b);
    mBluetoothLeService.writeCharacteristic(JackiModeCharacteristic);
    UpdateSensorStatus();
    ReadSensors();
  }
  public void onRightButtonPressed(View view) {
    TextView goTextView = (TextView) findViewById(R.id.go_button);
    goTextView.setText("Go");
    mRunning = false;
    byte[] b = {3};                        // right turn
    VerifyConnection();                   // make sure GATT characteristics are loaded
    JackiModeCharacteristic.setValue(b);
    mBluetoothLeService.writeCharacteristic(JackiModeCharacteristic);
    UpdateSensorStatus();
    ReadSensors();
  }
  // looks up the robot's characteristics in the fourth GATT service on first use
  private void VerifyConnection(){
    // The characteristics are looked up only once. The sensor characteristic is checked because it
    // is assigned last, so a non-null value means all four were set. If fewer than four services
    // or characteristics are found, the get() calls throw.
    if(JackiSensorCharacteristic==null) {
      displayGattServices(mBluetoothLeService.getSupportedGattServices());
      // Within the fourth service, the characteristics are expected in the order mode, switch,
      // power, sensor.
      JackiModeCharacteristic = mGattCharacteristics.get(3).get(0);
      JackiSwitchCharacteristic = mGattCharacteristics.get(3).get(1);
      JackiPowerCharacteristic = mGattCharacteristics.get(3).get(2);
      JackiSensorCharacteristic = mGattCharacteristics.get(3).get(3);
    }
  }
  private void ReadSensors(){
    VerifyConnection();
    mBluetoothLeService.readCharacteristic(JackiSensorCharacteristic);
  }
  /**
   * Sends both motor powers as one 4-byte value, each as a big-endian 16-bit number, right motor
   * first. For example, 1000 (0x03E8) is sent as 0x03 then 0xE8, and 10000 (0x2710) as 0x27 then
   * 0x10. The largest seek bar value, 10000, fits in 16 bits, so the masks never drop any bits.
   */
  private void WritePower(){
    VerifyConnection();
    byte[] b = {0,0,0,0};         // right power high/low, then left power high/low
    b[3] = (byte) (leftMotorValue&0xFF);
    // Division happens before the mask, so this is (value/256)&0xFF, the high byte.
    b[2] = (byte) (leftMotorValue/256&0xFF);
    b[1] = (byte) (rightMotorValue&0xFF);
    b[0] = (byte) (rightMotorValue/256&0xFF);
    JackiPowerCharacteristic.setValue(b);
    mBluetoothLeService.writeCharacteristic(JackiPowerCharacteristic);
  }
  /**
   * Shows the values the service has already cached, not the result of the read that follows. Each
   * call therefore displays data from an earlier request.
   */
  private void UpdateSensorStatus(){
    JackiMode = mBluetoothLeService.getJackiMode();
    JackiLeftDistance = mBluetoothLeService.getJackiLeftDistance();
    JackiRightDistance = mBluetoothLeService.getJackiRightDistance();
    JackiCenterDistance = mBluetoothLeService.getJackiCenterDistance();
    JackiBumpSensors = mBluetoothLeService.getJackiBumpSensors();
    // The old values start at 0, so a first reading of exactly 0 leaves the text unchanged.
    if(JackiLeftDistance != oldJackiLeftDistance){   // changed
      TextView LRead = (TextView) findViewById(R.id.leftIRtextView);
      LRead.setText(String.format("%d mm", JackiLeftDistance));
      oldJackiLeftDistance = JackiLeftDistance;
    }
    if(JackiCenterDistance != oldJackiCenterDistance){   // changed
      TextView LRead = (TextView) findViewById(R.id.centerIRtextView);
      LRead.setText(String.format("%d mm", JackiCenterDistance));
      oldJackiCenterDistance = JackiCenterDistance;
    }
    if(JackiRightDistance != oldJackiRightDistance){   // changed
      TextView LRead = (TextView) findViewById(R.id.rightIRtextView);
      LRead.setText(String.format("%d mm", JackiRightDistance));
      oldJackiRightDistance = JackiRightDistance;
    }
    // The six bump bits map to 0x01 through 0x20, shown on switch0 through switch5. Only a change
    // from released to pressed counts as a crash, so releasing a switch updates the switches
    // without a toast.
    if(JackiBumpSensors != oldJackiBumpSensors){   // any sensor has changed, crash
      boolean crash = false;
      // Digits are appended for each newly pressed sensor. For example, sensors 0 and 2 pressed
      // together give "Crash at 02".
      String message = "Crash at ";
      Switch sw = (Switch) findViewById(R.id.switch0);
      if((JackiBumpSensors&0x01) == 0x01){
        sw.setChecked(true);
        if((oldJackiBumpSensors&0x01)==0){  // changed from unpressed to pressed
          message = message + "0"; crash = true;
        }
      }
      else{
        sw.setChecked(false);
      }
      sw = ((Switch) findViewById(R.id.switch1));
      if((JackiBumpSensors&0x02) == 0x02){
        sw.setChecked(true);
        if((oldJackiBumpSensors&0x02)==0){  // changed from unpressed to pressed
          message = message + "1"; crash = true;
        }
      }
      else{
        sw.setChecked(false);
      }
      sw = (Switch) findViewById(R.id.switch2);
      if((JackiBumpSensors&0x04) == 0x04){
        sw.setChecked(true);
        if((oldJackiBumpSensors&0x04)==0){  // changed from unpressed to pressed
          message = message + "2"; crash = true;
        }
      }
      else{
        sw.setChecked(false);
      }
      sw = (Switch) findViewById(R.id.switch3);
      if((JackiBumpSensors&0x08) == 0x08){
        sw.setChecked(true);
        if((oldJackiBumpSensors&0x08)==0){  // changed from unpressed to pressed
          message = message + "3"; crash = true;
        }
      }
      else{
        sw.setChecked(false);
      }
      sw = (Switch) findViewById(R.id.switch4);
      if((JackiBumpSensors&0x10) == 0x10){
        sw.setChecked(true);
        if((oldJackiBumpSensors&0x10)==0){  // changed from unpressed to pressed
          message = message + "4"; crash = true;
        }
      }
      else{
        sw.setChecked(false);
      }
      sw = (Switch) findViewById(R.id.switch5);
      if((JackiBumpSensors&0x20) == 0x20){
        sw.setChecked(true);
        if((oldJackiBumpSensors&0x20)==0){  // changed from unpressed to pressed
          message = message + "5"; crash = true;
        }
      }
      else{
        sw.setChecked(false);
      }
      oldJackiBumpSensors = JackiBumpSensors;
      // This resets only the local Go/Halt state; no mode value is written to the robot here.
      if(crash){
        TextView goTextView = (TextView) findViewById(R.id.go_button);
        goTextView.setText("Go");
        mRunning = false;
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
      }
    }
    // Uses the same mode codes the buttons write: 0 halt, 1 forward, 2 back, 3 right, 4 left. Any
    // other value shows "Error".
    if (JackiMode!=oldJackiMode){
    TextView m = (TextView) findViewById(R.id.status);
      if(JackiMode==0){
        m.setText("Halted");
      }else if(JackiMode==1){
        m.setText("Running");
      }else if(JackiMode==2){
        m.setText("Back");
      }else if(JackiMode==3){
        m.setText("Hard right");
      }else if(JackiMode==4){
        m.setText("Hard left");
      }else{
        m.setText("Error");}

      oldJackiMode=JackiMode;
    }
  }

  public void onValvanoClick(View view) {
    Toast.makeText(this,
            "http://robotics.example/",
            Toast.LENGTH_LONG).show();
  }
}
