/*
 * Exercises the main controller's head-motor features: the hardware test window, Set Grind
 * Position, which stores positions in the current job, and Move to Grind Position. Each test gets
 * the controller from AppHarness.app() and sets motor registers with device commands. Those values
 * reach the controller only when it next polls, so each test waits on controller or window state
 * with waitFor before asserting. The helpers headsAt and close are package-visible because JobTest
 * uses them too.
 */
package Controller;

import static Controller.AppHarness.answer;
import static Controller.AppHarness.app;
import static Controller.AppHarness.device;
import static Controller.AppHarness.fx;
import static Controller.AppHarness.later;
import static Controller.AppHarness.node;
import static Controller.AppHarness.waitFor;
import static Controller.AppHarness.window;
import static Controller.AppHarness.windows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Model.DFUtilities;
import Model.DownFeedSettings;

import org.junit.jupiter.api.Test;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Head status, Set Grind Position and Move to Grind Position, with the stand-in's head motors.
 */
public class HeadMotorTest {

	// puts both heads at rest at the given positions, as the button box would
	static void headsAt(MainGuiController c, long top, long bottom) throws Exception {
		// In the device command "qci <address> <register> <value>", address 1 is the top head and
		// 2 the bottom one, register 1 is the position and register 20 the target; giving both
		// registers the same value leaves a head at rest.
		device("qci 1 1 " + top);
		device("qci 1 20 " + top);
		device("qci 2 1 " + bottom);
		device("qci 2 20 " + bottom);
		// Returns only after the controller has polled the new values, so later assertions cannot
		// see positions left by an earlier test.
		waitFor(() -> c.topMotor.getCurrentPos() == top && c.botMotor.getCurrentPos() == bottom
				&& c.topMotor.getTargetPos() == top && !c.topMotor.isMoving() && !c.botMotor.isMoving(), "heads at rest");
	}

	static void close(Stage s) throws Exception {
		// A WINDOW_CLOSE_REQUEST goes through the window's close handlers just as the close button
		// would, so any prompt or save that a handler makes still happens.
		later(() -> s.fireEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSE_REQUEST)));
	}

	@Test
	void hardwareTestWindowShowsHeadsAndIoBits() throws Exception {
		MainGuiController c = app();
		headsAt(c, 12345, -2000);
		// Port value 5 should appear on io2Label as the eight-bit binary "00000101", which the
		// wait below checks.
		device("io inport 5");
		fx(() -> {
			c.toHardwareTestButtonClicked(null);
			return null;
		});
		Stage hw = window("Hardware Test");
		Label topActual = node(hw, "topActualLabel");
		Label botMoving = node(hw, "botMovingLabel");
		Label io2 = node(hw, "io2Label");
		waitFor(() -> "Actual: 12345".equals(topActual.getText()) && "00000101".equals(io2.getText())
				&& "Stopped".equals(botMoving.getText()), "the hardware test labels");
		// Register 20 is the bottom head's target and register 76 its moving flag; setting the
		// flag to 1 starts the device moving towards 50000.
		device("qci 2 20 50000"); // a move started by hand is shown
		device("qci 2 76 1");
		waitFor(() -> "Moving".equals(botMoving.getText()), "the bottom head moving");
		close(hw);
		// The controller's isOpen flag must clear on close, or the button could not open the
		// window again.
		waitFor(() -> !c.hwController.isOpen, "the window to close");
	}

	@Test
	void setGrindPositionStoresPositionPlusWearInTheJob() throws Exception {
		MainGuiController c = app();
		headsAt(c, 30000, 9000);
		c.dfSettings.setJobName("set-position");
		later(() -> c.setGrindPositionClicked(null));
		waitFor(() -> c.buttonMoveController.isOpen, "the Button Move window");
		// The second click, made while the window is open, must not open another one, as the count
		// of one "Button Move" window checks.
		later(() -> c.setGrindPositionClicked(null));
		Stage move = window("Button Move");
		// The label lookup may throw until the window's scene is built, so an exception counts as
		// "not yet".
		waitFor(() -> {
			try {
				return AppHarness.<Label>node(move, "topSpeedLabel").getText().contains("5000 counts/s");
			} catch (Exception e) {
				return false;
			}
		}, "the top head's speed");
		assertEquals(1, windows("Button Move"));
		assertTrue(AppHarness.<Label>node(move, "botSpeedLabel").getText().contains("5000 counts/s"));
		// The heads move while the window is open, so the job must take the positions at close
		// time, 31000 and 8000, not the 30000 and 9000 they had at the click.
		headsAt(c, 31000, 8000); // moved with the button box
		close(move);
		waitFor(() -> !move.isShowing(), "the window to close");
		DownFeedSettings saved = new DownFeedSettings();
		saved.loadSettings(DFUtilities.JOB_FOLDERS + "set-position.json");
		// The stored grind position is the head position plus the wheel wear, for example 31000 +
		// wear for the top head.
		assertEquals(31000 + c.topMotor.getCurrentWheelWear(), saved.getTopGrindPosition());
		assertEquals(8000 + c.botMotor.getCurrentWheelWear(), saved.getBotGrindPosition());
	}

	@Test
	void moveToGrindPositionAsksThenMovesBothHeads() throws Exception {
		MainGuiController c = app();
		headsAt(c, 1000, 1000);
		// With no top grind position the move is refused with only an OK message, and no Yes/No
		// question is asked.
		c.dfSettings.setTopGrindPosition(DownFeedSettings.NO_GRIND_POSITION);
		later(() -> c.moveToGrindPositionClicked(null));
		assertTrue(answer(ButtonType.OK).contains("does not have a grind position"));

		long topWear = c.topMotor.getCurrentWheelWear();
		long botWear = c.botMotor.getCurrentWheelWear();
		// At 50800 counts per inch, 5080 counts is 0.1000 inch and 2540 is 0.0500. The grind
		// position minus the wear gives targets of 6080 and -1540, so both heads are reported as
		// moving "down" although the top count rises and the bottom one falls.
		c.dfSettings.setTopGrindPosition(1000 + 5080 + topWear);
		c.dfSettings.setBotGrindPosition(1000 - 2540 + botWear);
		later(() -> c.moveToGrindPositionClicked(null));
		String text = answer(ButtonType.NO);
		assertTrue(text.contains("top head down 0.1000 inches"), text);
		assertTrue(text.contains("bottom head down 0.0500 inches"), text);
		// Answering NO must start no motion; the pause gives a wrongly started move time to show
		// up.
		Thread.sleep(300);
		assertFalse(c.topMotor.isMoving() || c.botMotor.isMoving());
		assertEquals(1000, c.topMotor.getCurrentPos());

		later(() -> c.moveToGrindPositionClicked(null));
		answer(ButtonType.YES);
		// 6080 = 1000 + 5080 and -1540 = 1000 - 2540, the targets traced above.
		waitFor(() -> c.topMotor.getCurrentPos() == 6080 && c.botMotor.getCurrentPos() == -1540
				&& !c.topMotor.isMoving() && !c.botMotor.isMoving(), "both heads at the grind position");
	}
}
