/*
 * Plain holder of a login's session ID, user name and HttpSession; only the session has a getter,
 * so the ID and name can be set here but not read back.
 */
package net.mirevel.session;

import javax.servlet.http.HttpSession;

/**
 * 登录用户信息：session ID、用户名及其HttpSession
 */
public class UserInfo {

	private String sessionID;
	private String userName;
	private HttpSession session;

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}
}
