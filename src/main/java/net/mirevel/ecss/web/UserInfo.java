/*
 * Holds an online user's id and last activity time, and tells whether that user is still within
 * the session timeout.
 */
package net.mirevel.ecss.web;

/**
 * 在线用户信息：用户ID及最后活动时间
 */
public class UserInfo {

	/**
	 * 30 minutes is 1,800,000 ms. The field is static and not final, so assigning a new value
	 * changes the timeout for every instance at once.
	 */
	public static long SESSION_TIMEOUT = 30 * 60 * 1000L; // session超时时间(毫秒)

	private String userid;
	private long lastActiveTime; // 最后活动时间(毫秒)

	public UserInfo(String userid, long lastActiveTime) {
		this.userid = userid;
		this.lastActiveTime = lastActiveTime;
	}

	public String getUserid() {
		return userid;
	}

	/**
	 * now距最后活动时间未超过session超时时间时为活动状态
	 */
	public boolean isActive(long now) {
		// The bound is inclusive: with last activity at 0, now 1,800,000 is active and 1,800,001
		// is not.
		return now - lastActiveTime <= SESSION_TIMEOUT;
	}
}
