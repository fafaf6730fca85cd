package Controller;

import Model.COMPortSettings;
import Model.CRC32;
import Model.DFUtilities;
import Model.DialDrive;
import Model.DownFeedSettings;
import Model.DownFeedStatus;
import Model.DownFeedStatus.DownFeedState;
import Model.IOPort;
import Model.QCIMotor;
import Model.QCIMotor.MotorPosition;
import Model.SpindleDrive;

import app.Main;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

/**
 * This class controls the main down feed GUI. Timer tasks handle the hardware
 * communication: one for the QCI head motors, one for the Modbus spindle drives
 * and digital dial, and one for the I/O board. A further task updates the GUI.
 * For more detail on the motor and spindle communication see the classes
 * QCIMotor and SpindleDrive.
 */
public class MainGuiController extends Application implements Initializable {

	// debug
	public boolean DEBUG_MOTOR = false;
	public boolean DEBUG_MODBUS = false;
	public boolean DEBUG_IO_PORT = false;

	// Serial ports and comm objects
	public SerialPort talker = null;
	public SerialPort mbport = null;
	public SerialPort ioport = null;

	// timers
	public Timer qciTimer = new Timer(true);
	/**
	 * Daemon timers do not keep the JVM alive after the window closes.
	 */
	public Timer mbTimer = new Timer(true);
	public Timer ioTimer = new Timer(true);
	public Timer guiTimer = new Timer(true);

	// This is the main state block for communicating with the head motors
	public MotorCommTask pollingThread = null;
	// This is the main state block for communicating with the vfd's and the
	// digital dial
	public ModbusCommTask mbThread = null;
	// This is the main state block for communicating with the I/O board.
	public IoPortTask ioThread = null;
	// This is the main driver for updating most of the GUI labels, such as the
	// spindle power and the dial speed.
	public GUIUpdater guiThread = null;

	// Input and Output objects for the IO board
	public IOPort io1 = new IOPort(0, true);
	public IOPort io2 = new IOPort(0, false);
	public IOPort io3 = new IOPort(0, false);
	public IOPort io4 = new IOPort(0, false);

	// This class is the main control unit for the lin. motors
	public QCIMotor topMotor = new QCIMotor(MotorPosition.TOP);
	public QCIMotor botMotor = new QCIMotor(MotorPosition.BOTTOM);
	public QCIMotor dressMotor = new QCIMotor(MotorPosition.DRESS);

	// this class is the main control unit for the spindles
	public SpindleDrive topSpindle = new SpindleDrive((byte) 20, this); // drive
																		// address
																		// 20
	public SpindleDrive botSpindle = new SpindleDrive((byte) 21, this); // drive address 21

	public DialDrive dial = new DialDrive((byte) 10, mbThread); // this class is
																// the main
																// interface
																// with the
																// digital dial
																// spindle drive

	// Settings objects for holding/maintaing/ default settings
	public COMPortSettings comPortSettings = new COMPortSettings();
	public DownFeedSettings dfSettings = new DownFeedSettings();
	public DownFeedStatus dfStatus = new DownFeedStatus();

	// sub gui controllers
	public HardwareTestController hwController;
	public ChangeWheelsController cwController;
	public DownFeedSetupController dfSetupController;
	public ButtonMoveMenuController buttonMoveController;

	// gui variables
	public boolean dfMenuOpen = true;

	// Options for checking serial ports
	public final int IOPORT_BAUD_RATE = 38400;
	public final int MBPORT_BAUD_RATE = 38400;
	public final int QCI_BAUD_RATE = 115200;

	public long grindCycleStartTime = 0;


	/**
	 * Main gui/controller start method. :)
	 */
	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader loader = new FXMLLoader(Main.class.getResource("BennetGui.fxml"));
		// Returning this binds the FXML's @FXML fields and handlers to this same instance.
		// initialize runs inside load, before the settings and tasks below exist.
		loader.setControllerFactory(c -> {
			return this;
		});

		AnchorPane root = loader.load();
		Scene scene = new Scene(root);
		primaryStage.setOnCloseRequest(e -> {
		});
		primaryStage.setScene(scene);
		primaryStage.setTitle("Moyer Down Feed");
		primaryStage.show();

		// setup file system and load settings
		setupFileSystem();
		dfSettings.loadToDefaults();

		// init the threads
		pollingThread = new MotorCommTask(); // motor comm
		// All three task objects must exist before unknownPortInit, which probes the ports through
		// their send methods.
		mbThread = new ModbusCommTask(); // modbus comm
		dial = new DialDrive((byte) 10, mbThread);
		ioThread = new IoPortTask(); // io board comm

		// check serial ports for every node
		unknownPortInit();

		if (talker != null) {
			SerialPort t = SerialPort.getCommPort(talker.getSystemPortName());
			System.out.println("Motor Port: " + t.getSystemPortName());
		}

		if (mbport != null) {
			SerialPort t = SerialPort.getCommPort(mbport.getSystemPortName());
			System.out.println("ModBus Port: " + t.getSystemPortName());
		}

		if (ioport != null) {
			SerialPort t = SerialPort.getCommPort(ioport.getSystemPortName());
			System.out.println("IO Port: " + t.getSystemPortName());
		}

		if (talker != null) {
			// The probe left this port open with its probe settings; it is closed so the settings
			// below take effect on reopening. If opening fails the field is nulled and the task is
			// never scheduled.
			talker.closePort();
			talker.setBaudRate(QCI_BAUD_RATE);
			talker.setRs485ModeParameters(true, false, 3, 3);
			talker.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
			talker.setParity(SerialPort.NO_PARITY);
			talker.setNumStopBits(SerialPort.TWO_STOP_BITS);
			talker.setNumDataBits(8);

			boolean opened = talker.openPort(10);
			if (!opened) {
				talker = null;
				System.out.println("Serial not opened");
			} else {
				// Fixed rate with a 100 ms period: a run that overruns is followed by catch-up
				// runs with no gap.
				qciTimer.scheduleAtFixedRate(pollingThread, 0, 100);
			}
		}

		if (mbport != null) {
			mbport.closePort();
			mbport.setBaudRate(MBPORT_BAUD_RATE);
			mbport.setRs485ModeParameters(true, false, 2, 2);
			mbport.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
			mbport.setParity(SerialPort.NO_PARITY);
			mbport.setNumStopBits(SerialPort.TWO_STOP_BITS);
			mbport.setNumDataBits(8);

			boolean opened = mbport.openPort(1);
			if (!opened) {
				mbport = null;
				System.out.println("Modbus not opened");
			} else {
				mbTimer.scheduleAtFixedRate(mbThread, 0, 100);
			}
		}

		if (ioport != null) {
			ioport.closePort();
			ioport.setBaudRate(IOPORT_BAUD_RATE);
			ioport.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
			ioport.setParity(SerialPort.NO_PARITY);
			ioport.setNumStopBits(SerialPort.TWO_STOP_BITS);
			ioport.setNumDataBits(8);

			boolean opened = ioport.openPort(1);
			if (!opened) {
				ioport = null;
				System.out.println("Io Port not opened");
			} else {
				ioTimer.scheduleAtFixedRate(ioThread, 0, 100);
			}
		}

