package Model;

import Controller.MainGuiController;

import java.util.Arrays;

/**
 * Speeds are kept in drive units: setHz holds the running-frequency setting in 0.01 Hz steps, so
 * 6000 means 60.00 Hz.
 */
public class SpindleDrive {
	byte id;
	volatile int setHz;
	volatile double cmdHz = 0.0;
	volatile double realHz = 0.0;
	volatile double sfpm = 0.0;
	volatile double current = 0;
	volatile double torque = 0.0;
	volatile double voltage = 0.0;
	volatile double power = 0.0;
	volatile long inputTerminalStatus = 0;
	MainGuiController c;
	
	//0x03EB high frequency setting register, scaling .01
	public static final DFUtilities.MBRegister RH_FREQ_REG = new DFUtilities.MBRegister((byte)0x03,(byte)0xEB);
	
	//0x03EC mid frequency setting register, scaling .01
	public static final DFUtilities.MBRegister RM_FREQ_REG = new DFUtilities.MBRegister((byte)0x03,(byte)0xEC);	
	
	//0x03ED low frequency setting register, scaling .01
	public static final DFUtilities.MBRegister RL_FREQ_REG = new DFUtilities.MBRegister((byte)0x03,(byte)0xED);
	
	//0x000D R/W runnning frequency
	public static final DFUtilities.MBRegister RUNNING_FREQ_REG = new DFUtilities.MBRegister((byte)0x00,(byte)0x0D);
	
	public static final DFUtilities.MBRegister STATUS_CONTROL_REG = new DFUtilities.MBRegister((byte)0x00,(byte)0x08);

	public static final DFUtilities.MBRegister OUTPUT_CURRENT_REG = new DFUtilities.MBRegister((byte)0x00,(byte)0xC9);
	
	public static final DFUtilities.MBRegister OUTPUT_FREQ_REG = new DFUtilities.MBRegister(0xC8L);

	
	private static final boolean DEBUG_POLL = true;
	
	public SpindleDrive(byte id, MainGuiController c) {
		
		this.id = id;
		this.c=c;
		// Default of 6000 is 60.00 Hz in those 0.01 Hz units.
		setHz = 6000;
	}
	
