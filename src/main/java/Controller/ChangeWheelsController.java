package Controller;

/**
 * Controller of the change wheels window. The main window only creates it.
 */
public class ChangeWheelsController {

	public ChangeWheelsController(MainGuiController c) {
	}
}
