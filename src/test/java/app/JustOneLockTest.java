package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class JustOneLockTest {

	@Test
	void aSecondStartExitsWithStatus2() throws Exception {
		assertFalse(new JustOneLock().isAppActive());
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "app.Main").inheritIO().start();
		second.waitFor(60, TimeUnit.SECONDS);
		assertEquals(2, second.exitValue());
	}
}
