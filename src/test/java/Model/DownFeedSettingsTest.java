/*
 * Saves a job to the job folder and reads it back, and checks that the default job is never
 * written to disk.
 */
package Model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

public class DownFeedSettingsTest {

	@Test
	void aJobRoundTripsAndTheDefaultIsNeverWritten() {
		new File(DFUtilities.JOB_FOLDERS).mkdirs();
		DownFeedSettings job = new DownFeedSettings();
		// A job that keeps the special default name is not saved: saveSettings returns false and
		// no file appears.
		assertFalse(job.saveSettings());
		assertFalse(new File(DFUtilities.JOB_FOLDERS + DFUtilities.SPECIAL_DEFAULT).exists());

		job.setJobName("round-trip");
		job.setStageTravel(3, 0.25);
		job.setStagePower(4, 12.5);
		job.setBotGrindPosition(-42);
		job.saveSettings();
		DownFeedSettings read = new DownFeedSettings();
		read.loadSettings(DFUtilities.JOB_FOLDERS + "round-trip.json");
		assertEquals("round-trip", read.getJobNameNoExtension());
		// The totals add up all five stages, so 0.267 inch includes the 0.25 set on stage 3, and
		// 3.0 minutes is the default total time, since no stage time was changed.
		assertEquals(0.267, read.getTotalTravelInches(), 1e-9);
		assertEquals(3.0, read.getTotalTime(), 1e-9);
		assertEquals(12.5, read.getStagePower(4));
		assertEquals(-42, read.getBotGrindPosition());
		assertEquals(DownFeedSettings.NO_GRIND_POSITION, read.getTopGrindPosition());
	}
}
