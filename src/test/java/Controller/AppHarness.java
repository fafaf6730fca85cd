package Controller;

import Model.COMPortSettings;
import Model.DFUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the device stand-in and one copy of the program, as a user does, and drives the program's
 * windows and dialogs from the test thread.
 */
public final class AppHarness {

	/**
	 * Set only by app(); tests in the same JVM see the same instances.
	 */
	static MainGuiController app;
	static Stage stage;
	static String jobAtStart;
	static PrintWriter deviceInput;
	static final BlockingQueue<String> deviceOutput = new LinkedBlockingQueue<>();

	static synchronized MainGuiController app() throws Exception {
		if (app == null) {
			startStandIn();
			// another serial device on the machine, which answers each byte with "?"
			Process other = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyDF9", "EXEC:stdbuf -o0 tr -c x ?").start();
			Runtime.getRuntime().addShutdownHook(new Thread(other::destroy));
			// socat creates the link asynchronously, so the harness waits for it before the
			// program can list ports.
			waitFor(() -> new File("/dev/ttyDF9").exists(), "the other serial device");
			// a user's earlier choice of ports, shown at start
			new File(DFUtilities.COM_FOLDER).mkdirs();
			COMPortSettings saved = new COMPortSettings();
			saved.setCom1Name("ttyDF2");
			saved.setCom2Name("ttyDF1");
			saved.setCom3Name("ttyDF0");
			saved.saveSettings();
			// Platform.startup may be called only once per JVM; the app == null guard keeps it to
			// one call.
			Platform.startup(() -> {
			});
			app = new MainGuiController();
			fx(() -> {
				stage = new Stage();
				app.start(stage);
				// Records the job the program loaded at start for later checks.
				jobAtStart = app.dfSettings.getJobName();
				return null;
			});
		}
		return app;
	}

	static void startStandIn() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process p = new ProcessBuilder(java, "stubs/DeviceStandIn.java").directory(new File(System.getProperty("basedir")))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		deviceInput = new PrintWriter(p.getOutputStream(), true);
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// The daemon reader does not keep the JVM alive after the tests finish.
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null;) {
					deviceOutput.add(l);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		String first = deviceOutput.poll(60, TimeUnit.SECONDS);
		assertTrue(first != null && first.startsWith("ready"), "stand-in did not start: " + first);
	}

	// sets a device value by hand, as the button box or a sensor would
	static void device(String line) throws Exception {
		// Clearing first makes sure the poll sees the reply to this line and not older output; the
		// reply must be "ok: " followed by the line, within 5 s.
		deviceOutput.clear();
		deviceInput.println(line);
		assertTrue(("ok: " + line).equals(deviceOutput.poll(5, TimeUnit.SECONDS)), line);
	}

	/**
	 * Exceptions thrown by c come back wrapped in ExecutionException. Calling this on the FX
	 * thread itself would block that thread, so the task never runs and get times out after 60 s.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	// for handlers that wait in a dialog
	static void later(Runnable r) {
		Platform.runLater(r);
	}

	/**
	 * Polls every 20 ms on the calling thread and fails after 30 s.
	 */
	static void waitFor(BooleanSupplier condition, String what) throws Exception {
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() - start > 30000) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Window.getWindows lists only showing windows; returns the first Stage whose title matches
	 * exactly, or null.
	 */
	static Stage window(String title) throws Exception {
		return fx(() -> (Stage) Window.getWindows().stream()
				.filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElse(null));
	}

	/**
	 * A count lets a test check that a window was not opened twice.
	 */
	static long windows(String title) throws Exception {
		return fx(() -> Window.getWindows().stream()
				.filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).count());
	}

	// the text of the dialog now shown
	static DialogPane dialog() throws Exception {
		// A one-element array lets the lambda hand its result out.
		DialogPane[] pane = new DialogPane[1];
		waitFor(() -> {
			try {
				pane[0] = fx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
						.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return pane[0] != null;
		}, "a dialog");
		return pane[0];
	}

	// answers the dialog now shown and returns its text
	static String answer(ButtonType answer) throws Exception {
		// The text is read before the button is pressed.
		DialogPane pane = dialog();
		String text = pane.getContentText();
		fx(() -> {
			((Button) pane.lookupButton(answer)).fire();
			return null;
		});
		// The dialog counts as closed once its pane has left the scene or its window is hidden.
		waitFor(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing(), "the dialog to close");
		return text;
	}

	// picks the file in the program's open dialog, as a user types its path there
	static void chooseFile(String path) throws Exception {
		// Waits 2 s for the dialog to appear. The script picks the first untitled java window
		// whose geometry starts with at least three digits.
		Thread.sleep(2000);
		String script = "for w in $(xdotool search --class java); do [ -z \"$(xdotool getwindowname $w)\" ]"
				+ " && xdotool getwindowgeometry $w | grep -q 'Geometry: [0-9][0-9][0-9]' && echo $w; done | head -1";
		Process find = new ProcessBuilder("sh", "-c", script).start();
		String w = new String(find.getInputStream().readAllBytes()).trim();
		// The path is typed inside single quotes, so it must contain none.
		new ProcessBuilder("sh", "-c", "xdotool windowfocus --sync " + w + " && xdotool type --delay 20 '" + path
				+ "' && sleep 0.5 && xdotool key Return").inheritIO().start().waitFor();
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Stage s, String id) throws Exception {
		// Returns null when no node has that id; a node of another type fails with
		// ClassCastException at the caller's assignment.
		return fx(() -> (T) s.getScene().lookup("#" + id));
	}
}
