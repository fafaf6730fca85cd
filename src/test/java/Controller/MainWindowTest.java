/*
 * Checks the program's start-up and main window against simulated devices: which serial port gets
 * which role, the folders made, the COM-port choice boxes with their save and refresh buttons, and
 * the live I/O board, drive power and dial labels. One test instead builds a bare controller on
 * its own socat pair and runs the I/O poll once per call, so a board reply can be written by hand.
 */
package Controller;

import static Controller.AppHarness.app;
import static Controller.AppHarness.device;
import static Controller.AppHarness.fx;
import static Controller.AppHarness.node;
import static Controller.AppHarness.stage;
import static Controller.AppHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Model.COMPortSettings;
import Model.DFUtilities;
import Model.CRC32;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.Test;

import com.fazecast.jSerialComm.SerialPort;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

/**
 * The program's start, its port settings and the live status of the I/O board and the drives,
 * with the device stand-in playing the grinder.
 */
public class MainWindowTest {

	@Test
	void startProbesEveryPortAndGivesEachLineItsRole() throws Exception {
		MainGuiController c = app();
		// ttyDF0 must be the motor line, ttyDF1 the Modbus line and ttyDF2 the I/O board, the
		// three links that DeviceStandIn serves in that order.
		assertEquals("ttyDF0", c.talker.getSystemPortName());
		assertEquals("ttyDF1", c.mbport.getSystemPortName());
		assertEquals("ttyDF2", c.ioport.getSystemPortName());
		// Start-up must create each of these folders.
		for (String folder : new String[] { DFUtilities.HEAD_POS_FOLDER, DFUtilities.JOB_FOLDERS, DFUtilities.COM_FOLDER }) {
			assertTrue(new File(folder).isDirectory(), folder);
		}
		// With no job chosen yet, the program starts with the special default job.
		assertEquals(DFUtilities.SPECIAL_DEFAULT, AppHarness.jobAtStart);
		ChoiceBox<String> first = node(stage, "comPort1ChoiceBox");
		assertTrue(first.getItems().containsAll(java.util.List.of("ttyDF0", "ttyDF1", "ttyDF2")));
		// The first choice box holds the I/O board's port and the third the motor line's, as found
		// when the ports were probed.
		assertEquals("ttyDF2", first.getValue());
		assertEquals("ttyDF0", AppHarness.<ChoiceBox<String>>node(stage, "comPort3ChoiceBox").getValue());
		// the motor line is polled
		device("qci 2 1 4321");
		// Address 2 is the bottom head, so its position reaching 4321 shows the motor line is
		// being polled.
		waitFor(() -> c.botMotor.getCurrentPos() == 4321, "the bottom head's position");
	}

	@Test
	void savedPortsSurviveAndAnEmptyChoiceKeepsTheStoredName() throws Exception {
		MainGuiController c = app();
		ChoiceBox<String> first = node(stage, "comPort1ChoiceBox");
		ChoiceBox<String> second = node(stage, "comPort2ChoiceBox");
		fx(() -> {
			first.setValue("ttyDF0");
			second.setValue("ttyDF2");
			c.saveComPortsClicked(null);
			// A null choice must keep the stored name, so the second save leaves COM2 at ttyDF2
			// while COM1 changes to ttyDF1.
			second.setValue(null);
			first.setValue("ttyDF1");
			c.saveComPortsClicked(null);
			return null;
		});
		COMPortSettings stored = new COMPortSettings();
		stored.loadSettings();
		assertEquals("ttyDF1", stored.getCom1Name());
		assertEquals("ttyDF2", stored.getCom2Name());
	}

	@Test
	void refreshFillsTheListsWithThePortsPresentNow() throws Exception {
		MainGuiController c = app();
		ChoiceBox<String> third = node(stage, "comPort3ChoiceBox");
		fx(() -> {
			// Clearing the list first ensures that the ports found afterwards come from the
			// refresh itself.
			third.getItems().clear();
			c.refreshComPortsClicked(null);
			return null;
		});
		assertTrue(third.getItems().containsAll(java.util.List.of("ttyDF0", "ttyDF1", "ttyDF2")));
	}

	@Test
	void ioPortsFollowTheBoard() throws Exception {
		MainGuiController c = app();
		device("io inport2 165");
		device("io outport 3");
		// The board's ports map in order, outport to io1, inport to io2, inport2 to io3 and
		// inport3 to io4, so 165 lands in io3 and 3 in io1.
		waitFor(() -> c.io3.getVal() == 165 && c.io1.getVal() == 3, "the I/O ports");
	}

	@Test
	void aBoardReplyWithAWrongChecksumChangesNothing() throws Exception {
		// A controller made directly, without app(), has no ports open, so the test can attach its
		// own I/O port.
		MainGuiController c = new MainGuiController();
		// socat links the two pseudo-terminals in the working directory, so bytes written to
		// io-board arrive as input on io-program.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=io-program", "pty,raw,echo=0,link=io-board").start();
		try {
			waitFor(() -> new File("io-program").exists() && new File("io-board").exists(), "the pseudo-terminals");
			c.ioport = SerialPort.getCommPort(new File("io-program").getAbsolutePath());
			assertTrue(c.ioport.openPort());
			// run() is called directly on the test thread, so each call handles one board reply.
			c.ioThread = c.new IoPortTask();
			try (FileOutputStream board = new FileOutputStream("io-board")) {
				String body = "outport:1,inport:2,inport2:3,inport3:4";
				// A CRC-32 off by one must be rejected, so io2 keeps the 0 of a new controller.
				board.write((body + ",crc:" + (CRC32.check(body) + 1) + "$$$").getBytes());
				c.ioThread.run();
				assertEquals(0, c.io2.getVal());
				board.write((body + ",crc:" + CRC32.check(body) + "$$$").getBytes());
				c.ioThread.run();
				// With a correct CRC the values are taken: inport 2 goes to io2 and inport3 4 goes
				// to io4.
				assertEquals(2, c.io2.getVal());
				assertEquals(4, c.io4.getVal());
			}
		} finally {
			// Stopping socat lets it remove the io-program and io-board links.
			socat.destroy();
		}
	}

	@Test
	void powerAndDialLabelsFollowTheDrives() throws Exception {
		app();
		Label top = node(stage, "topPowerLabel");
		Label bottom = node(stage, "bottomPowerLabel");
		Label dial = node(stage, "dialSpeedLabel");
		// Unit 20 is the top spindle drive and 21 the bottom one; register 0xC9 value 2000 should
		// show as 20.0% and 1550 as 15.5%, that is, the value divided by 100.
		device("modbus 20 0xC9 2000");
		device("modbus 21 0xC9 1550");
		device("modbus 10 0x2102 3000");
		// In DeviceStandIn, command 2 on register 0x2000 copies the commanded frequency of 3000
		// into 0x2103, so the dial drive reports 30.00 Hz; the wait below also accepts 39.99 to
		// allow for floating-point rounding.
		device("modbus 10 0x2000 2");
		waitFor(() -> top.getText().equals("Top PWR: 20.0%") && bottom.getText().equals("Bottom PWR: 15.5%"), "power labels");
		// 30.00 Hz at the dial's ratio of 4/3 is 40 rpm
		waitFor(() -> dial.getText().startsWith("Dial Speed: 40.0") || dial.getText().startsWith("Dial Speed: 39.99"),
				"dial label, now " + dial.getText());
	}
}
