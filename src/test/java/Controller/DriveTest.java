package Controller;

import static Controller.AppHarness.app;
import static Controller.AppHarness.device;
import static Controller.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Model.DFUtilities;
import Model.SpindleDrive;

import org.junit.jupiter.api.Test;

/**
 * The spindle and dial drives on the program's Modbus line, played by the device stand-in.
 */
public class DriveTest {

	private static int speedSetting(MainGuiController c, SpindleDrive s) {
		// Sends the drive's check request through mbThread and keeps the first value of the
		// read-back reply.
		return DFUtilities.readBackRegResponse((byte) 21, c.mbThread.modbusSendMsg(s.comCheck()))[0];
	}

	@Test
	void spindleCallsChangeTheDrive() throws Exception {
		MainGuiController c = app();
		SpindleDrive s = c.botSpindle;
		assertTrue(s.setHz(50.0));
		// The asserted values show the setting in hundredths of a hertz: 50 Hz reads 5000 and each
		// 1 Hz step moves it by 100.
		assertEquals(5000, speedSetting(c, s));
		s.increment1Hz();
		assertEquals(5100, speedSetting(c, s));
		s.decrement1Hz();
		s.decrement1Hz();
		assertEquals(4900, speedSetting(c, s));
		assertTrue(s.setSfpm(4000));
		assertTrue(s.speedMatched(4000));
		assertFalse(s.speedMatched(4010));
		assertEquals(4580, speedSetting(c, s));
		device("modbus 21 0xC9 777");
		assertEquals(7.77, s.readBackCurrent(), 1e-9);
	}

	@Test
	void dialRunsAndStops() throws Exception {
		MainGuiController c = app();
		device("modbus 10 0x2102 4500");
		assertTrue(c.dial.setRunning(false));
		waitFor(() -> c.dial.getRealHz() == 0, "the dial to stop");
		assertTrue(c.dial.setRunning(true));
		waitFor(() -> c.dial.getRealHz() == 45.0, "the dial to run");
	}
}
