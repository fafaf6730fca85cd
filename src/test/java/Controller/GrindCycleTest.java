package Controller;

import static Controller.AppHarness.answer;
import static Controller.AppHarness.app;
import static Controller.AppHarness.later;
import static Controller.AppHarness.node;
import static Controller.AppHarness.stage;
import static Controller.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Model.DownFeedStatus.DownFeedState;
import Model.QCIMotor;
import Model.QCIMotor.MotorPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;

/**
 * One whole grind cycle, run by program 900 in the stand-in's top motor.
 */
public class GrindCycleTest {

	@Test
	void grindRunsTheStagesThenReturnsToTheGrindPositionAndAddsWear() throws Exception {
		MainGuiController c = app();
		c.topMotor.addWheelWear(100);
		c.botMotor.addWheelWear(100);
		long topWear = c.topMotor.getCurrentWheelWear();
		long botWear = c.botMotor.getCurrentWheelWear();
		HeadMotorTest.headsAt(c, 20000, 15000);
		c.dfSettings.loadToDefaults();
		c.dfSettings.setTopGrindPosition(20000 + topWear);
		c.dfSettings.setBotGrindPosition(15000 + botWear);
		long[] sfpm = { 5200, 5000, 4800, 4600, 3000 };
		for (int i = 0; i < 5; i++) {
			c.dfSettings.setStageSfpm(i, sfpm[i]);
		}
		for (int i = 0; i < 4; i++) {
			c.dfSettings.setStageTime(i, 0.025); // 1.5 s a stage
		}
		ProgressBar stage1 = node(stage, "stage1ProgressBar");
		ProgressBar sparkout = node(stage, "sparkoutProgressBar");

		later(() -> c.grindClicked(null));
		waitFor(() -> c.topMotor.getCurrentGrindingStage() == 1, "stage 1");
		later(() -> c.grindClicked(null));
		assertEquals("Already grinding.", answer(ButtonType.OK));

		List<Long> speeds = List.of(5200L, 5000L, 4800L, 4600L, 3000L);
		cycleEnds(c, stage1, sparkout, speeds, topWear, botWear);
		// the finished cycle leaves the grind step idle, so the next Grind does not end at once
		assertEquals(0, c.topMotor.parseRegisterResponse(c.pollingThread.sendAndReceiveSimplePort(c.topMotor.readRegister(33L))));

		// the next part: its bars start empty and its wear is added once
		later(() -> c.grindClicked(null));
		waitFor(() -> c.dfStatus.getState() == DownFeedState.Grinding, "the next grind");
		List<Long> next = new ArrayList<>(List.of(3000L)); // still set from the last stage
		next.addAll(speeds);
		cycleEnds(c, stage1, sparkout, next, c.topMotor.getCurrentWheelWear(), c.botMotor.getCurrentWheelWear());
	}

	// watches one grind cycle to its end and the heads' return, then checks the wear it added
	private static void cycleEnds(MainGuiController c, ProgressBar stage1, ProgressBar sparkout, List<Long> setSpeeds,
			long topWear, long botWear) throws Exception {
		// the surface speeds set, in the order they were set, and the stage 1 bar part filled
		List<Long> speeds = new ArrayList<>();
		boolean partly = false;
		boolean grinding;
		long end = System.currentTimeMillis() + 60000;
		do {
			grinding = c.dfStatus.getState() == DownFeedState.Grinding;
			long s = Math.round(c.topSpindle.getSfpm());
			if (s > 0 && (speeds.isEmpty() || speeds.get(speeds.size() - 1) != s)) {
				speeds.add(s);
			}
			partly |= stage1.getProgress() > 0 && stage1.getProgress() < 1;
			Thread.sleep(10);
		} while (grinding && System.currentTimeMillis() < end);
		assertTrue(partly, "stage 1 progress shown");
		assertEquals(setSpeeds, speeds);
		assertTrue(c.botSpindle.speedMatched(3000));
		waitFor(() -> sparkout.getProgress() == 1, "the spark-out bar to fill");

		// back at the grind position less the wear as it was before this cycle's wear was added
		waitFor(() -> c.topMotor.getCurrentPos() == c.dfSettings.getTopGrindPosition() - topWear
				&& c.botMotor.getCurrentPos() == c.dfSettings.getBotGrindPosition() - botWear
				&& !c.topMotor.isMoving(), "the heads back at the grind position");
		long wear = c.topMotor.inchesToCounts(.0005);
		assertEquals(topWear + wear, c.topMotor.getCurrentWheelWear());
		assertEquals(botWear + wear, c.botMotor.getCurrentWheelWear());
		assertEquals(topWear + wear, new QCIMotor(MotorPosition.TOP).getCurrentWheelWear());
	}
}
