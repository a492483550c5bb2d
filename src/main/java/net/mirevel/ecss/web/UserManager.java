/*
 * Keeps static, process-wide registries keyed by session ID: the logged-in UserInfo, the region
 * currently queried, a per-session Vector of user data, and the last operation time. Login and the
 * setters fill them, while logout(String) drops the user entry and clears that session's region
 * and user-data caches; the operation-time map is left as it is. Methods that walk userMap hold
 * its lock, so the walk does not overlap puts and removes made through the synchronized wrapper.
 * The getters at the end return the fields themselves, not copies.
 */
package net.mirevel.ecss.web;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class UserManager {

	public static String SYSNAME = "Northwind EMS System"; //系统名称
	/**
	 * Keys are session IDs, and the same user ID can sit under several sessions, since login puts
	 * without looking for an existing entry.
	 */
	private static Map userMap = Collections.synchronizedMap(new HashMap()); //存放在线用户
    private static Map regionMap = Collections.synchronizedMap(new HashMap()); //存放区域号
	/**
	 * Values are expected to be Vectors, because removeCacheUserData casts them back to Vector
	 * before clearing them.
	 */
	private static Map userDataMap = new Hashtable();
	private static Map sessionMap = Collections.synchronizedMap(new HashMap()); // session 操作时间


	public UserManager() {
		
	}
  
	public static UserInfo getCurrentUser(String sessionID) {
		return (UserInfo)userMap.get(sessionID);
	}
	

	/**
	 * 用户登陆
	 * @param user
	 */
	public static void login(UserInfo user, String sessionID) {
		userMap.put(sessionID, user);
	}
	
	/**
	 * 用户注销
	 * 
	 * @param sessionID
	 */
	public static void logout(String sessionID) {
		userMap.remove(sessionID);
		//清除缓存
		removeCacheRegionID(sessionID);
		removeCacheUserData(sessionID);
	}
	
	/**
	 * The numeric ID is turned into text, so 42 matches a UserInfo whose getUserid() is "42"; only
	 * the first matching session is logged out, and the break comes right after logout because the
	 * map has just changed under the open iterator.
	 */
	public static void logout(int userid) {
		String sessionKey = null;
		UserInfo user = null;
		synchronized (userMap) {
			Iterator it = userMap.keySet().iterator();
			while (it.hasNext()) {
				sessionKey = (String)it.next();
				user = (UserInfo)userMap.get(sessionKey);
				if (user.getUserid().equals(userid + "")) {
					logout(sessionKey);
					break;
				}
			}
		}
		
	}
	
	/**
	 * 判断用户是否已经登录
	 * 
	 * @param userid
	 * @return
	 */
	public static boolean isLogin(String userid) {
		if (userid.equals("-1")) { // userid为-1时不做检查
			return false;
		}
		boolean isLogin = false;
		String sessionKey = null;
		UserInfo user = null;
		synchronized (userMap) {
			Iterator it = userMap.keySet().iterator();
			while (it.hasNext()) {
				sessionKey = (String)it.next();
				user = (UserInfo)userMap.get(sessionKey);
				if (userid.equals(user.getUserid())) {
			
					// A match that is not active at the current time is removed through the
					// iterator, then logout clears its region and user-data caches, and the scan
					// goes on to look for another session of the same user.
					if (user.isActive(System.currentTimeMillis())) {
						isLogin = true;
						break;
					} else {
						System.out.println("注销用户");
						it.remove();
						logout(sessionKey);
					}
				
				}
			}
		}
		return isLogin;
	}


	/**
	 * 设置当前查询的区域号
	 * 
	 * @param regionID
	 * @param sessionID
	 */
	public static void setCurrRegionID(String regionID, String sessionID) {
		regionMap.put(sessionID, regionID);
	}

	/**
	 * 获取当前查询区域
	 * 
	 * @param sessionID
	 * @return
	 */
	public static String getCurrRegionID(String sessionID) {
		return (String) regionMap.get(sessionID);
	}

	/**
	 * 清除缓存区域ID
	 * 
	 * @param sessionID
	 */
	private static void removeCacheRegionID(String sessionID) {
		regionMap.remove(sessionID);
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
	
	/**
	 * 获取当前已登录的用户Map
	 * <用户ID ，UserInfo>
	 */
	public static Map getLoginUserMap() {
		Map map = new HashMap();
		String sessionKey = null;
		UserInfo user = null;
		synchronized (userMap) {
			Iterator it = userMap.keySet().iterator();
			while (it.hasNext()) {
				sessionKey = (String)it.next();
				user = (UserInfo)userMap.get(sessionKey);
				// Keyed by user ID, so when one user holds several sessions only one UserInfo is
				// kept, whichever the unordered iteration reaches last.
				map.put(user.getUserid(), user);
			}
		}
		return map;
	}
	
	/**
	 * 获取Session中用户数据
	 * 
	 * @param sessionID
	 * @return
	 */
	public static Object getUserData(String sessionID) {
		return userDataMap.get(sessionID);
	}
	
	/**
	 * 设置用户BO数据
	 * 
	 * @param sessionID
	 * @param list
	 */
	public static void setUserData(String sessionID, Vector list) {
		userDataMap.put(sessionID, list);
	}
	
	/**
	 * 移除userData缓存
	 * 
	 * @param sessionID
	 */
	public static void removeCacheUserData(String sessionID) {
		if (userDataMap.containsKey(sessionID)) {
			System.out.println("removeCacheUserData ****  sessionID="+sessionID);
			((Vector)userDataMap.get(sessionID)).clear();
			userDataMap.put(sessionID, "");
			userDataMap.remove(sessionID);
		}
		// Runs on every call, even when the session had no cached user data.
		System.gc();
	}
	
	public static Map getUserDataMap() {
		return userDataMap;
	}
	
	public static Map getRegionMap() {
	    return regionMap;
	}
	
	public static Map getUserMap() {
	    return userMap;
	}

    /**
     * 判断该session是否是合法的
     * @param session
     * @return
     */
    public static boolean isValidSession(String session) {
        if (userMap.containsKey(session)) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * 登记操作session时间
	 */
	public static void setSessionOperationTime(String sessionID) {
	    sessionMap.put(sessionID, new Timestamp(System.currentTimeMillis()));
	}
	
	/**
	 * 取操作session时间
	 */
	public static Timestamp getSessionOperationTime(String sessionID) {
	    return (Timestamp) sessionMap.get(sessionID);
	}

}
