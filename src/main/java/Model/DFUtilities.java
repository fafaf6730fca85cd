/*
 * Builds and checks Modbus RTU frames as raw byte arrays. It also holds shared folder paths, unit
 * conversion factors and error sentinels. Each frame builder fills in the unit address, function
 * code, register address and payload bytes. It then appends the two values that
 * ModbusUtil.calculateCRC returns over every byte before them, and readBackRegResponse and
 * checkCRC repeat that calculation on received frames. Register addresses and 16-bit values are
 * split into high and low bytes through MBRegister or intToHex, so every frame packs them the same
 * way.
 */
package Model;

import com.ghgande.j2mod.modbus.util.ModbusUtil;

import java.io.File;

public class DFUtilities {


    /**
     * Ends with the separator, so each folder constant below is formed by plain string
     * concatenation and file names can be appended directly.
     */
    public static final String HOME_DIR = System.getProperty("user.home")+ File.separator;
    public static final String DOWN_FEED_FOLDER = HOME_DIR+"Down_Feed"+File.separator;
    public static final String HEAD_POS_FOLDER = DOWN_FEED_FOLDER + "Motors"+ File.separator;
    public static final String JOB_FOLDERS = DOWN_FEED_FOLDER + "Jobs" + File.separator;
    public static final String COM_FOLDER =  DOWN_FEED_FOLDER + "COM_Settings" + File.separator;
    public static final String FAILURE_MESSAGE = "MESSAGE FALIED TO SEND";
    public static final String NO_RESPONSE_MESSAGE = "NO RESPONSE";

    // special default files
    public static final String SPECIAL_DEFAULT = "readOnlyDefault.json";
//-------------------------------------------------------------------------------------------
//--------------------------------conversions-------------------------------------------------
    public static final double IN_TO_MM = 25.4;
    public static final double MM_TO_IN = 1/25.4;
//----------------------------------------------------------------------------------------------------
    //-------------exceptions----------------------
    public static class DownfeedSetupException extends Exception{
        String errorMessage;
        /**
         * The message is kept in its own field rather than passed to Exception, so callers read it
         * through getErrorMessage.
         */
        public DownfeedSetupException(String message){
            super();
            errorMessage = message;
        }
        public String getErrorMessage(){
            return errorMessage;
        }
    }

    public static String ModbuASCII(int unitId,int register,int length){
        String msg =":";
        
        return null;
    }
//---------------------------------------------------------------------------------------------------------
    

    public static final int FAILED_RTU_RESPONSE = -66666666;
    /**
     * Both sentinels lie below any value a decoded register can take (-32768 to 32767).
     * RTU_ERROR_CODE is also below FAILED_RTU_RESPONSE, so one greater-than test against
     * FAILED_RTU_RESPONSE rejects either.
     */
    public static final int RTU_ERROR_CODE = -666666667;

    public class MBDevice{
        public byte unitID;

        public MBDevice(byte id){
            unitID = id;
        }
    }

    /**
     * Holds a 16-bit register address as its two bytes, high first, as Modbus sends them.
     */
    public static class MBRegister{
        public byte high;
        public byte low;

        public MBRegister(byte high, byte low) {
            this.high = high;
            this.low = low;
        }
        /**
         * Keeps only the low 16 bits of val: 0x2101 gives high 0x21 and low 0x01, and any higher
         * bits are dropped.
         */
        public MBRegister(long val){
            this.high = (byte)((val >> 8 ) & 0xFF);
            this.low =  (byte)(val & 0xFF);
        }
        public void printValInHex(){
            String hb = String.format("%02X ", high);
            String lb = String.format("%02X ", low);
            System.out.println("reg = 0x"+hb+lb);
        }
    }

    /**
     * Builds an 8-byte function 03 request: bytes 0 to 5 carry unit, function, start address and
     * word count, and bytes 6 and 7 carry the CRC over those six bytes.
     */
    public static byte[] modbusReadRegRTU(byte unitID, byte hexUpperReg, byte hexLowerReg,int lengthInWords){
        byte [] msg = new byte[8];

        msg[0] = unitID;
        msg[1] = 0x03;
        msg[2] = hexUpperReg;
        msg[3] = hexLowerReg;
        // The count's high byte is always 0, so lengthInWords is expected within 0 to 255; only
        // its low byte is sent.
        msg[4] = 0;
        msg[5] = (byte)lengthInWords;
        int[] ret = ModbusUtil.calculateCRC(msg,0,6);
        msg[6] = (byte)ret[0];
        msg[7] = (byte)ret[1];
        return msg;
    }


    /**
     * Same frame as the byte-address overload, with the start address taken from an MBRegister.
     */
    public static byte[] modbusReadRegRTU(byte unitID, MBRegister reg, int lengthInWords){
        byte [] msg = new byte[8];
        msg[0] = unitID;
        msg[1] = 0x03;
        msg[2] = reg.high;
        msg[3] = reg.low;
        msg[4] = 0;
        msg[5] = (byte)lengthInWords;
        int[] ret = ModbusUtil.calculateCRC(msg,0,6);
        msg[6] = (byte)ret[0];
        msg[7] = (byte)ret[1];
        return msg;
    }

