/*
 * Shows the loaded job of the main controller in the window's text fields and writes edited values
 * back to that same object, which the main window keeps using. The FXML loader injects the fields
 * and then calls initialize, which groups them into arrays indexed by stage;
 * setTextFieldValuesToSettings and saveDownfeedSetup both depend on those arrays. Saving parses
 * every field into local arrays before touching the job, so a bad field leaves the job unchanged.
 */
package Controller;

import Model.DFUtilities;
import Model.DownFeedSettings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

/**
 * Controller of the Down Feed Setup window: one text field per value of the loaded job. Stages 1
 * to 3 and the spark-out have travel, time, surface speed and power; the finished state has
 * surface speed and power only.
 */
public class DownFeedSetupController implements Initializable {

	/**
	 * Its dfSettings is the job read by setTextFieldValuesToSettings and changed by
	 * saveDownfeedSetup.
	 */
	private final MainGuiController c;

	@FXML
	private TextField jobNameTextField;

	@FXML
	private TextField stage1TravelTextField, stage2TravelTextField, stage3TravelTextField, sparkoutTravelTextField;

	@FXML
	private TextField stage1TimeTextField, stage2TimeTextField, stage3TimeTextField, sparkoutTimeTextField;

	@FXML
	private TextField stage1SfpmTextField, stage2SfpmTextField, stage3SfpmTextField, sparkoutSfpmTextField,
			finishedSfpmTextField;

	@FXML
	private TextField stage1PowerTextField, stage2PowerTextField, stage3PowerTextField, sparkoutPowerTextField,
			finishedPowerTextField;

	// indexed by stage
	private TextField[] travelFields, timeFields, sfpmFields, powerFields;

	public DownFeedSetupController(MainGuiController c) {
		this.c = c;
	}

	@Override
	public void initialize(URL location, ResourceBundle bundle) {
		// The order fixes the index: 0 to 2 are the grind stages, 3 the spark-out and 4 the
		// finished state, matching the stage index of DownFeedSettings. Travel and time hold
		// STAGES entries, while surface speed and power hold five.
		travelFields = new TextField[] { stage1TravelTextField, stage2TravelTextField, stage3TravelTextField,
				sparkoutTravelTextField };
		timeFields = new TextField[] { stage1TimeTextField, stage2TimeTextField, stage3TimeTextField,
				sparkoutTimeTextField };
		sfpmFields = new TextField[] { stage1SfpmTextField, stage2SfpmTextField, stage3SfpmTextField,
				sparkoutSfpmTextField, finishedSfpmTextField };
		powerFields = new TextField[] { stage1PowerTextField, stage2PowerTextField, stage3PowerTextField,
				sparkoutPowerTextField, finishedPowerTextField };
	}

	public void setTextFieldValuesToSettings() {
		DownFeedSettings s = c.dfSettings;
		jobNameTextField.setText(s.getJobNameNoExtension());
		// Runs over the five surface speed fields; the guard keeps index 4, the finished state,
		// off the four-entry travel and time arrays.
		for (int i = 0; i < sfpmFields.length; i++) {
			if (i < DownFeedSettings.STAGES) {
				// Uses Double.toString, so the default spark-out travel 0.0005 shows as 5.0E-4,
				// which number() parses back unchanged.
				travelFields[i].setText("" + s.getStageTravel(i));
				timeFields[i].setText("" + s.getStageTime(i));
			}
			sfpmFields[i].setText("" + s.getStageSfpm(i));
			powerFields[i].setText("" + s.getStagePower(i));
		}
	}

	/**
	 * Checks every field, then stores them in the loaded job, its grind positions kept, and saves
	 * it. On a bad field the reason is shown, nothing is stored and false is returned.
	 */
	public boolean saveDownfeedSetup() {
		try {
			// Trimming first means a blank or all-space name becomes ".json", which the next check
			// refuses.
			String name = DownFeedSettings.fileName(jobNameTextField.getText().trim());
			if (name.equals(".json")) {
				throw new DFUtilities.DownfeedSetupException("The job needs a name.");
			}
			// The name is compared in its stored form, with the extension added.
			if (name.equals(DFUtilities.SPECIAL_DEFAULT)) {
				throw new DFUtilities.DownfeedSetupException("The default job is read only, give the job another name.");
			}
			// Parsing into local arrays first means a throw from number() stores nothing.
			double[] travel = new double[DownFeedSettings.STAGES];
			double[] time = new double[DownFeedSettings.STAGES];
			double[] sfpm = new double[sfpmFields.length];
			double[] power = new double[powerFields.length];
			for (int i = 0; i < sfpmFields.length; i++) {
				if (i < DownFeedSettings.STAGES) {
					// The first field that fails ends the loop, so only that field's reason is
					// shown.
					travel[i] = number(travelFields[i], "Travel");
					time[i] = number(timeFields[i], "Time");
				}
				sfpm[i] = number(sfpmFields[i], "Surface speed");
				power[i] = number(powerFields[i], "Power");
			}

			DownFeedSettings s = c.dfSettings;
			// Grind positions are not set here, so those of the loaded job are kept.
			s.setJobName(name);
			for (int i = 0; i < sfpm.length; i++) {
				if (i < DownFeedSettings.STAGES) {
					s.setStageTravel(i, travel[i]);
					s.setStageTime(i, time[i]);
				}
				// The job stores surface speed as a whole number: an entry of 5000.6 is stored as
				// 5001.
				s.setStageSfpm(i, Math.round(sfpm[i]));
				s.setStagePower(i, power[i]);
			}
			// true reports that every field parsed and was stored; saveSettings' own result is not
			// consulted.
			s.saveSettings();
			return true;
		} catch (DFUtilities.DownfeedSetupException e) {
			// showAndWait blocks until OK is pressed, so false is returned only after the user has
			// seen the reason.
			Alert alert = new Alert(AlertType.ERROR, e.getErrorMessage(), ButtonType.OK);
			alert.showAndWait();
			return false;
		}
	}

	/**
	 * Double.parseDouble also accepts negative numbers and forms such as 1e-3; the error message
	 * quotes the text as typed, before trimming.
	 */
	private double number(TextField f, String what) throws DFUtilities.DownfeedSetupException {
		try {
			return Double.parseDouble(f.getText().trim());
		} catch (NumberFormatException e) {
			throw new DFUtilities.DownfeedSetupException(what + " must be a number, not \"" + f.getText() + "\".");
		}
	}
}
