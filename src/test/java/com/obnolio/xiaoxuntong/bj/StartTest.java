package com.obnolio.xiaoxuntong.bj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsGuide() throws Exception {
		startApp();
		waitForState(64);
		System.out.println(engine.getCurScreen().getClass().getName() + "\n" + texts());
	}
}
