/*
 * Drives the job dialogs end to end: the Down Feed Setups window, where a job is edited and saved
 * or refused, and Load Setup, which reads a job file into the main window. The tests answer each
 * prompt through AppHarness.answer, which also returns the prompt's text so the reason can be
 * checked. Files are then reread with a fresh DownFeedSettings to prove what reached the job
 * folder.
 */
package Controller;

import static Controller.AppHarness.answer;
import static Controller.AppHarness.app;
import static Controller.AppHarness.chooseFile;
import static Controller.AppHarness.fx;
import static Controller.AppHarness.later;
import static Controller.AppHarness.node;
import static Controller.AppHarness.stage;
import static Controller.AppHarness.window;
import static Controller.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Model.DFUtilities;
import Model.DownFeedSettings;

import java.io.File;

import org.junit.jupiter.api.Test;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Making, saving and loading grinding jobs through the program's windows.
 */
public class JobTest {

	/**
	 * Sets the field's text through fx, because JavaFX controls must be changed on the FX
	 * application thread.
	 */
	static void type(Stage s, String field, String text) throws Exception {
		TextField f = node(s, field);
		fx(() -> {
			f.setText(text);
			return null;
		});
	}

	@Test
	void downFeedSetupSavesAValidJobAndKeepsAnInvalidOneOpen() throws Exception {
		MainGuiController c = app();
		// Without this deletion, the "not saved" check further down could find a file left by an
		// earlier run.
		new File(DFUtilities.JOB_FOLDERS + "setup-job.json").delete(); // from an earlier run
		c.dfSettings.loadToDefaults();
		// The 777 lets the test show, at the end of the first save, that the grind position of the
		// settings in memory is carried into the saved job.
		c.dfSettings.setTopGrindPosition(777);
		fx(() -> {
			c.setupDownFeedButtonClicked();
			return null;
		});
		Stage setup = window("Down Feed Setups");
		assertEquals("readOnlyDefault", AppHarness.<TextField>node(setup, "jobNameTextField").getText());
		assertEquals("0.01", AppHarness.<TextField>node(setup, "stage1TravelTextField").getText());

		// the read-only default's name is refused, the window stays open
		HeadMotorTest.close(setup);
		// YES asks for a save, which is then refused because the job still has the read-only
		// default's name.
		answer(ButtonType.YES);
		assertTrue(answer(ButtonType.OK).contains("read only"));
		type(setup, "jobNameTextField", "setup-job");
		// A non-number in a stage field must be refused, with the message quoting the bad text in
		// double quotes.
		type(setup, "stage2TimeTextField", "two");
		HeadMotorTest.close(setup);
		answer(ButtonType.YES);
		assertTrue(answer(ButtonType.OK).contains("\"two\""));
		HeadMotorTest.close(setup);
		// CANCEL keeps the window open and writes nothing, as the next two assertions check.
		answer(ButtonType.CANCEL);
		assertTrue(setup.isShowing());
		assertFalse(new File(DFUtilities.JOB_FOLDERS + "setup-job.json").exists());

		type(setup, "stage2TimeTextField", "2.5");
		type(setup, "finishedSfpmTextField", "2500");
		HeadMotorTest.close(setup);
		answer(ButtonType.YES);
		waitFor(() -> !setup.isShowing(), "the window to close");
		DownFeedSettings saved = new DownFeedSettings();
		saved.loadSettings(DFUtilities.JOB_FOLDERS + "setup-job.json");
		// The saved job name carries the .json extension that the file was given.
		assertEquals("setup-job.json", saved.getJobName());
		// Stages are counted from 0, so the stage-2 time field is stage 1 and the finished SFPM
		// field is stage 4.
		assertEquals(2.5, saved.getStageTime(1));
		assertEquals(2500, saved.getStageSfpm(4));
		assertEquals(777, saved.getTopGrindPosition());

		// No closes without saving
		fx(() -> {
			c.setupDownFeedButtonClicked();
			return null;
		});
		Stage again = window("Down Feed Setups");
		type(again, "stage1TravelTextField", "0.5");
		HeadMotorTest.close(again);
		// NO closes the window without saving, so the file keeps the stage-0 travel of 0.01 from
		// the first save and not the 0.5 typed here.
		answer(ButtonType.NO);
		waitFor(() -> !again.isShowing(), "the window to close");
		saved.loadSettings(DFUtilities.JOB_FOLDERS + "setup-job.json");
		assertEquals(0.01, saved.getStageTravel(0));
	}

	@Test
	void loadSetupShowsTheChosenJob() throws Exception {
		MainGuiController c = app();
		DownFeedSettings job = new DownFeedSettings();
		job.setJobName("to-load");
		// Only stage 0's travel and stage 3's time differ from the defaults; stage 0 is raised
		// from its default 0.01 to 0.1.
		job.setStageTravel(0, 0.1);
		job.setStageTime(3, 10.0);
		job.saveSettings();
		later(() -> c.loadSetupButtonClicked(null));
		chooseFile(DFUtilities.JOB_FOLDERS + "to-load.json");
		// A job without a grind position loads with only an information message and no move offer.
		assertTrue(answer(ButtonType.OK).contains("no set grind position"));
		assertEquals("Job Name: to-load", AppHarness.<Label>node(stage, "jobNameLabel").getText());
		assertEquals("0.1075", AppHarness.<Label>node(stage, "travelLeftLabel").getText());
		// 12.5 minutes is the 10 minutes set on stage 3 plus 2.5 minutes that the other stages
		// keep from the defaults.
		assertEquals("12.5 min", AppHarness.<Label>node(stage, "timeLeftLabel").getText());
		assertEquals("" + job.getTotalTravelInches(), AppHarness.<TextField>node(stage, "travelLeftTextField").getText());

		// a job with a grind position offers the move to it
		HeadMotorTest.headsAt(c, 0, 0);
		// 50800 counts is 1.0000 inch above the wear-corrected position, and the heads are at 0,
		// so the prompt offers a 1-inch move of the top head.
		job.setTopGrindPosition(50800 + c.topMotor.getCurrentWheelWear());
		job.setBotGrindPosition(c.botMotor.getCurrentWheelWear());
		job.saveSettings();
		later(() -> c.loadSetupButtonClicked(null));
		chooseFile(DFUtilities.JOB_FOLDERS + "to-load.json");
		// NO declines the move, so the heads stay at 0.
		assertTrue(answer(ButtonType.NO).contains("top head down 1.0000 inches"));
	}
}
