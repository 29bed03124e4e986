package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsGuide() throws Exception {
		startApp();
		waitForState(64);
	}

	@Test
	public void loginShowsContacts() throws Exception {
		login("13800000001", "abc123");
		waitFor("contacts", () -> texts().contains("三年级二班"));
	}
}
