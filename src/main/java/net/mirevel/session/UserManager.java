package net.mirevel.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class UserManager {
	
	/**
	 * Public and static, so every caller shares one map keyed by session ID.
	 */
	public static Map userMap = Collections.synchronizedMap(new HashMap());
	
	/**
	 * 用户登录
	 * @param userName
	 */
	public static void login(String userName, String sessionID, HttpSession session) {
		// A repeat login with the same session ID keeps the first entry. The user name and session
		// are not replaced. The check and the put hold the map's lock together.
		synchronized (userMap) {
			if (!isLogin(sessionID)) {
				UserInfo info = new UserInfo();
				info.setSessionID(sessionID);
				info.setUserName(userName);
				info.setSession(session);
				userMap.put(sessionID, info);
			}
		}
	}
	
	/**
	 * 判断用户是否登录
	 * @param sessionID
	 * @return
	 */
	private static boolean isLogin(String sessionID) {
		boolean islogin = false;
		if (userMap.containsKey(sessionID)) {
			islogin = true;
		} 
		return islogin;
	}
	
	/**
	 * 使session失效并移除登录用户
	 * @param sessionID
	 */
	public static void removeCacheUserData(String sessionID) {
		// The stored HttpSession is invalidated before its entry leaves the map. An unknown ID
		// only triggers the gc call.
		// The map's lock is held until the entry is gone, so no lister sees the "" placeholder.
		synchronized (userMap) {
			if (userMap.containsKey(sessionID)) {
				((UserInfo)userMap.get(sessionID)).getSession().invalidate();
				userMap.put(sessionID, "");
				userMap.remove(sessionID);
			}
		}
		System.gc();
	}
	
	/**
	 * 获取当前已登录的用户
	 */
	public static ArrayList getLoginUserList() {
		ArrayList loginUserList = new ArrayList();
		String sessionKey = null;
		UserInfo user = null;
		synchronized (userMap) {
			Iterator it = userMap.keySet().iterator();
			while (it.hasNext()) {
				sessionKey = (String)it.next();
				user = (UserInfo)userMap.get(sessionKey);
				loginUserList.add(user);
			}
		}
		return loginUserList;
	}

}
