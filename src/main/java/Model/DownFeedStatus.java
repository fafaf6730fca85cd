package Model;

import java.util.Optional;

/**
 * The state of the grind cycle. Each request returns empty when it may go ahead, or the reason
 * it is refused.
 */
public class DownFeedStatus {

    public enum DownFeedState {
        Idle, Grinding, PostGrinding
    }

    private volatile DownFeedState state = DownFeedState.Idle;
    public volatile long startPosition = 0;
    public volatile int prevGrindStage = 0;

    public DownFeedState getState() {
        return state;
    }

    public synchronized Optional<String> okToLoadSetup(){
        if(state == DownFeedState.Grinding){
            return Optional.of("A job cannot be loaded while grinding.");
        }
        return Optional.empty();
    }

    //a new grind may start from Idle or PostGrinding
    public synchronized Optional<String> startGrinding(boolean topMotorMoving){
        if(state == DownFeedState.Grinding){
            return Optional.of("Already grinding.");
        }
        if(topMotorMoving){
            return Optional.of("The top head is moving. Wait until it stops, then grind.");
        }
        state = DownFeedState.Grinding;
        return Optional.empty();
    }

    public synchronized Optional<String> endGrinding(int stage){
        if(state != DownFeedState.Grinding){
            return Optional.of("Grinding cannot end: no grind is running.");
        }
        if(stage != 5){
            return Optional.of("Grinding cannot end before stage 5, it is at stage " + stage + ".");
        }
        state = DownFeedState.PostGrinding;
        return Optional.empty();
    }
}
