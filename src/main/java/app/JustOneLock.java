package app;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Keeps a second copy of the program from running. The lock file lies in the folder the
 * program runs from, and the lock is held for the life of the process.
 */
public class JustOneLock {
	public static final String LOCK_FILE_NAME = "DownFeed.lock";

	private static FileChannel channel;
	private static FileLock lock;

	//true when another running copy holds the lock
	public boolean isAppActive() throws Exception {
		File f = new File(System.getProperty("user.dir"), LOCK_FILE_NAME);
		channel = new RandomAccessFile(f, "rw").getChannel();
		lock = channel.tryLock();
		if (lock == null) {
			channel.close();
			return true;
		}
		return false;
	}
}
