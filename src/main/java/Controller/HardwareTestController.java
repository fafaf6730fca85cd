package Controller;

import Model.DFUtilities;
import Model.QCIMotor;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller of the Hardware Test window: shows the head motors and the I/O board's ports bit by
 * bit. The update methods run on the GUI timer thread, also while the window is closed, so they
 * change the window's controls only through Platform.runLater and only while it is open.
 */
public class HardwareTestController {

	// set while the window is open, so a second one is not opened
	public volatile boolean isOpen = false;

	private final MainGuiController c;

	@FXML
	private Label topActualLabel;

	@FXML
	private Label topTargetLabel;

	@FXML
	private Label topMovingLabel;

	@FXML
	private Label botActualLabel;

	@FXML
	private Label botTargetLabel;

	@FXML
	private Label botMovingLabel;

	@FXML
	private Label io1Label;

	@FXML
	private Label io2Label;

	@FXML
	private Label io3Label;

	@FXML
	private Label io4Label;

	public HardwareTestController(MainGuiController c) {
		this.c = c;
	}

	public void updateHeadMotors() {
		if (!isOpen) {
			return;
		}
		Platform.runLater(() -> {
			showMotor(c.topMotor, topActualLabel, topTargetLabel, topMovingLabel);
			showMotor(c.botMotor, botActualLabel, botTargetLabel, botMovingLabel);
		});
	}

	private void showMotor(QCIMotor m, Label actual, Label target, Label moving) {
		actual.setText("Actual: " + m.getCurrentPos());
		target.setText("Target: " + m.getTargetPos());
		moving.setText(m.isMoving() ? "Moving" : "Stopped");
	}

	public void updateIOPortStatus() {
		if (!isOpen) {
			return;
		}
		Platform.runLater(() -> {
			io1Label.setText(DFUtilities.intToBinaryByteString(c.io1.getVal()));
			io2Label.setText(DFUtilities.intToBinaryByteString(c.io2.getVal()));
			io3Label.setText(DFUtilities.intToBinaryByteString(c.io3.getVal()));
			io4Label.setText(DFUtilities.intToBinaryByteString(c.io4.getVal()));
		});
	}
}
