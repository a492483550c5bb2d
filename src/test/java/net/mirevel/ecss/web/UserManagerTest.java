/*
 * Tests the static UserManager. It tracks logged-in users by id together with their sessions, and
 * keeps each session's region, data and last operation time. All of this lives in static maps
 * shared across tests, so each test uses its own user and session ids. The concurrency test clears
 * the user map when it ends.
 */
package net.mirevel.ecss.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.servlet.FilterChain;

import org.junit.Test;

public class UserManagerTest {

	@Test
	public void loginLogoutAndSessions() {
		long now = System.currentTimeMillis();
		UserManager.login(new UserInfo("7", now), "s7a");
		// The same user on a second session: both sessions stay valid until a logout.
		UserManager.login(new UserInfo("7", now), "s7b");
		assertTrue(UserManager.isLogin("7"));
		assertFalse(UserManager.isLogin("-1"));
		assertTrue(UserManager.isValidSession("s7a"));
		// A logout by user id leaves exactly one of the two sessions valid. The test does not fix
		// which one.
		UserManager.logout(7);
		assertEquals(1, (UserManager.isValidSession("s7a") ? 1 : 0) + (UserManager.isValidSession("s7b") ? 1 : 0));
		UserManager.logout("s7a");
		UserManager.logout("s7b");
		assertFalse(UserManager.isValidSession("s7a") || UserManager.isValidSession("s7b"));
		assertFalse(UserManager.isLogin("7"));

		// An operation time can be set for a session that is no longer logged in.
		UserManager.setSessionOperationTime("s7a");
		assertTrue(UserManager.getSessionOperationTime("s7a").getTime() >= now);
	}

	@Test
	public void inactiveUserIsDroppedWithItsCaches() {
		// The login time lies past SESSION_TIMEOUT, so the first check that looks at it drops the
		// user.
		UserManager.login(new UserInfo("8", System.currentTimeMillis() - UserInfo.SESSION_TIMEOUT - 1000), "s8");
		UserManager.setCurrRegionID("0101", "s8");
		Vector data = new Vector();
		data.add("bo");
		UserManager.setUserData("s8", data);
		assertEquals("0101", UserManager.getCurrRegionID("s8"));
		// The region was still readable just before. isLogin removes the stale user together with
		// its region, its data and the data Vector's contents.
		assertFalse(UserManager.isLogin("8"));
		assertFalse(UserManager.isValidSession("s8"));
		assertNull(UserManager.getCurrRegionID("s8"));
		assertNull(UserManager.getUserData("s8"));
		assertTrue(data.isEmpty());
	}

	@Test
	public void loginCheckWhileOthersLogIn() throws Exception {
		Thread other = new Thread(() -> {
			for (int i = 0; i < 20000; i++)
				UserManager.login(new UserInfo("9", System.currentTimeMillis()), "s9_" + i);
		});
		other.start();
		// Calls isLogin and getLoginUserMap while another thread adds 20000 sessions. Errors from
		// reading the maps during those changes would surface here.
		while (other.isAlive()) {
			assertFalse(UserManager.isLogin("10"));
			UserManager.getLoginUserMap();
		}
		UserManager.getUserMap().clear();
	}

	@Test
	public void filterPassesRequestOn() throws Exception {
		final boolean[] reached = { false };
		FilterChain chain = (request, response) -> reached[0] = true;
		// With null request and response, the filter still hands on to the chain.
		new UserFilter().doFilter(null, null, chain);
		assertTrue(reached[0]);
	}
}
