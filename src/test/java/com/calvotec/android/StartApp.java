package com.calvotec.android;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.storage.SPSetting;

/**
 * README's start command: runs the app in its host from the launcher, follows the activities it
 * starts, then prints the texts on the screen shown and saves a PNG of it (target/screen.png).
 * With -Dstart.account=phone:password it is a later start with that account saved, as a login
 * leaves it (the account is registered on the server if new). Not one of the tests: surefire
 * leaves it out unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		String account = System.getProperty("start.account");
		if (account != null) {
			String[] a = account.split(":", 2);
			Peer.online(a[0], a[1]).close();
			UserInfo saved = new UserInfo();
			saved.setJid(a[0]);
			saved.setPassword(a[1]);
			new SPSetting(host.app).saveInfo(saved);
			host.app.getSharedPreferences("com.calvotec.start", 0).edit().putBoolean("firststart", true)
					.putBoolean("firstlogin", true).commit();
		}
		host.launch();
		host.run(Long.getLong("start.millis", 10000));
		System.out.println("== " + host.current().getClass().getName());
		System.out.println(host.screenText());
		host.savePng(new File("target/screen.png"));
	}
}
