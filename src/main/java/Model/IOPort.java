package Model;

import java.util.Optional;

//contains a byte value representing the components attached to it.
//maybe add a component list too.
public class IOPort {
    /**
     * Holds a full int, but the bit operations only touch bits 0 to 7.
     */
    private int portVal;
    private boolean isOutput = false;


    //inputs initial value and
    //out= true for IO port is an output port.
    public IOPort(int initialValue){
        portVal = initialValue;
    }

    public IOPort(int initialValue, boolean out){
        portVal = initialValue;
        isOutput = out;
    }

    //bitNum from 0 to 7
    public synchronized Optional<Boolean> getBit(int bitNum){
        if(bitNum<0 || bitNum>7){
           return Optional.empty();
        }
        return Optional.of(((portVal >> bitNum) & 1) == 1);
    }

    public synchronized boolean setBit(int bitNum){
        if(bitNum<0 || bitNum>7){
            return false;
        }
        portVal = portVal | 1<<bitNum;//note, << statements are evaluated before bitwise or statement |
        return true;
    }

    public synchronized boolean clearBit(int bitNum){
        if(bitNum <0 || bitNum > 7){
            return false;
        }
        int bm = 1<<bitNum;
        // XOR with all ones inverts the mask, e.g. bit 2 gives ...FFFB, which clears only that
        // bit.
        bm = bm^0xFFFFFFFF;//invert all bits
        portVal = portVal & bm;
        return true;
    }
    //returns the value of the IO port
    public synchronized int getVal(){
        return portVal;
    }
    //used when updating the IO port value
    public synchronized void update(int inval){
        // Replaces the whole value, including any bits above 7.
        portVal = inval;
    }

    public boolean isOutput() {
        return isOutput;
    }

    public boolean isInput(){
        return !isOutput;
    }


}