		guiThread = new GUIUpdater();
		// First run after one second, then every 100 ms. Each run calls hwController, which is
		// assigned only below, so the start delay must cover the rest of this method.
		guiTimer.scheduleAtFixedRate(guiThread, 1000, 100);

		hwController = new HardwareTestController(this);
		dfSetupController = new DownFeedSetupController(this);
		cwController = new ChangeWheelsController(this);
		buttonMoveController = new ButtonMoveMenuController(this);

	}

	@Override
	public void stop() {
		// Timers are cancelled before the ports close so no new task run starts on a closing port.
		// cancel does not stop a run already in progress.
		if (ioTimer != null) {
			ioTimer.cancel();
		}

		if (mbTimer != null) {
			mbTimer.cancel();
		}

		if (qciTimer != null) {
			qciTimer.cancel();
		}

		if (talker != null) {
			// closePort is retried for up to 200 ms per port.
			long t = System.currentTimeMillis();
			while (!talker.closePort() && System.currentTimeMillis() - t <= 200L)
				;
		}

		if (mbport != null) {
			long t = System.currentTimeMillis();
			while (!mbport.closePort() && System.currentTimeMillis() - t <= 200L)
				;
		}

		if (ioport != null) {
			long t = System.currentTimeMillis();
			while (!ioport.closePort() && System.currentTimeMillis() - t <= 200L)
				;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------
	// Initialization of FXML
	// --------------------------------------------------------------------------------------------------------------------------

	@Override
	public void initialize(URL location, ResourceBundle bundle) {
		// A shared group makes the unit buttons mutually exclusive; inches is the default.
		ToggleGroup unitGroup = new ToggleGroup();
		mmRadioButton.setToggleGroup(unitGroup);
		inchesRadioButton.setToggleGroup(unitGroup);
		inchesRadioButton.setSelected(true);

		stage1ProgressBar.setProgress(0);
		stage2ProgressBar.setProgress(0);
		stage3ProgressBar.setProgress(0);
		sparkoutProgressBar.setProgress(0);

		// The port lists are filled before the saved names are applied to the choice boxes.
		refreshComPorts();
		comPortSettings.loadSettings();
		comPort1ChoiceBox.setValue(comPortSettings.getCom1Name());
		comPort2ChoiceBox.setValue(comPortSettings.getCom2Name());
		comPort3ChoiceBox.setValue(comPortSettings.getCom3Name());

	}

	// --------------------------------------------------------------------------------------------------------------------------
	// FXMLID DEFINITIONS
	// --------------------------------------------------------------------------------------------------------------------------

	@FXML
	private AnchorPane downFeedPane;

	@FXML
	private Button testButton1;

	@FXML
	private Button testButton2;

	@FXML
	private TextField travelLeftTextField;

	@FXML
	private TextField timeLeftTextField;

	@FXML
	private NumberAxis xAxis;

	@FXML
	private NumberAxis yAxis;

	@FXML
	private ProgressBar stage1ProgressBar;

	@FXML
	private ProgressBar stage2ProgressBar;

	@FXML
	private ProgressBar stage3ProgressBar;

	@FXML
	private ProgressBar sparkoutProgressBar;

	@FXML
	private RadioButton inchesRadioButton;

	@FXML
	private RadioButton mmRadioButton;

	@FXML
	private ChoiceBox<String> comPort1ChoiceBox;

	@FXML
	private ChoiceBox<String> comPort2ChoiceBox;

	@FXML
	private Label topPowerLabel;

	@FXML
	private Label bottomPowerLabel;

	@FXML
	private AreaChart dfac;

	@FXML
	private Button setGrindPositionButton;

	@FXML
	private Label travelLeftLabel;

	@FXML
	private Label timeLeftLabel;

	@FXML
	private Button moveToGrindPositionButton;

	@FXML
	private Label jobNameLabel;

	@FXML
	private ChoiceBox<String> comPort3ChoiceBox;

	@FXML
	private Button saveComPortsButton;

	@FXML
	private Button swapTableButton;

	@FXML
	private Button stopButton;

	@FXML
	private Button grindButton;

	@FXML
	private Label dialSpeedLabel;

	@FXML
	private Button loadSetupButton;

	// --------------------------------------------------------------------------------------------------------------------------
	// Press-able Button functions
	// --------------------------------------------------------------------------------------------------------------------------

	/**
	 * Some testing code lives in here.
	 * 
	 * @param event
	 */
	@FXML
	public void testPopupController(Event event) {

		Alert alert = new Alert(AlertType.ERROR, "This is a test popup", ButtonType.YES, ButtonType.NO,
				ButtonType.CANCEL);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent()) {
			if (result.get() == ButtonType.YES) {
				System.out.println("YES");
			}
		}

		String testString = "Hello loopback";
		byte[] msgBuffer = testString.getBytes(StandardCharsets.UTF_8);
		// The string is ASCII, so its length equals the number of bytes written. The reply is read
		// after a fixed 50 ms pause, and only what has arrived by then is printed.
		talker.writeBytes(msgBuffer, testString.length());
		try {
			TimeUnit.MILLISECONDS.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] res = new byte[200];
		talker.readBytes(res, talker.bytesAvailable());

		System.out.println("loopback: " + new String(res));
	}

	@Deprecated
	public void refreshComPortsClicked(MouseEvent event) {
		refreshComPorts();
	}

	public void refreshComPorts() {
		SerialPort ports[] = SerialPort.getCommPorts();

		for (SerialPort x : ports) {
			System.out.println(x + "  alt: " + x.getSystemPortName());
		}

		// Each choice box is cleared and gets the full port list in the same order, so any port
		// can be assigned to any of the three roles.
		comPort1ChoiceBox.getItems().clear();
		comPort2ChoiceBox.getItems().clear();
		comPort3ChoiceBox.getItems().clear();

		for (SerialPort port : ports) {
			comPort1ChoiceBox.getItems().add(port.getSystemPortName());
		}

		for (SerialPort port : ports) {
			comPort2ChoiceBox.getItems().add(port.getSystemPortName());
		}

		for (SerialPort port : ports) {
			comPort3ChoiceBox.getItems().add(port.getSystemPortName());
		}

	}

	/**
	 * When a user saves serial ports using the save button, this will update the
	 * port settings in connection with the comPortSettings member variable to be
	 * written out to a file
	 * 
	 * @param event
	 */
	@FXML
	public void saveComPortsClicked(MouseEvent event) {

		String choice1 = comPort1ChoiceBox.getValue();
		// An empty choice keeps the previously stored name instead of clearing it.
		if (choice1 != null) {
			comPortSettings.setCom1Name(choice1);
		}

		String choice2 = comPort2ChoiceBox.getValue();
		if (choice2 != null) {
			comPortSettings.setCom2Name(choice2);
		}

		String choice3 = comPort3ChoiceBox.getValue();
		if (choice3 != null) {
			comPortSettings.setCom3Name(choice3);
		}

		comPortSettings.saveSettings();

	}

	/**
	 * This is the function that opens a new submenu window for setting up downfeed
	 * jobs. The code is pretty much entirely boilerplate code.
	 */
	@FXML
	public void setupDownFeedButtonClicked() {

		FXMLLoader loader = new FXMLLoader(MainGuiController.class.getResource("DownFeedSetup.fxml"));

		loader.setControllerFactory(c -> {
			return dfSetupController;
		});

		try {
			Parent root1 = loader.load();
			Stage stage = new Stage();
			stage.setTitle("Down Feed Setups");
			stage.setScene(new Scene(root1));
			stage.getScene().setOnKeyPressed(keyEvent -> {
				if (keyEvent.getCode() == KeyCode.RIGHT) {

				} else if (keyEvent.getCode() == KeyCode.LEFT) {

				} else if (keyEvent.getCode() == KeyCode.ENTER) {

				}
			});

			// Consuming the close event keeps the window open. Yes saves, and the window stays
			// open if the setup fails validation. No closes without saving. Cancel stays open.
			// Dismissing the dialog closes without saving.
			stage.setOnCloseRequest(ev -> {
				System.out.println("Closing Down Feed setup window");

				Alert alert = new Alert(AlertType.CONFIRMATION,
						"Setup was not saved, to save/override this job setup, hit \"Yes,\" to revert to previous setup, hit \"No,\" to make more changes, hit \"Cancel.\"",
						ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
				Optional<ButtonType> res = alert.showAndWait();
				if (res.isPresent()) {
					if (res.get() == ButtonType.YES) {
						boolean valid = dfSetupController.saveDownfeedSetup();
						if (!valid) {
							ev.consume();
						}

					} else if (res.get() == ButtonType.NO) {

					} else if (res.get() == ButtonType.CANCEL) {
						ev.consume();
					}

				}
			});

			stage.show();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed to load window");
		}

		// Fills the setup fields after the window is shown; this also runs when loading the window
		// failed.
		dfSetupController.setTextFieldValuesToSettings();

	}

	@Deprecated
	public void toHardwareTestButtonClicked(MouseEvent event) {

		// isOpen keeps a second window from opening. It is set before loading and cleared only by
		// the window's close request.
		if (hwController.isOpen) {
			return;
		}

		FXMLLoader loader = new FXMLLoader(MainGuiController.class.getResource("HardwareTestMenu.fxml"));

		loader.setControllerFactory(c -> {
			return hwController;
		});

		try {
			hwController.isOpen = true;
			Parent root1 = loader.load();
			Stage stage = new Stage();
			stage.setTitle("Hardware Test");
			stage.setScene(new Scene(root1));
			stage.getScene().setOnKeyPressed(keyEvent -> {
				if (keyEvent.getCode() == KeyCode.RIGHT) {

				} else if (keyEvent.getCode() == KeyCode.LEFT) {

				} else if (keyEvent.getCode() == KeyCode.ENTER) {

				}
			});

			stage.setOnCloseRequest(ev -> {
				System.out.println("Closing Hardware setup window");
				hwController.isOpen = false;
			});

			stage.show();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed to load window");
		}

	}

	@FXML
	public void testPopupController2(Event event) {

	}

	@FXML
	public void loadSetupButtonClicked(Event event) {
		// A present message means loading is refused; it is shown and nothing is loaded.
		Optional<String> ok = dfStatus.okToLoadSetup();
		if (ok.isPresent()) {
			Alert alert = new Alert(AlertType.WARNING, ok.get(), ButtonType.OK);
			alert.showAndWait();
			return;
		}
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(new File(DFUtilities.JOB_FOLDERS));
		ExtensionFilter exf = new ExtensionFilter("Json", "*.json");
		fileChooser.getExtensionFilters().add(exf);
		fileChooser.setSelectedExtensionFilter(exf);

		File file = fileChooser.showOpenDialog(loadSetupButton.getScene().getWindow());
		if (file != null) {
			if (!file.exists()) {
				return;
			}
			dfSettings.loadSettings(file.getAbsolutePath());

			travelLeftTextField.setText("" + dfSettings.getTotalTravelInches());
			timeLeftTextField.setText("" + dfSettings.getTotalTime());

			// Locale.US keeps '.' as the decimal separator. For example, travel 1.5 shows as
			// 1.5000 and time 12.34 shows as 12.3 min.
			DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
			formatter.applyPattern("0.0000");
			travelLeftLabel.setText(formatter.format(dfSettings.getTotalTravelInches()));

			formatter.applyPattern("0.0");
			timeLeftLabel.setText(formatter.format(dfSettings.getTotalTime()) + " min");

			jobNameLabel.setText("Job Name: " + dfSettings.getJobNameNoExtension());
			
			// NO_GRIND_POSITION marks a job saved without a grind position. Only the top position is
			// checked, and the move is offered only when one exists.
			if (dfSettings.getTopGrindPosition() == DownFeedSettings.NO_GRIND_POSITION) {
				Alert alert = new Alert(AlertType.WARNING,
						"This job has no set grind position. Please move to grind height before grinding.", ButtonType.OK);
				alert.showAndWait();
			} else {
				try {
					moveToGrindPosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@FXML
	public void setGrindPositionClicked(MouseEvent event) {
		if (buttonMoveController.isOpen) {
			return;
		}

		FXMLLoader loader = null;
		try {
			loader = new FXMLLoader(MainGuiController.class.getResource("ButtonMoveMenu.fxml"));

			loader.setControllerFactory(c -> {
				return buttonMoveController;
			});

			// Same single-window guard as the hardware test menu, cleared in the close handler
			// below.
			buttonMoveController.isOpen = true;
			Parent root1 = loader.load();
			Stage stage = new Stage();
			stage.setTitle("Button Move");
			stage.setScene(new Scene(root1));
			stage.getScene().setOnKeyPressed(keyEvent -> {
				if (keyEvent.getCode() == KeyCode.RIGHT) {

				}
			});

			stage.setOnCloseRequest(ev -> {
				System.out.println("Closing Button Move Window");
				// Save settings currently set by button box into model object
				// and to shared class object. Then write out settings in case of crash.
				buttonMoveController.isOpen = false;
				// The stored position adds the current wear, so it stays referenced to an unworn
				// wheel. For example, position 10000 with wear 200 stores 10200.
				long grindPosition = topMotor.getCurrentPos() + topMotor.getCurrentWheelWear();
				long botPosition = botMotor.getCurrentPos() + botMotor.getCurrentWheelWear();
				dfSettings.setTopGrindPosition(grindPosition);
				dfSettings.setBotGrindPosition(botPosition);
				dfSettings.saveSettings();
			});

			stage.show();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Failed to load window");
		}

		// Button Move Menu specific actions after Gui is opened
		buttonMoveController.readMotorSpeeds();
	}

	@FXML
	public void moveToGrindPositionClicked(MouseEvent event) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				moveToGrindPosition();
			}
		});

		// run() executes on the calling FX thread rather than starting a new one.
		// moveToGrindPosition needs that, because showAndWait may only be called on the FX thread.
		t.run();

	}

	public void endGrindCycle() {
		// The return target is the stored position minus the current wear, as in
		// moveToGrindPosition. For example, a stored 10200 with wear 500 gives 9700.
		long topWheelWear = topMotor.getCurrentWheelWear();
		long topGrindPos = dfSettings.getTopGrindPosition() - topWheelWear;
		
		long botWheelWear = botMotor.getCurrentWheelWear();
		long botGrindPos = dfSettings.getBotGrindPosition() - botWheelWear;
		
		// Each return move is retried up to five times, top head first. Every failed attempt
		// queues its own alert from sendSeriesSimplePort.
		tryNTimes(l -> pollingThread.sendSeriesSimplePort(topMotor.absoluteProgramMove(topGrindPos)), 5);
		tryNTimes(l -> pollingThread.sendSeriesSimplePort(botMotor.absoluteProgramMove(botGrindPos)), 5);
		// Register 33 back to 0 (idle), so the next Grind does not read this cycle's 5 before
		// program 900 sets stage 1.
		tryNTimes(l -> pollingThread.sendSeriesSimplePort(new String[] { topMotor.writeRegister(33L, 0) }), 5);
	}
	
	/**
	 * Move the heads to grind position. The way this should work is you set the
	 * grind height with the move the heads at a given save time. Then you load up
	 * the job on the computer. Later when you actually need to grind the part you
	 * move the heads to the grind height using this function.
	 */
	public void moveToGrindPosition() {

		// Calculate amount heads should move
		// the movement is going to be calculated as the currentPosition ->
		// grindPosition minus the current wheel wear.

		if(dfSettings.getTopGrindPosition() == DownFeedSettings.NO_GRIND_POSITION) {
			Alert alert = new Alert(AlertType.ERROR, 
					"Current job does not have a grind position set. Set grind position first.", 
					ButtonType.OK);
			alert.showAndWait();
			return;
		}
		
		// Calculate movement/feedback to operator about the movement.
		// For top motor.
		long currentPos = topMotor.getCurrentPos();
		long wheelWear = topMotor.getCurrentWheelWear();
		// The target is the stored position minus the wear as it is now. With a stored 10200 and
		// current wear 500 the target is 9700; from position 9000 that is a move of +700 counts.
		long topGrindPos = dfSettings.getTopGrindPosition() - wheelWear;

		// Find distance in counts to move
		long topGrindMove = topGrindPos - currentPos;

		// explain what is going to happen to operator
		String message = "The proposed move will move the top head ";
		// Positive counts mean down for the top head and up for the bottom head. A zero move is
		// worded as up for the top and down for the bottom.
		if (topGrindMove > 0) {
			message += "down ";
		} else {
			message += "up ";
		}

		// Convert move in counts to a human readable format and express to
		// operator
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		formatter.applyPattern("0.0000");
		double topMoveInches = topMotor.countsToInches(topGrindMove);
		message += formatter.format(Math.abs(topMoveInches)) + " inches and will move the bottom head ";

		// Calculate movement/feedback to operator about the movement.
		// For bottom motor.
		currentPos = botMotor.getCurrentPos();
		wheelWear = botMotor.getCurrentWheelWear();
		long botGrindPos = dfSettings.getBotGrindPosition() - wheelWear;

		// Find distance in counts to move
		long botGrindMove = botGrindPos - currentPos;

		// explain what is going to happen to operator
		if (botGrindMove > 0) {
			message += "up ";
		} else {
			message += "down ";
		}

		double botMoveInches = botMotor.countsToInches(botGrindMove);
		message += formatter.format(Math.abs(botMoveInches)) + " inches. If this is ok, press \"Yes\" to move or \"No\" to cancel and set"
				+ "grind height manually.";

		Alert alert = new Alert(AlertType.WARNING, message, ButtonType.YES, ButtonType.NO);

		// Wait for operator yes/no response
		Optional<ButtonType> response = alert.showAndWait();

		if (response.isPresent()) {
			ButtonType action = response.get();
			if (action == ButtonType.YES) {
				// Commands are sent only after Yes. Any other answer, or a dismissed dialog,
				// leaves the heads where they are.
				pollingThread.sendSeriesSimplePort(topMotor.absoluteProgramMove(topGrindPos));
				pollingThread.sendSeriesSimplePort(botMotor.absoluteProgramMove(botGrindPos));
			} else {

			}
		} else {

		}
	}

	@FXML
	public void swapTableClicked(Event event) {

	}

	@FXML
	public void stopClicked(Event event) {

	}

	@FXML
	public void grindClicked(Event event) {
		// A present message is the reason grinding cannot start; it is shown and nothing is sent.
		Optional<String> res = dfStatus.startGrinding(topMotor.isMoving());
		if (res.isPresent()) {
			Alert a = new Alert(AlertType.ERROR, res.get(), ButtonType.OK);
			a.showAndWait();
			return;
		}

		// The bars of the last cycle are emptied, as in initialize.
		stage1ProgressBar.setProgress(0);
		stage2ProgressBar.setProgress(0);
		stage3ProgressBar.setProgress(0);
		sparkoutProgressBar.setProgress(0);

		dfStatus.startPosition = topMotor.getTargetPos();

		String[] cmds = topMotor.startDownFeed(dfSettings);
		pollingThread.sendSeriesSimplePort(cmds);

		// Program 900 on the top motor is started here and runs the stages sent above.
		pollingThread.sendAndReceiveSimplePort(topMotor.startProgram(900));
		// Reset to 0 so the first stage read while grinding differs from it, which forces the
		// spindle speeds to be set.
		dfStatus.prevGrindStage = 0;
		
	}

	/**
	 * This is the central method/event updater for the grinding process. The
	 * methods main responsibility is to query the qci for the current step and
	 * target position and update the stage progress bars and spindle speeds. The
	 * stages: 0) Idle/stopped/paused 1) Top motor targeting stage 1 2) Top motor
	 * targeting stage 2 3) Top motor targeting stage 3 4) Top motor targeting
	 * sparkout offset 5) Grinding finished.
	 */
	public void updateGrindingGui() {
		DownFeedState dfState = dfStatus.getState();

		// This runs on the GUI timer thread, so every control change below goes through
		// Platform.runLater.
		if (dfState == DownFeedState.Grinding) {
			// sets the cached value to be used by other update methods and any other
			// functions that need a current grinding stage.
			boolean success = tryNTimes(l -> {
				// register 33 holds the current grind step
				long res = topMotor.parseRegisterResponse(
						pollingThread.sendAndReceiveSimplePort(topMotor.readRegister(33L)));
				// A read of -1, -2 or Long.MIN_VALUE counts as failed and is retried. After five
				// failures this update is skipped and the cached stage is left as it was.
				if (res == -1L || res == -2L || res == Long.MIN_VALUE) {
					return false;
				} else {
					topMotor.setCurrentGrindingStage(res);
					return true;
				}
			}, 5);

			if(!success) {
				return;
			}
			
			// Stage n reads settings index n - 1. For example, stage 3 uses getStageSfpm(2) and
			// getStageTravel(2).
			int grindStage = (int) topMotor.getCurrentGrindingStage();
			// actual numbered stage is going to 1 higher than the actual position in list.
			// register 20 holds the target position
			long currentTargetPos = topMotor.parseRegisterResponse(
					pollingThread.sendAndReceiveSimplePort(topMotor.readRegister(QCIMotor.TARGET_POSITION_REG)));

			if (grindStage == 0) {
				System.out.println("This block should be practically speaking unreachable.");

			} else if (grindStage == 1) {

				// Verify spindle speeds
				if (grindStage != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))
						|| !botSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))) {

					// Speeds are resent on a stage change or when either spindle is off target.
					// prevGrindStage advances even if all five attempts fail; the speedMatched
					// test then triggers a resend on later runs.
					tryNTimes(l -> topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);

					tryNTimes(l -> botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);
					dfStatus.prevGrindStage = grindStage;
				}
				//check spindle power
				dfSettings.getStagePower(grindStage - 1);
				
				
				// Percentage done
				long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage - 1));
				long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
				// Stage progress is (stage counts - counts still to target) / stage counts. With a
				// stage of 1000 counts, target 5000 and position 4700, 300 counts remain and
				// progress is 0.7.
				double percent = (double) (stageCounts - countsLeftInStage) / stageCounts;
				// Only a gain of more than 0.01 over the bar's current value is posted. This
				// limits runLater traffic and means the bar never moves backwards.
				if (percent - stage1ProgressBar.getProgress() > .01) {
					final double p = percent;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							stage1ProgressBar.setProgress(p);
							stage2ProgressBar.setProgress(0);
							stage3ProgressBar.setProgress(0);
							sparkoutProgressBar.setProgress(0);
						}
					});
				}

			} else if (grindStage == 2) {

				// Verify spindle speeds
				if (grindStage != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))
						|| !botSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))) {

					tryNTimes(l -> topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);

					tryNTimes(l -> botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);
					dfStatus.prevGrindStage = grindStage;
				}

				long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage - 1));
				long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
				double percent = (double) (stageCounts - countsLeftInStage) / stageCounts;
				if (percent - stage2ProgressBar.getProgress() > .01) {
					final double p = percent;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// Updating the progress bar
							stage1ProgressBar.setProgress(1);
							stage2ProgressBar.setProgress(p);
						}
					});
				}

			} else if (grindStage == 3) {

				// Verify spindle speeds
				if (grindStage != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))
						|| !botSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))) {

					tryNTimes(l -> topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);

					tryNTimes(l -> botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);
					dfStatus.prevGrindStage = grindStage;
				}

				long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage - 1));
				long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
				double percent = (double) (stageCounts - countsLeftInStage) / stageCounts;
				if (percent - stage3ProgressBar.getProgress() > .01) {
					final double p = percent;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// Updating the progress bar
							stage1ProgressBar.setProgress(1);
							stage2ProgressBar.setProgress(1);
							stage3ProgressBar.setProgress(p);
						}
					});
				}

			} else if (grindStage == 4) {

				// Verify spindle speeds
				if (grindStage != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))
						|| !botSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))) {

					tryNTimes(l -> topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);

					tryNTimes(l -> botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);
					dfStatus.prevGrindStage = grindStage;
				}

				long stageCounts = topMotor.inchesToCounts(dfSettings.getStageTravel(grindStage - 1));
				long countsLeftInStage = currentTargetPos - topMotor.getCurrentPos();
				double percent = (double) (stageCounts - countsLeftInStage) / stageCounts;
				if (percent - sparkoutProgressBar.getProgress() > .01) {
					final double p = percent;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// Updating the progress bar
							stage1ProgressBar.setProgress(1);
							stage2ProgressBar.setProgress(1);
							stage3ProgressBar.setProgress(1);
							sparkoutProgressBar.setProgress(p);
						}
					});
				}

			} else if (grindStage == 5) {
				// Stage is done
				// Verify spindle speeds
				if (grindStage != dfStatus.prevGrindStage || !topSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))
						|| !botSpindle.speedMatched(dfSettings.getStageSfpm(grindStage - 1))) {

					tryNTimes(l -> topSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);

					tryNTimes(l -> botSpindle.setSfpm(dfSettings.getStageSfpm(grindStage - 1)), 5);
					dfStatus.prevGrindStage = grindStage;
				}

				// Updating the progress bar
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						stage1ProgressBar.setProgress(1);
						stage2ProgressBar.setProgress(1);
						stage3ProgressBar.setProgress(1);
						sparkoutProgressBar.setProgress(1);
					}
				});

				// A message from endGrinding means the cycle was not closed; the heads are not
				// moved and no wear is added.
				Optional<String> op = dfStatus.endGrinding(grindStage);
				if (op.isPresent()) {
					Platform.runLater(() -> {
						Alert a = new Alert(AlertType.ERROR, op.get(), ButtonType.OK);
						a.showAndWait();
					});
				} else {
					//If things go wrong it better to be before we add the wheel wear (including dry/sparkout pass).
					endGrindCycle();

					// 0.0005 inch of wear per head is added only after the return moves have been
					// sent, then saved so it survives a restart.
					topMotor.addWheelWear(topMotor.inchesToCounts(.0005));
					botMotor.addWheelWear(botMotor.inchesToCounts(.0005));
					topMotor.saveGson();
					botMotor.saveGson();
				}
			}
			// We are grinding
		} else if (dfState == DownFeedState.PostGrinding) {
			// Waiting for things to stabilize
		} else if (dfState == DownFeedState.Idle) {
			// Idle

		}

	}

	// fail function is a function that should return true if the result requested
	// from the internal motor controller is not invalid.
	public boolean tryNTimes(Function<Long, Boolean> func, int n) {

		// Calls func at most n times, stopping at the first true; an n of 1 or less still makes
		// exactly one call. There is no pause between attempts, and the Long argument is always 1.
		boolean res = func.apply(1L);
		if (res) {
			return true;
		}

		for (int i = 0; i < n - 1; i++) {
			res = func.apply(1L);
			if (res) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Threads and Thread runnable's.
	// ------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * This is the main state block for interfacing with the QCI head motors. This
	 * class only updates the position of the linear motors.
	 */
	public class MotorCommTask extends TimerTask implements Runnable {

		volatile int turn = 0;
		int maxTurns = 3;
		long timeSinceLastMessage = System.currentTimeMillis();

		@Override
		public void run() {
			// Updates the moving state, then alternates between reading the actual
			// and the target positions of both motors.
			checkIfMotorsMoving();

			// turn cycles 0, 1, 2. Runs 0 and 2 read target positions and run 1 reads actual
			// positions, so at the 100 ms period actual positions refresh every 300 ms. The moving
			// check runs every time.
			if (turn % 2 == 1) {
				String ret = sendAndReceiveSimplePort(topMotor.readActualPositionCmd());
				topMotor.updatePosition(ret);

				ret = sendAndReceiveSimplePort(botMotor.readActualPositionCmd());
				botMotor.updatePosition(ret);
			}

			if (turn % 2 == 0) {
				String ret = sendAndReceiveSimplePort(topMotor.readTargetPositionCmd());
				topMotor.updateTargetPosition(ret);

				ret = sendAndReceiveSimplePort(botMotor.readTargetPositionCmd());
				botMotor.updateTargetPosition(ret);
			}

			turn++;
			if (turn == maxTurns) {
				turn = 0;
			}

		}
		
		
		/**
		 * Simple interface to write bytes to serial line and wait for response. Will
		 * also wait if there was a previous message early.
		 * 
		 * @param messageToSend the actual ascii string to send
		 * @return the response if any was returned, DFUtilities.FAILURE_MESSAGE or
		 *         DFUtilities.NO_RESPONSE_MESSAGE on failure, or null if the line did not
		 *         clear in time.
		 */
		public synchronized String sendAndReceiveSimplePort(String messageToSend) {
			long start = System.currentTimeMillis();
			// Keeps at least 5 ms between messages on the shared line. The 20 ms guard returns
			// null instead of one of the sentinel strings.
			while (System.currentTimeMillis() - timeSinceLastMessage < 5) {
				if (System.currentTimeMillis() - start > 20) {
					// if for some reason we have been waiting for 20ms since
					// last msg return null
					System.out.println("Timout in waiting for clear line ascii");
					return null;
				}
			}

			if (DEBUG_MOTOR) {
				System.out.println("sending message: " + messageToSend);
			}
			byte[] buffer = messageToSend.getBytes(StandardCharsets.UTF_8);
			// Clears the port buffers before the write so only bytes arriving after this point
			// are read as the reply. A flush after the write would drop the unsent request.
			talker.flushIOBuffers(); // flush both the input
										// and output buffers
			int ret = talker.writeBytes(buffer, buffer.length); // send message
			timeSinceLastMessage = System.currentTimeMillis(); // setting the
																// new time
																// sinceLastMsg
			if (ret <= 0) {
				// if the writeBytes failed to send the message report it
				return DFUtilities.FAILURE_MESSAGE;
			}

			start = System.currentTimeMillis(); // starting time to wait for
												// response

			boolean messageSuceeded = false;
			// Waits up to 20 ms for the first reply byte.
			while (true) { // wait for the first byte of the response

				if (System.currentTimeMillis() - start > 20) {
					System.out.println("Serial awaiting response timeout");
					break;
				}

				if (talker.bytesAvailable() > 0) { // when a byte has been
													// recieved
					messageSuceeded = true;
					break;
				}
			}

			if (!messageSuceeded) {
				return DFUtilities.NO_RESPONSE_MESSAGE;

			} else {

				// allocation and var setup
				buffer = new byte[200];
				int ind = 0;

				// reading the bytes from serial line
				start = System.currentTimeMillis();
				long hardTimeoutStart = start;
				// The reply ends after 2 ms without new bytes, or 10 ms after reading starts at
				// most; anything later is left for the next call.
				while (System.currentTimeMillis() - start < 2) { // 2 ms timeout

					if (System.currentTimeMillis() - hardTimeoutStart > 10) {
						System.out.println("Serial Response Hard timeout");
						break;
					}
					if (talker.bytesAvailable() > 0) {
						int numOfBytes = talker.bytesAvailable();
						int bytesRead = talker.readBytes(buffer, numOfBytes, ind);
						ind += bytesRead;
						start = System.currentTimeMillis();
					}
				}

				if (ind == 0) {
					return DFUtilities.NO_RESPONSE_MESSAGE;
				}

				timeSinceLastMessage = System.currentTimeMillis();

				String response = (new String(buffer)).substring(0, ind);
				if (DEBUG_MOTOR) {
					System.out.println("Response: " + response);
				}
				return response;
			}
		}

		/**
		 * This is a function for sending a series of commands to the motors.
		 * 
		 * @param commands an array of commands to send to the QCI head motors
		 * @return false if a command failed to send or got no response, otherwise true
		 */
		public synchronized boolean sendSeriesSimplePort(String[] commands) {

			// Synchronized like the single-message method, so a series is never interleaved with
			// polling messages; the inner call reenters the same lock.
			for (String msg : commands) {

				String res = sendAndReceiveSimplePort(msg);
				// The two compared strings are the exact failure values returned by
				// sendAndReceiveSimplePort. The first failure stops the series and leaves the
				// remaining commands unsent.
				if (res.equals(DFUtilities.FAILURE_MESSAGE)) {
					// Alerts go through runLater because this can run on the motor timer thread.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							Alert alert = new Alert(AlertType.ERROR,
									"Message to head position motors failed, please check connection or retry",
									ButtonType.OK);
							alert.showAndWait();
						}
					});
					return false;
				}

				if (res.equals(DFUtilities.NO_RESPONSE_MESSAGE)) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							Alert alert = new Alert(AlertType.ERROR,
									"No response from head position motors, check connection or retry", ButtonType.OK);
							alert.showAndWait();
						}
					});
					return false;
				}
			}
			return true;
		}

		public synchronized void checkIfMotorsMoving() {
			// register 76 holds the moving status; error responses count as moving
			String ret = sendAndReceiveSimplePort(topMotor.readRegister(76L));
			long mr = topMotor.parseRegisterResponse(ret);
			// Any value other than a clean 0 that is listed here is reported as moving, so a
			// failed or error read never marks the motor as stopped.
			topMotor.setMoving(mr == 1 || mr == -1
					|| mr == -2 
					|| mr == Long.MIN_VALUE);

			ret = sendAndReceiveSimplePort(botMotor.readRegister(76L));
			mr = botMotor.parseRegisterResponse(ret);
			botMotor.setMoving(mr == 1 || mr == -1
					|| mr == -2 
					|| mr == Long.MIN_VALUE);

		}

	}

	/**
	 * This is the main state block for interfacing with the Modbus spindle drives
	 * and the digital dial.
	 */
	public class ModbusCommTask extends TimerTask implements Runnable {

		public long timeSinceLastMessage = System.currentTimeMillis();

		@Override
		public void run() {
			// Polls in a fixed order every 100 ms: top spindle, bottom spindle, then dial.
			topSpindle.poll();
			botSpindle.poll();
			dial.poll();
		}

		/**
		 * NOT used for heavy duty fast polling or any processes that need to happen
		 * frequently. Mostly meant for simple on/off commands.
		 * 
		 * @param msg the RTU message to send
		 * @return the received bytes, or null if nothing was received
		 */
		public synchronized byte[] modbusSendMsg(byte[] msg) {

			// spin waiting for timeout of last message.
			long start = System.currentTimeMillis();
			// Requires 30 ms since the previous transaction; after 35 ms of waiting the call gives
			// up with null.
			while (System.currentTimeMillis() - timeSinceLastMessage < 30) {
				if (System.currentTimeMillis() - start > 35) {
					// if for some reason we have been waiting for 35ms since
					// last msg return null
					System.out.println("Timout in waiting for clear line");
					return null;
				}
			}

			// Stale input is cleared before the write; a flush after it would drop the request.
			mbport.flushIOBuffers();
			mbport.writeBytes(msg, msg.length);

			if (DEBUG_MODBUS) {
				DFUtilities.printByteBuffer("RTU", msg);
			}

			try {
				// Each transaction holds the lock for a fixed 40 ms after the write plus up to 50
				// ms of reading, unless the sleep is interrupted.
				TimeUnit.MILLISECONDS.sleep(40);
			} catch (InterruptedException e) {
				// Don't really care if this thread got interupted.
			}

			// The timestamp is set here and again after the read, so the 30 ms gap counts from the
			// end of the reply.
			timeSinceLastMessage = System.currentTimeMillis();

			byte[] buffer = new byte[200];
			int ind = 0;

			// reading the bytes from serial line
			start = System.currentTimeMillis();
			long hardTimeoutStart = start;
			while (System.currentTimeMillis() - start < 3) { // 3 ms timeout

				if (System.currentTimeMillis() - hardTimeoutStart > 50) {
					System.out.println("Modbus Response Hard timeout");
					break;
				}

				if (mbport.bytesAvailable() > 0) {
					int numOfBytes = mbport.bytesAvailable();
					int bytesRead = mbport.readBytes(buffer, numOfBytes, ind);
					ind += bytesRead;
					start = System.currentTimeMillis();
				}

			}

			if (ind == 0) {
				System.out.println("No response");
				return null;
			}

			timeSinceLastMessage = System.currentTimeMillis();

			// trimming array to just the bytes that were actually recieved
			byte[] retbuf = new byte[ind];
			// Returns only the received bytes, so callers can use the array length as the reply
			// length.
			for (int i = 0; i < ind; i++) {
				retbuf[i] = buffer[i];
			}

			if (DEBUG_MODBUS) {
				DFUtilities.printByteBuffer("Ret", retbuf);
			}

			return retbuf;
		}

	}

	/**
	 * The i/o port thread is the main communication for the I/O board. The board
	 * uses ascii commands terminated by "$$$".
	 *
	 */
	public class IoPortTask extends TimerTask implements Runnable {

		// objects for messages
		byte[] buffer = new byte[4096];
		int bind = 0; // read index of buffer
		String outMessage = null;
		String newestMessage = null;
		byte[] terminator = "$$$".getBytes(StandardCharsets.UTF_8);
		long prevTime = System.currentTimeMillis();
		long waitingOnMainLoopResponses = 0;

		// turn to know what function to run
		int turn = 0;

		@Override
		public void run() {
			Optional<String> res;

			// Every run queries the board once, with a 30 ms reply limit.
			res = sendAndRecieveWithTimeout(":IOPORTS", 30);

			if (res.isPresent()) {
				String resStr;
				int crc;
				String[] spl;
				try{
					resStr = res.get();
					// The checksum covers everything before the last comma and is compared with
					// the number after the ':' in the last field. For a reply
					// "a:1,b:2,c:3,d:4,crc:99" the check runs over "a:1,b:2,c:3,d:4", and spl
					// becomes [",crc", "99"]. A reply with no comma throws here, is logged and
					// ends this run.
					String substr = resStr.substring(0, resStr.lastIndexOf(','));
					 crc = CRC32.check(substr);
					spl = resStr.substring(resStr.lastIndexOf(',')).split(":");
				}catch(Exception e) {System.out.println("IO board com failed: " + res.get()); return;}
				

				if (spl != null && spl.length >= 2) {

					try {
						int crcin = Integer.parseInt(spl[1]);
						// A checksum mismatch drops the whole reply silently, and the IO objects
						// keep their previous values.
						if (crcin == crc) {
							String[] splits = resStr.split(",");
							// Fields 0 to 3 are name:value pairs, and the value after the first
							// ':' of each goes to io1 through io4 in order. All four are parsed
							// before any update, so a parse failure leaves all four unchanged.
							int outPort = Integer.parseInt(splits[0].split(":")[1]);
							int inport = Integer.parseInt(splits[1].split(":")[1]);
							int inport2 = Integer.parseInt(splits[2].split(":")[1]);
							int inport3 = Integer.parseInt(splits[3].split(":")[1]);
							io1.update(outPort);
							io2.update(inport);
							io3.update(inport2);
							io4.update(inport3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

			if (turn == 0) {

			} else if (turn == 1) {
				res = Optional.empty();

			} else if (turn == 2) {
				res = Optional.empty();
				if (res.isPresent()) {

				}
			}
			turn++;
			turn %= 3;
		}

		public synchronized Optional<String> sendAndRecieveWithTimeout(String in, long time) {
			// The CRC covers only the command text. ":IOPORTS" goes out as ":IOPORTS", then "crc="
			// and the decimal CRC, then "$$$\r\n".
			int crcVal = CRC32.check(in);
			in += "crc=" + crcVal;
			in += "$$$\r\n";
			byte[] msg = in.getBytes(StandardCharsets.UTF_8);
			ioport.writeBytes(msg, msg.length);

			// waiting for reply.

			try {
				// Gives the board a head start. The timeout below starts counting only after this
				// sleep, so a call can take about time + 5 ms.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				System.out.println("IO board serial wait interrupted. Probably not significant.");
				e.printStackTrace();
			}

			long startTime = System.currentTimeMillis();
			boolean messageRecieved = false;
			int bufind = 0;
			byte[] buf = new byte[4096];
			String termStr = new String(terminator);
			while (!messageRecieved) {
				if (System.currentTimeMillis() - startTime > time) {
					System.out.println("IO board serial timeout");
					break; // message response timeout
				}
				int c = ioport.bytesAvailable();
				// Stops once the pending bytes would push the buffer past 4095. The partial reply
				// is discarded and the result is empty, as it is on a read error.
				if(c + bufind > 4095) {break;}
				
				int numOfBytesRead = ioport.readBytes(buf, c, bufind);
				if (numOfBytesRead == -1) {
					break;
				}

				bufind += numOfBytesRead;

				byte[] tbuf = Arrays.copyOfRange(buf, 0, bufind);

				String tempBuf = new String(tbuf);

				if (DEBUG_IO_PORT) {
					System.out.println("Buffer: " + new String(buf));
				}

				// Only text before the first terminator is returned. Anything after it in the same
				// read is dropped, and the buffer is local, so nothing carries over to the next
				// call.
				if (tempBuf.contains(termStr)) {

					// we have gotten a reply, return everything before the terminator.
					int newStartInd = tempBuf.indexOf(termStr);
					String recievedMessage = tempBuf.substring(0, newStartInd);
					return Optional.of(recievedMessage);
				}
			}

			return Optional.empty();
		}

	}

	/**
	 * This is the driver for updating the gui elements. Any needed updates for
	 * static non grinding information will happen here.
	 */
	public class GUIUpdater extends TimerTask implements Runnable {

		int turn = 0;

		@Override
		public void run() {
			// this is the main loop of the update thread.

			turn = (turn + 1) % 5;

			// turn runs 1, 2, 3, 4, 0, so labels and the hardware test view refresh on every fifth
			// run, every 500 ms at the 100 ms period. The grinding update below runs every time.
			if (turn % 5 == 0) {

				// update stuff for the down feed menu
				if (dfMenuOpen) {
					Platform.runLater(() -> {
						topPowerLabel.setText("Top PWR: " + topSpindle.getCurrent() + "%");
						bottomPowerLabel.setText("Bottom PWR: " + botSpindle.getCurrent() + "%");
						dialSpeedLabel.setText("Dial Speed: " + dial.getRpm() + "rmp");
					});
				}

				// update stuff for the head hardware test menu
				hwController.updateHeadMotors();
				hwController.updateIOPortStatus();

			}

			// update grind gui if we are grinding.
			if (dfMenuOpen && pollingThread != null && mbThread != null) {
				updateGrindingGui();
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	// Auxillary Objects Methods and small things that I may or may not care
	// about.
	// ------------------------------------------------------------------------------------------------------------------------------------

	public boolean unknownPortInit() {

		SerialPort[] ports = SerialPort.getCommPorts();
		byte[] iopTestString = ":IOPORTS\r\n".getBytes(StandardCharsets.UTF_8);

		byte[] mbTestString = topSpindle.comCheck();

		boolean iopfound = false;
		boolean qcipfound = false;
		boolean mbpfound = false;

		// Each port is tried as IO board, then Modbus, then motor line, and is reconfigured for
		// each role in turn. A port claimed by one role is not probed for the later ones.
		for (SerialPort p : ports) {

			// Stop once every port has been found.
			if (mbpfound && iopfound && qcipfound) {
				break;
			}

			System.out.println("Checking port: " + p.getSystemPortName());

			// Different ports.
			// 1) io board port
			// 2) modbus rs485 port for vfds
			// 3) qci rs485 port for head control

			if (!iopfound) {
				p.closePort();
				// io board port

				p.setBaudRate(IOPORT_BAUD_RATE);
				p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
				p.setParity(SerialPort.NO_PARITY);
				p.setNumStopBits(SerialPort.TWO_STOP_BITS);
				p.setNumDataBits(8);
				// If the port cannot be opened, continue also skips the remaining probes for this
				// port.
				if (!p.openPort(100)) {
					continue;
				}

				// Assigned before probing because sendAndRecieveWithTimeout writes through the
				// ioport field. It is reset to null if no reply matched.
				ioport = p;
				p.flushIOBuffers();

				for (int i = 0; i < 10; i++) {
					Optional<String> msg = ioThread.sendAndRecieveWithTimeout(":IOPORTS", 50);
					// Up to ten tries. A reply counts only if it contains "outport", in any letter
					// case.
					if (msg.isPresent() && msg.get().toLowerCase().contains("outport")) {
						System.out.println("Message from IO board recieved");
						iopfound = true;
						break;
					}

					System.out.println("Message present: " + msg.isPresent());
				}

				if (iopfound) {
					continue;
				} else {
					ioport = null;
				}
			}

			if (!mbpfound) {
				p.closePort();
				// modbus port and set in rs485

				p.setBaudRate(MBPORT_BAUD_RATE);
				p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
				p.setRs485ModeParameters(true, false, 3, 3);
				p.setParity(SerialPort.NO_PARITY);
				p.setNumStopBits(SerialPort.TWO_STOP_BITS);
				p.setNumDataBits(8);
				if (!p.openPort(100)) {
					continue;
				}
				// Assigned before probing because modbusSendMsg writes through mbport. It is reset
				// to null if no reply matched.
				mbport = p;
				p.flushIOBuffers();

				for (int i = 0; i < 10; i++) {
					byte[] msg = mbThread.modbusSendMsg(mbTestString);
					if (msg != null) {
						// The first reply byte must be 20, the address given to topSpindle, whose
						// comCheck message is the probe sent here.
						if (msg[0] == 20) {
							System.out.println("Message from modbus found");
							mbpfound = true;
							break;
						}
					}
				}

				if (mbpfound) {
					continue;
				} else {
					mbport = null;
				}

			}

			if (!qcipfound) {
				p.closePort();
				// qci port and set in rs485

				p.setBaudRate(QCI_BAUD_RATE);
				p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
				p.setRs485ModeParameters(true, false, 3, 3);
				p.setParity(SerialPort.NO_PARITY);
				p.setNumStopBits(SerialPort.TWO_STOP_BITS);
				p.setNumDataBits(8);
				if (!p.openPort(100)) {
					continue;
				}
				// Set before probing because sendAndReceiveSimplePort writes through talker.
				talker = p;

				for (int i = 0; i < 10; i++) {
					String msg = pollingThread.sendAndReceiveSimplePort(topMotor.readActualPositionCmd());

					if (msg != null && msg.contains("# 01") && !msg.equals(DFUtilities.NO_RESPONSE_MESSAGE)) {
						qcipfound = true;
						talker = p;
						break;
					} else {
						if(msg != null) {
							System.out.println("QCI msg: " + msg);	
						}
					}
				}

				if (!qcipfound) {
					talker = null;
				}

			}
			// A port that no probe claimed is closed again.
			if (p != ioport && p != mbport && p != talker) {
				p.closePort();
			}
		}

		// True only when all three were found. Matched ports stay open for start to reconfigure.
		return mbpfound && iopfound && qcipfound;
	}

	/**
	 * This function determines if the options setting folders are present in the
	 * file system. If they aren't they will be created.
	 */
	public void setupFileSystem() {
		// mkdir creates a single level and its result is not checked, so a folder whose parent is
		// missing stays missing.
		File f = new File(DFUtilities.DOWN_FEED_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		f = new File(DFUtilities.HEAD_POS_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		f = new File(DFUtilities.COM_FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		f = new File(DFUtilities.JOB_FOLDERS);
		if (!f.exists()) {
			f.mkdir();
		}

	}
	
	public void playgroundTestingCom() throws InterruptedException {
		byte[] arr = new byte[2];
		arr[0] = 0x78;
		arr[1] = 0x44;
		String test = ":010321020002D7\r\n";
		byte[] test2 = test.getBytes();
		
		byte[] tbuf = new byte[] {(byte)0xA,3,0x21,2,0,2,(byte)0x6E,(byte)0x8C};
		
		byte[] mybuf = DFUtilities.modbusReadRegRTU((byte)10, (byte)33, (byte)2, 2);
		System.out.print("RTU Buffer:");
		for(byte b : mybuf) {
			String st = String.format("%02X ",b);
			System.out.print(st);
		}
		System.out.println("");
		
		TimeUnit.MILLISECONDS.sleep(15);
		talker.writeBytes(mybuf, mybuf.length);
		TimeUnit.MILLISECONDS.sleep(10);
		int len = talker.bytesAvailable();
		byte[] buffer = new byte[len];
		talker.readBytes(buffer, len);
		System.out.print("Drive response " + len + " bytes: ");
		
		for(byte b: buffer) {
			String st = String.format("%02X : ",b);
			System.out.print(st);
		}
		System.out.println("");
		
		
		TimeUnit.MILLISECONDS.sleep(50);
		int[] values = {5500, (int)Math.pow(2, 16)-1};
		byte[] msg = DFUtilities.modbusWriteSingleRegRTU((byte)10, 2+48192, 5500);
		System.out.print("Sent msg: ");
		for(byte b : msg) {
			String st = String.format("%02X : ",b);
			System.out.print(st);
		}
		System.out.println("");
		
		talker.writeBytes(msg, msg.length);
		TimeUnit.MILLISECONDS.sleep(100);
		len = talker.bytesAvailable();
		buffer = new byte[len];
		talker.readBytes(buffer, len);
		System.out.print("Drive response " + len + " bytes: ");
		for(byte b: buffer) {
			String st = String.format("%02X : ",b);
			System.out.print(st);
		}
		System.out.println("");
		
		

	}

	

}
