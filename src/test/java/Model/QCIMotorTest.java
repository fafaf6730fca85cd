/*
 * Covers the head-motor model: parsing register replies from the motor line, building the
 * down-feed command list, and storing wheel wear in the head-position folder across a restart.
 */
package Model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Model.QCIMotor.MotorPosition;

import java.io.File;

import org.junit.jupiter.api.Test;

public class QCIMotorTest {

	@Test
	void parseRegisterResponseReadsValuesRefusalsAndNothingElse() {
		QCIMotor top = new QCIMotor(MotorPosition.TOP);
		// A reply gives the value as two hex words: 0000 1388 is 5000, FFFF FFFE is -2 as a 32-bit
		// signed value, and 0001 1170 is 65536 + 4464 = 70000.
		assertEquals(5000, top.parseRegisterResponse("# 01 000C 0000 1388\r"));
		assertEquals(-2, top.parseRegisterResponse("# 01 000C FFFF FFFE\r"));
		assertEquals(70000, top.parseRegisterResponse("# 01 000C 0001 1170\r"));
		// A "!" refusal from this motor reads as -1.
		assertEquals(-1, top.parseRegisterResponse("! 01 0086 0000\r"));
		// a reply of another motor, an acknowledgement, failures and garbage hold no value
		for (String r : new String[] { "# 02 000C 0000 1388\r", "* 01\r", null, "NO RESPONSE", "MESSAGE FALIED TO SEND", "#x" }) {
			// Long.MIN_VALUE marks a reply with no value in it.
			assertEquals(Long.MIN_VALUE, top.parseRegisterResponse(r), r);
		}
		top.updatePosition("# 01 000C 0000 0064\r");
		// A refusal must not change the position, so it stays at 0x64 = 100.
		top.updatePosition("! 01 000C 0000\r");
		assertEquals(100, top.getCurrentPos());
	}

	@Test
	void startDownFeedWritesEachStageEndAndVelocity() {
		QCIMotor top = new QCIMotor(MotorPosition.TOP);
		top.updateTargetPosition("# 01 000C 0000 03E8\r"); // 1000
		DownFeedSettings s = new DownFeedSettings();
		s.setStageTravel(0, 0.01); // 508 counts in 1 minute
		s.setStageTravel(1, 0.1); // 5080 counts in 0.5 minutes
		s.setStageTime(1, 0.5);
		String[] cmds = top.startDownFeed(s);
		// Stage ends are absolute: 1000 + 508 = 1508 goes to register 21 and 1508 + 5080 = 6588 to
		// register 22.
		assertEquals("@1 11 21 1508\r", cmds[0]);
		assertEquals("@1 11 22 6588\r", cmds[1]);
		// Velocities are counts per second with the fraction dropped: 508 counts in 60 s is 8.47,
		// giving 8, and 5080 counts in 30 s is 169.3, giving 169.
		assertEquals("@1 11 25 8\r", cmds[4]);
		assertEquals("@1 11 26 169\r", cmds[5]);
		assertArrayEquals(new String[] { "@1 134 -25\r" }, top.absoluteProgramMove(-25));
		assertEquals("@1 156 900\r", top.startProgram(900));
	}

	@Test
	void wheelWearSurvivesARestart() {
		new File(DFUtilities.HEAD_POS_FOLDER).mkdirs();
		QCIMotor dress = new QCIMotor(MotorPosition.DRESS);
		long before = dress.getCurrentWheelWear();
		dress.addWheelWear(dress.inchesToCounts(.0005));
		dress.saveGson();
		// 0.0005 inch at 50800 counts per inch is 25.4 counts, stored as 25, and a new DRESS motor
		// reads that wear back from disk.
		assertEquals(before + 25, new QCIMotor(MotorPosition.DRESS).getCurrentWheelWear());
	}
}
