package Controller;

import Model.QCIMotor;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller of the Button Move window. While it is open the heads are moved by the machine's
 * button box; on closing, the main controller stores their positions in the loaded job.
 */
public class ButtonMoveMenuController {

	// register 30 holds the move velocity in counts per second
	public static final long MOVE_VELOCITY_REG = 30L;

	// set while the window is open, so a second one is not opened
	public volatile boolean isOpen = false;

	private final MainGuiController c;

	@FXML
	private Label topSpeedLabel;

	@FXML
	private Label botSpeedLabel;

	public ButtonMoveMenuController(MainGuiController c) {
		this.c = c;
	}

	// reads the move velocity of the top and bottom motors and shows both
	public void readMotorSpeeds() {
		topSpeedLabel.setText("Top head speed: " + readSpeed(c.topMotor) + " counts/s");
		botSpeedLabel.setText("Bottom head speed: " + readSpeed(c.botMotor) + " counts/s");
	}

	private long readSpeed(QCIMotor m) {
		return m.parseRegisterResponse(c.pollingThread.sendAndReceiveSimplePort(m.readRegister(MOVE_VELOCITY_REG)));
	}
}
