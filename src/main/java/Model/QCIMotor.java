package Model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the ASCII requests for one QCI head motor on the RS485 line and keeps what its replies
 * tell: positions, moving state, grinding stage and the wear of its wheel.
 * A request is "@address command arguments\r" in decimal. A register read is answered with
 * "# address command high low\r" in hex, other commands with "* address\r", a refused command
 * with "! address command 0000\r".
 */
public class QCIMotor {

    public enum MotorPosition {
        TOP(1), BOTTOM(2), DRESS(3);

        public final int address;

        MotorPosition(int address){
            this.address = address;
        }
    }

    // commands
    public static final int WRITE_REGISTER = 11;
    public static final int READ_REGISTER = 12;
    public static final int MOVE_ABSOLUTE = 134;
    public static final int RUN_PROGRAM = 156;

    // registers
    public static final long ACTUAL_POSITION_REG = 1;
    public static final long TARGET_POSITION_REG = 20;
    public static final long STAGE_VELOCITY_REG = 24; // + stage 1 to 4

    /**
     * One count is half a micron. Positive counts are down for the top head and up for the
     * bottom head.
     */
    public static final double COUNTS_PER_INCH = 50800;

    private static final Pattern READ_REPLY = Pattern.compile(
            "#\\s*([0-9A-Fa-f]{2})\\s+[0-9A-Fa-f]{4}\\s+([0-9A-Fa-f]{4})\\s+([0-9A-Fa-f]{4})");
    private static final Pattern REFUSED_REPLY = Pattern.compile("!\\s*([0-9A-Fa-f]{2})");

    private final MotorPosition position;
    private volatile long currentPos = 0;
    private volatile long targetPos = 0;
    private volatile boolean moving = false;
    private volatile long currentGrindingStage = 0;
    private volatile long currentWheelWear = 0;

    public QCIMotor(MotorPosition position){
        this.position = position;
        File f = new File(wearFile());
        if(f.exists()){
            try(Reader r = new FileReader(f)){
                currentWheelWear = JsonParser.parseReader(r).getAsJsonObject().get("wheelWear").getAsLong();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String wearFile(){
        return DFUtilities.HEAD_POS_FOLDER + position.name() + ".json";
    }

    //---------------------------requests-----------------------------------
    private String request(int command, long... args){
        StringBuilder sb = new StringBuilder("@" + position.address + " " + command);
        for(long a : args){
            sb.append(' ').append(a);
        }
        return sb.append('\r').toString();
    }

    public String readRegister(long register){
        return request(READ_REGISTER, register);
    }

    public String writeRegister(long register, long value){
        return request(WRITE_REGISTER, register, value);
    }

    public String readActualPositionCmd(){
        return readRegister(ACTUAL_POSITION_REG);
    }

    public String readTargetPositionCmd(){
        return readRegister(TARGET_POSITION_REG);
    }

    //moves to the position in counts at the velocity in register 30
    public String[] absoluteProgramMove(long pos){
        return new String[]{request(MOVE_ABSOLUTE, pos)};
    }

    public String startProgram(int program){
        return request(RUN_PROGRAM, program);
    }

    /**
     * The register writes for program 900: the end position of stages 1 to 4 in registers 21-24,
     * counted from the target position, and the velocity of each stage in counts per second in
     * registers 25-28.
     */
    public String[] startDownFeed(DownFeedSettings settings){
        String[] cmds = new String[2 * DownFeedSettings.STAGES];
        long pos = targetPos;
        for(int i = 0; i < DownFeedSettings.STAGES; i++){
            long counts = inchesToCounts(settings.getStageTravel(i));
            pos += counts;
            cmds[i] = writeRegister(TARGET_POSITION_REG + 1 + i, pos);
            cmds[i + DownFeedSettings.STAGES] = writeRegister(STAGE_VELOCITY_REG + 1 + i,
                    Math.round(Math.abs(counts) / (settings.getStageTime(i) * 60.0)));
        }
        return cmds;
    }

    //---------------------------replies-----------------------------------
    /**
     * Returns the register value of a read reply from this motor, -1 for a refused command and
     * Long.MIN_VALUE when the text holds no value.
     */
    public long parseRegisterResponse(String response){
        Long value = readValue(response);
        if(value != null){
            return value;
        }
        if(response != null){
            Matcher m = REFUSED_REPLY.matcher(response);
            if(m.find() && Integer.parseInt(m.group(1), 16) == position.address){
                return -1;
            }
        }
        return Long.MIN_VALUE;
    }

    //the signed 32 bit value of a read reply from this motor, else null
    private Long readValue(String response){
        if(response == null){
            return null;
        }
        Matcher m = READ_REPLY.matcher(response);
        if(m.find() && Integer.parseInt(m.group(1), 16) == position.address){
            return (long) (int) ((Long.parseLong(m.group(2), 16) << 16) | Long.parseLong(m.group(3), 16));
        }
        return null;
    }

    public void updatePosition(String response){
        Long value = readValue(response);
        if(value != null){
            currentPos = value;
        }
    }

    public void updateTargetPosition(String response){
        Long value = readValue(response);
        if(value != null){
            targetPos = value;
        }
    }

    //---------------------------conversions-----------------------------------
    public long inchesToCounts(double inches){
        return Math.round(inches * COUNTS_PER_INCH);
    }

    public double countsToInches(long counts){
        return counts / COUNTS_PER_INCH;
    }

    //---------------------------wheel wear-----------------------------------
    public synchronized void addWheelWear(long counts){
        currentWheelWear += counts;
    }

    //writes the wheel wear so it survives a restart
    public synchronized void saveGson(){
        JsonObject o = new JsonObject();
        o.addProperty("wheelWear", currentWheelWear);
        try(Writer w = new FileWriter(wearFile())){
            w.write(o.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getCurrentWheelWear() {
        return currentWheelWear;
    }

    public long getCurrentPos() {
        return currentPos;
    }

    public long getTargetPos() {
        return targetPos;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public long getCurrentGrindingStage() {
        return currentGrindingStage;
    }

    public void setCurrentGrindingStage(long currentGrindingStage) {
        this.currentGrindingStage = currentGrindingStage;
    }
}
