/*
 * Ensures only one copy runs, exiting with status 2 if the lock reports another active instance,
 * then toggles a DialDrive (id 0, no controller) on and off before launching the JavaFX
 * application class MainGuiController.
 */
package app;

import Controller.MainGuiController;

import Model.DialDrive;

import javafx.application.Application;

public class Main {
	public static void main(String[] args){
		//Check for other instances of the program, exit if an instance is found
		JustOneLock lock = new JustOneLock();
		try {
			if(lock.isAppActive()){
				System.out.println("Program is already open. Close all windows of previous program, then try launching again.");
				System.exit(2);
			}
		} catch (Exception e) {
			// A lock failure is only reported, and startup continues.
			System.out.println("Problem acquiring program lock. Check for open windows or delete lock file in \"Grinder_Release\" folder.");
		}
		DialDrive test = new DialDrive((byte)0,null);
		test.setRunning(true);

		test.setRunning(false);

		Application.launch(MainGuiController.class, args);
	}
}
