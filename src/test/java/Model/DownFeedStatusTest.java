/*
 * Checks the grinding state machine: each call returns an empty Optional when the step is allowed
 * and a present one, holding a refusal, when it is not.
 */
package Model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Model.DownFeedStatus.DownFeedState;

import org.junit.jupiter.api.Test;

public class DownFeedStatusTest {

	@Test
	void grindingStartsAndEndsOnlyWhenAllowed() {
		DownFeedStatus s = new DownFeedStatus();
		// In Idle, ending is refused and so is starting with true, and the state stays Idle.
		assertTrue(s.endGrinding(5).isPresent());
		assertTrue(s.startGrinding(true).isPresent());
		assertEquals(DownFeedState.Idle, s.getState());
		assertTrue(s.okToLoadSetup().isEmpty());

		assertTrue(s.startGrinding(false).isEmpty());
		assertEquals(DownFeedState.Grinding, s.getState());
		assertTrue(s.startGrinding(false).isPresent());
		assertTrue(s.okToLoadSetup().isPresent());
		// While grinding, endGrinding(4) is refused and only endGrinding(5) moves the state to
		// PostGrinding.
		assertTrue(s.endGrinding(4).isPresent());
		assertEquals(DownFeedState.Grinding, s.getState());

		assertTrue(s.endGrinding(5).isEmpty());
		assertEquals(DownFeedState.PostGrinding, s.getState());
		assertTrue(s.okToLoadSetup().isEmpty());
		assertTrue(s.startGrinding(false).isEmpty());
	}
}
