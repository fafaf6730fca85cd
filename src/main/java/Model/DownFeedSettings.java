/*
 * Holds one grinding job: per-stage travel, time, surface speed and power, plus the stored grind
 * position of each head. The constructor fills in the read-only default through loadToDefaults;
 * loadSettings replaces every field from a JSON file, and saveSettings writes the whole object
 * back under jobName. Travel and time have STAGES entries, while surface speed and power have one
 * more, for the finished state.
 */
package Model;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * One grinding job, kept as JSON in DFUtilities.JOB_FOLDERS under its name.
 * Stages 0 to 2 are the three grind stages, 3 is the spark-out and 4 the finished state, which
 * has a surface speed and power only. Travel is in inches, time in minutes.
 */
public class DownFeedSettings {
    /**
     * Marks a head with no stored grind position; the default job sets both heads to it.
     */
    public static final long NO_GRIND_POSITION = -1234567890L;
    /**
     * The count of travel and time entries; the surface speed and power arrays are one longer.
     */
    public static final int STAGES = 4;

    private String jobName;
    private double[] stageTravel;
    private double[] stageTime;
    private long[] stageSfpm;
    private double[] stagePower;
    private long topGrindPosition;
    private long botGrindPosition;

    public DownFeedSettings(){
        loadToDefaults();
    }

    //the read-only default job
    public void loadToDefaults(){
        jobName = DFUtilities.SPECIAL_DEFAULT;
        // Totals for the default job: travel 0.010 + 0.005 + 0.002 + 0.0005 = 0.0175 in, and time
        // 1.0 + 1.0 + 0.5 + 0.5 = 3.0 min.
        stageTravel = new double[]{0.010, 0.005, 0.002, 0.0005};
        stageTime = new double[]{1.0, 1.0, 0.5, 0.5};
        stageSfpm = new long[]{5000, 5000, 5000, 5000, 3000};
        stagePower = new double[]{50, 40, 30, 20, 0};
        topGrindPosition = NO_GRIND_POSITION;
        botGrindPosition = NO_GRIND_POSITION;
    }

    /**
     * The path is used as given. On a read or parse failure the exception is caught before any
     * field is assigned, so the job stays as it was. A field missing from the file comes back as
     * null or 0 and replaces the current value.
     */
    public void loadSettings(String path){
        try(Reader r = new FileReader(path)){
            DownFeedSettings s = new Gson().fromJson(r, DownFeedSettings.class);
            jobName = s.jobName;
            stageTravel = s.stageTravel;
            stageTime = s.stageTime;
            stageSfpm = s.stageSfpm;
            stagePower = s.stagePower;
            topGrindPosition = s.topGrindPosition;
            botGrindPosition = s.botGrindPosition;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //the read-only default is never written; returns true when the job was written
    public boolean saveSettings(){
        // jobName carries the .json extension after setJobName, so the comparison is made on the
        // stored form.
        if(jobName.equals(DFUtilities.SPECIAL_DEFAULT)){
            return false;
        }
        // Gson writes every non-static field, so the grind positions are saved along with the
        // stages.
        try(Writer w = new FileWriter(DFUtilities.JOB_FOLDERS + jobName)){
            new Gson().toJson(this, w);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sums all four travel entries; the finished state has none.
     */
    public double getTotalTravelInches(){
        double total = 0;
        for(double t : stageTravel){
            total += t;
        }
        return total;
    }

    //minutes
    public double getTotalTime(){
        double total = 0;
        for(double t : stageTime){
            total += t;
        }
        return total;
    }

    public String getJobName() {
        return jobName;
    }

    //stored with the .json extension
    public void setJobName(String name) {
        jobName = fileName(name);
    }

    /**
     * "job" becomes "job.json", "job.json" is kept as it is, and "" becomes ".json".
     */
    public static String fileName(String name){
        return name.endsWith(".json") ? name : name + ".json";
    }

    public String getJobNameNoExtension(){
        // 5 is the length of ".json", so "job.json" gives "job".
        return jobName.endsWith(".json") ? jobName.substring(0, jobName.length() - 5) : jobName;
    }

    /**
     * Stage is 0 to 3 for travel and time and 0 to 4 for surface speed and power; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public double getStageTravel(int stage) {
        return stageTravel[stage];
    }

    public void setStageTravel(int stage, double inches) {
        stageTravel[stage] = inches;
    }

    public double getStageTime(int stage) {
        return stageTime[stage];
    }

    public void setStageTime(int stage, double minutes) {
        stageTime[stage] = minutes;
    }

    public long getStageSfpm(int stage) {
        return stageSfpm[stage];
    }

    public void setStageSfpm(int stage, long sfpm) {
        stageSfpm[stage] = sfpm;
    }

    public double getStagePower(int stage) {
        return stagePower[stage];
    }

    public void setStagePower(int stage, double power) {
        stagePower[stage] = power;
    }

    public long getTopGrindPosition() {
        return topGrindPosition;
    }

    public void setTopGrindPosition(long topGrindPosition) {
        this.topGrindPosition = topGrindPosition;
    }

    public long getBotGrindPosition() {
        return botGrindPosition;
    }

    public void setBotGrindPosition(long botGrindPosition) {
        this.botGrindPosition = botGrindPosition;
    }
}
