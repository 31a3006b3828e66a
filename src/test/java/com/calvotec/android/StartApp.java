package com.calvotec.android;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: runs the app in its host from the launcher, follows the activities it
 * starts, then prints the texts on the screen shown and saves a PNG of it (target/screen.png).
 * Not one of the tests: surefire leaves it out unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		host.run(Long.getLong("start.millis", 3000));
		System.out.println("== " + host.current().getClass().getName());
		System.out.println(host.screenText());
		host.savePng(new File("target/screen.png"));
	}
}
