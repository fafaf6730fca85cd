/*
 * Checks that only one copy of the program runs: while this JVM holds the lock, a second JVM
 * started on app.Main must exit with status 2 and print "already open".
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class JustOneLockTest {

	@Test
	void aSecondStartExitsWithStatus2() throws Exception {
		// A false result here means the lock is free, and the call leaves this process holding it
		// for the second start to run into.
		assertFalse(new JustOneLock().isAppActive());
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "app.Main").redirectErrorStream(true).start();
		// Standard error is merged into this stream, and the call blocks until the child closes
		// its output, which normally happens when it exits.
		String said = new String(second.getInputStream().readAllBytes());
		second.waitFor(60, TimeUnit.SECONDS);
		assertEquals(2, second.exitValue(), said);
		assertTrue(said.contains("already open"), said);
	}
}