    //length as words
    public static byte[] modbusWriteRegsRTU(byte unitID, byte hexUpperReg, byte hexLowerReg,int length,int [] values){
        // Frame size is 7 header bytes, two bytes per register and two CRC bytes, so writing 2
        // registers with function 0x10 gives 13 bytes.
        byte[] msg = new byte[9+length*2];
        msg[0] = unitID;
        msg[1] = 0x10;
        msg[2] = hexUpperReg;
        msg[3] = hexLowerReg;

        byte[] len = intToHex(length);
        msg[4] = len[0];
        msg[5] = len[1];
        // Byte count field. values must hold at least length entries, each sent as its low 16
        // bits.
        msg[6] = (byte)(length*2);
        int currentInd = 7;
        for(int i = 0;i<length;i++){
            byte[] val = intToHex(values[i]);
            msg[currentInd++] = val[0];
            msg[currentInd++] = val[1];
        }
        // currentInd now points just past the data, so the CRC covers the header and all values
        // and lands in the last two slots.
        int[] ret = ModbusUtil.calculateCRC(msg,0,currentInd);
        msg[currentInd++] =(byte) ret[0];
        msg[currentInd] = (byte)ret[1];

        return msg;
    }

    /**
     * Function 06 frame of 8 bytes; value goes through intToHex, so 300 is sent as 0x01 0x2C.
     */
    public static byte[] modbusWriteSingleRegRTU(byte unitID, byte hexUpperAddr, byte hexLowerAddr, int value){
        byte [] msg = new byte[8];
        msg[0] = unitID;
        msg[1] = 0x06;
        msg[2] = hexUpperAddr;//upper byte
        msg[3] = hexLowerAddr;
        byte[] val = intToHex(value);
        msg[4] = val[0];
        msg[5] = val[1];
        int[] crc = ModbusUtil.calculateCRC(msg,0,6);
        msg[6] = (byte)crc[0];
        msg[7] = (byte)crc[1];
        return msg;
    }
    //inputs: the device id that was read from and the response.
    public static int[] readBackRegResponse(byte devId, byte[] in){
        // Fewer than 3 bytes cannot hold address, function code and byte count.
        if(in.length < 3){
            return new int[]{FAILED_RTU_RESPONSE};
        }

        // A reply from another unit, or with any other function code, including a Modbus exception
        // reply whose function code has its top bit set, is reported as RTU_ERROR_CODE.
        if(in[0] != devId || in[1] != 0x03){
            return new int[]{RTU_ERROR_CODE};
        }
        if(!DFUtilities.checkCRC(in)){
            return new int[]{FAILED_RTU_RESPONSE};
        }
        // The byte count from the slave decides how many words are decoded: 22 bytes yield 11
        // values taken from in[3] through in[24].
        final int byteCount = Byte.toUnsignedInt(in[2]);
        final int[] results= new int[byteCount / 2];
         for(int i = 0;i<byteCount;i+=2){
            // The high byte keeps its sign, so each result is a signed 16-bit value: bytes 0xFF
            // 0x38 give -200.
            int high = in[i+3] ;
            int low = in[i+4] & 0xFF;
            int res = high << 8;
            res +=low;

            String hb = String.format("%02X ", high);
            String lb = String.format("%02X ", low);
            String rb = String.format("%02X ", res);
            System.out.println("high byte = 0x"+hb+"   low byte = 0x"+lb+"   result = 0x"+rb);
            results[i/2] =res;
         }
        return results;
    }


    public static byte[] modbusWriteSingleRegRTU(byte unitID,MBRegister reg, int value) {
        return modbusWriteSingleRegRTU(unitID, reg.high, reg.low, value);
    }

    /**
     * Splits a decimal register number into its two address bytes: 8192 (0x2000) gives 0x20 and
     * 0x00.
     */
    public static byte[] modbusWriteSingleRegRTU(byte unitID, int regDecimal, int value) {
        byte[] regs = intToHex(regDecimal);
        return modbusWriteSingleRegRTU(unitID, regs[0],regs[1], value);
    }


//----------------------------------------------------------------------------------------------------------------------------------
    //value between 0 and 65535




    public static byte[] intToHex(int value){
        // Returns the low 16 bits, high byte first; higher bits are dropped, so 65536 gives 0x00
        // 0x00.
        byte[] b = new byte[2];
        b[0] =  (byte)((value >> 8 ) & 0xFF);
        b[1] =  (byte)(value & 0xFF);
        return b;
    }

    public static void testIntToHex(int val){
        byte[] mybuf = intToHex(val);
        System.out.print("hex buffer:");
        for(byte b: mybuf){
            String st = String.format("%02X ", b);
            System.out.print(st);
        }
        System.out.println("");
    }

    /**
     * Returns bits 8 to 15: 0x1234 gives 0x12.
     */
    public static byte getUpperByte(int num){
        num =num>>8;
        return (byte)(num & 0xff);
    }

    public static byte getLowerByte(int num){
        // The cast keeps bits 0 to 7: 0x1234 gives 0x34.
        return (byte)(num);
    }

    public static void printByteBuffer(String bufferName, byte[]msg){
        System.out.print(bufferName + " Buffer:");
        for(byte b: msg){
            String st = String.format("%02X ", b);
            System.out.print(st);
        }
        System.out.println("");
    }

    /**
     * Only the low 8 bits are shown, most significant first: 5 gives 00000101.
     */
    public static String intToBinaryByteString(int input){
        StringBuilder sb= new StringBuilder(10);
        for(int i = 7; i >=0; i--){
            sb.append(  ((input >> i ) & 1)== 1  ? '1' : '0');
        }
        return sb.toString();
    }



    public static boolean checkCRC( byte[] in) {
        final int crcStart = in.length - 2;
        // Recomputes the CRC over all but the last two bytes and compares both bytes in the order
        // calculateCRC returns them, the same order the frame builders write them.
        final int[] crc = ModbusUtil.calculateCRC(in, 0, in.length-2);
        if(in[crcStart]== (byte)crc[0] && in[crcStart+1] == (byte)crc[1])
            return true;

        return false;
    }
}