	public void poll() {
		MainGuiController.ModbusCommTask mb = c.mbThread;
		byte [] inmsg, response;

		try {
			// values[i] holds register 0xC8 + i, so index 14 is register 0xD6.
			inmsg = DFUtilities.modbusReadRegRTU(id, OUTPUT_FREQ_REG,15);//read 15 registers starting at output frequency
			response=mb.modbusSendMsg(inmsg);
			if(response==null) return;
			int [] values= DFUtilities.readBackRegResponse(id, response);
			
			// FAILED_RTU_RESPONSE marks a failed read, and a block of any other length is ignored, so
			// the previous readings are kept instead of being filled from the wrong registers.
			if (values!= null && values[0]>DFUtilities.FAILED_RTU_RESPONSE && values.length==15) {
				// A raw 6000 gives 60.00 Hz.
				realHz = values[0] * 0.01;//convert centi-hz to hz
				current = values[1] * 0.01;//convert cA to A
				voltage = values[2] * 0.1;//convert dV to V
				cmdHz = values[4] * 0.01;//convert centi-hz to hz
				torque = values[6] * 0.1;//scale by 0.1
				power = values[13] * 0.01;//convert centi-kW to kW
				inputTerminalStatus = Integer.toUnsignedLong(values[14]);
				
				
			}
			
			System.out.println("Values array length: " + values.length);
			//for debugging
			for( int i = 0; i < values.length; i++ ) {
				System.out.println( "Values[" + i + "] = " + values[i] );
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	/**
	 * Synchronized so that two adjustments on this drive cannot interleave between the read and
	 * the write and lose a step.
	 */
	public synchronized void increment1Hz() {
		MainGuiController.ModbusCommTask pt=c.mbThread;
		byte [] msg, res;

		try {
			
			msg = DFUtilities.modbusReadRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, 1); //Read the current frequency setting
			res = pt.modbusSendMsg(msg); //Modbus send and update response
			int [] ret = DFUtilities.readBackRegResponse(id, res); //Parse the register values
			// Both values are failure markers from the parser, and nothing is written when either
			// appears.
			if(ret[0]==DFUtilities.FAILED_RTU_RESPONSE||ret[0]==DFUtilities.RTU_ERROR_CODE) {
				System.out.println("Failed increment");
				return; //Read failed
			} 
			// 100 raw counts is 1 Hz at 0.01 scaling, so 6000 becomes 6100 (61.00 Hz).
			ret[0]+=100; //Increase the value

			msg=DFUtilities.modbusWriteSingleRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, ret[0]); //Build the write message
			res=pt.modbusSendMsg(msg); //Modbus send and update response
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public synchronized void decrement1Hz() {
		MainGuiController.ModbusCommTask pt=c.mbThread;
		byte [] msg, res;

		try {
			
			msg = DFUtilities.modbusReadRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, 1); //Read the current frequency setting
			res = pt.modbusSendMsg(msg); //Modbus send and update response
			int [] ret = DFUtilities.readBackRegResponse(id, res); //Parse the register values
			if(ret[0]==DFUtilities.FAILED_RTU_RESPONSE||ret[0]==DFUtilities.RTU_ERROR_CODE) {
				System.out.println("Failed increment");
				return; //Read failed
			} 
			// 100 raw counts is 1 Hz, so 6000 becomes 5900 (59.00 Hz).
			ret[0]-=100; //Decrease the value

			msg=DFUtilities.modbusWriteSingleRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, ret[0]); //Build the write message
			res=pt.modbusSendMsg(msg); //Modbus send and update response
			// The drive echoes an accepted write, so only then is the new setting kept.
			if(Arrays.equals(msg, res)) {
				setHz = ret[0];//for debugging
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public synchronized double readBackCurrent()
	{
		MainGuiController.ModbusCommTask pt=c.mbThread;
		byte [] msg, res;

		try {
			
			msg = DFUtilities.modbusReadRegRTU(id, OUTPUT_CURRENT_REG.high, OUTPUT_CURRENT_REG.low, 1); //Read the output current
			res = pt.modbusSendMsg(msg); //Modbus send and update response
			int [] ret = DFUtilities.readBackRegResponse(id, res); //Parse the register value
			
			if(ret[0]==DFUtilities.FAILED_RTU_RESPONSE||ret[0]==DFUtilities.RTU_ERROR_CODE) {
				return -1;
			}
	
			double current = ret[0] * 0.01;//convert cA to A, as poll does
			this.current=current;
			return current;
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public synchronized double getCurrent() { return current; }
	
	
	public synchronized boolean setHz(double hz) {
		hz*=100;
		// The cast truncates, so 59.999 Hz becomes 5999.
		int ispd = (int)hz;
		byte [] msg=DFUtilities.modbusWriteSingleRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, ispd); //create a modbus message
		byte [] retVal;
		retVal=c.mbThread.modbusSendMsg(msg); //send the message
		String strMsg = new String(msg);
		// No reply (null) is a failed write, so the caller may retry.
		String strRet = retVal == null ? "" : new String(retVal);
		// A Modbus single-register write is answered with an echo of the request, so finding the
		// sent bytes in the reply confirms the write.
		if(strRet.contains(strMsg)){
			setHz = ispd;
			sfpm = ispd / 100.0 * 87.33333333333333;
			return true;
		}
		System.out.println("Setting Spindle speed failed!");
		return false;
	}
	
	public synchronized boolean setSfpm(long speed) {
		double hz = speed/87.33333333333333;
		return setHz(hz);
	}
	
	public synchronized boolean speedMatched(double inSfpm) {
		// Both bounds are exclusive, so a match must be strictly within 1 of the last stored sfpm.
		return inSfpm < (1 + sfpm) && (inSfpm > (sfpm - 1));
	}
	
	public synchronized double getSfpm() { return sfpm; }
	public synchronized int getSetHz() { return setHz;	}

	/**
	 * Only builds the read request and does not send it.
	 */
	public synchronized byte [] comCheck() {
		return DFUtilities.modbusReadRegRTU(id, RM_FREQ_REG.high, RM_FREQ_REG.low, 1); //create a modbus message
	}
}
