/*
 * Tests the session UserManager. Its static userMap is keyed by session id and holds a UserInfo
 * with the HttpSession. A JDK dynamic proxy implements HttpSession, returns null for every call,
 * and records the ids whose session gets invalidate.
 */
package net.mirevel.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class UserManagerTest {

	/** An HttpSession that records invalidate(). */
	private static HttpSession session(final List invalidated, final String id) {
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class },
				(proxy, method, args) -> {
					if (method.getName().equals("invalidate"))
						invalidated.add(id);
					return null;
				});
	}

	@Test
	public void loginKeepsFirstAndRemoveInvalidates() {
		List invalidated = new ArrayList();
		HttpSession first = session(invalidated, "A");
		UserManager.login("alice", "A", first);
		// A second login on session A keeps the first user and session, so only two users are
		// listed.
		UserManager.login("bob", "A", session(invalidated, "A2"));
		UserManager.login("carol", "C", session(invalidated, "C"));
		List users = UserManager.getLoginUserList();
		assertEquals(2, users.size());
		assertSame(first, ((UserInfo) UserManager.userMap.get("A")).getSession());

		// Removing A invalidates its session once. An unknown id changes nothing.
		UserManager.removeCacheUserData("A");
		UserManager.removeCacheUserData("unknown");
		assertEquals(1, UserManager.getLoginUserList().size());
		assertEquals(1, invalidated.size());
		assertTrue(invalidated.contains("A"));
	}

	@Test
	public void listWhileOthersLogIn() throws Exception {
		// Lists users while another thread adds 20000 logins with null sessions. Clearing userMap
		// afterwards resets the shared state.
		Thread other = new Thread(() -> {
			for (int i = 0; i < 20000; i++)
				UserManager.login("u", "T" + i, null);
		});
		other.start();
		while (other.isAlive())
			UserManager.getLoginUserList();
		UserManager.userMap.clear();
	}
}
