/*
 * Wraps one Modbus RTU drive unit reached through a shared ModbusCommTask. poll reads a block of
 * status registers and caches decoded frequency, speed, voltage, torque and mode values.
 * setRunning and writeToCommandRegister send single-register writes to the control command
 * register. Those three methods are synchronized, so a status read and a command write never
 * interleave on the same object. The cached values are volatile, so the getters can read them from
 * other threads without locking. With no comm task, poll does nothing and writes return false.
 */
package Model;

import Controller.MainGuiController;

import java.util.Arrays;

public class DialDrive {
    private byte id = 10;
    private MainGuiController.ModbusCommTask mb = null;
    private volatile double cmdHz = 0;
    private volatile double realHz = 0;
    private volatile double rpm = 0;
    private volatile double torque = 0;
    private volatile boolean manualMode = false;
    private volatile boolean runningForward = true;
    public volatile double dcBusVoltage = 0;
    public volatile double outputVoltage = 0;
    /**
     * Stays -1 until the first accepted poll. It is used only inside poll to decode the direction
     * and mode bits.
     */
    private long  controlStatus = -1;

    final DFUtilities.MBRegister errorReg = new DFUtilities.MBRegister(0x611);
    final DFUtilities.MBRegister controlCommandReg = new DFUtilities.MBRegister(0x2000);
    final DFUtilities.MBRegister controlFreqReg = new DFUtilities.MBRegister(0x2001);
    final DFUtilities.MBRegister statusErrorReg = new DFUtilities.MBRegister(0x2100);
    final DFUtilities.MBRegister statusStateReg = new DFUtilities.MBRegister(0x2101);// 1
    final DFUtilities.MBRegister statusFreqCmdReg = new DFUtilities.MBRegister(0x2102);// 2
    final DFUtilities.MBRegister statusRealFreqReg = new DFUtilities.MBRegister(0x2103);// 3
    final DFUtilities.MBRegister statusTorqueReg = new DFUtilities.MBRegister(0x210b);// 0xb



    public DialDrive(byte id, MainGuiController.ModbusCommTask t) {
        this.id = id;
        mb = t;
    }

    public synchronized void poll(){
        if(mb == null){
            return;
        }

        // One request reads 11 consecutive words starting at 0x2101, so values[i] holds register
        // 0x2101 + i and values[10] is 0x210B.
        byte[] res = mb.modbusSendMsg(DFUtilities.modbusReadRegRTU(id, statusStateReg, 11));// length of 11
        if(res == null){
            return;
        }
        int[] values = DFUtilities.readBackRegResponse(id, res);
        // Both sentinel codes are at or below FAILED_RTU_RESPONSE, so this test drops failed or
        // short replies and keeps every cached value from the previous poll.
        if(values != null && values[0] > DFUtilities.FAILED_RTU_RESPONSE && values.length ==11){
            controlStatus = Integer.toUnsignedLong(values[0]); // status word 1
            // Frequencies arrive in hundredths of a hertz: 6000 means 60.00 Hz, which gives an rpm
            // of about 80 below.
            cmdHz = values[1]/100.0; //status word 2
            realHz = values[2]/100.0; //status word 3
            rpm = realHz*1.333333333333333; // ratio factor
            dcBusVoltage  = values[4]/10.0 ;//status word 5
            outputVoltage = values[5]/10.0;//status word 6
            torque = values[10]/10.0;// status word 11 (#b)
            // Takes bits 3 and 4 of the status word: 0b01000 gives ct 1, which counts as not
            // running forward.
            long ct = 0x03 & (controlStatus >> 3);//control status
            runningForward =  ct== 0  || ct == 2 ;// 0 for forward, or 2 for decel;
            manualMode =  (0x01 & (controlStatus >> 9))==1;//bit 9 is manual mode if 1;
        }

    }

    //returns true on success else false
    public synchronized boolean setRunning(boolean run){
        // Stopping writes 1 (bit 0 only) and running writes 2 (bit 1 only), so the two bits are
        // never set together.
        int cmd = 1;
        if(run){
            cmd = cmd<<1;//set bit 1 to run
        }
        return writeToCommandRegister(cmd);
    }

    //the command should be between 0 and 65535 -> function 06h
    public synchronized boolean writeToCommandRegister(int cmd){
        if(mb == null){
            return false;
        }
        byte[] inputMessage = DFUtilities.modbusWriteSingleRegRTU(id,controlCommandReg, cmd);
        byte[] response = mb.modbusSendMsg(inputMessage);
        // A successful function 06 reply echoes the request, so any difference, or a null reply,
        // returns false.
        return (Arrays.compare(inputMessage,response) ==0);
    }

    public double getCmdHz(){
        return cmdHz;
    }

    public double getRealHz() {
        return realHz;
    }

    public double hzToRpm(double hz){
        // Uses a factor of 1.5, so 60 Hz gives 90.
        return hz * 1.5;
    }

    public double getRpm() {
        return rpm;
    }

    public double getTorque() {
        return torque;
    }
}
