package PeldaDor;

import java.util.concurrent.ThreadFactory;

/**
 * Allows for plugging in a threadfactory
 */
public class ThreadFactoryConfig {

	public static void setThreadFactory(ThreadFactory tf) {
		// Sets a static global, so all later thread creation uses tf.
		GlobalSettings.threadFactory = tf;
	}

}
