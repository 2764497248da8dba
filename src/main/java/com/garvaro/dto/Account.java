/*
 * Holds the current session's token and user id in one process-wide object, created when the class
 * loads and reached through getInstance(). getTokenString builds the request query suffix from the
 * token. clear resets every field to its logged-out value.
 */
package com.garvaro.dto;

/**
 * The logged-in user, one instance for the whole process and kept in memory only.
 */
public class Account {

	/**
	 * Built when the class loads; the private constructor keeps it the only instance.
	 */
	private static Account ourInstance = new Account();

	private String token = "";
	private int userId;
	private String login;
	private String password;

	public static Account getInstance() {
		return ourInstance;
	}

	private Account() {
	}

	/**
	 * "" when logged out.
	 */
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	/**
	 * 0 when logged out.
	 */
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * The query part every request path is followed by, e.g. "?token=abc".
	 */
	public String getTokenString() {
		return "?token=" + token;
	}
	public String getLogin() {
		return login;
	}
	public String getPassword() {
		return password;
	}

	/**
	 * Logs out: the token becomes "", the user id 0, login and password null.
	 */
	public void clear() {
		token = "";
		userId = 0;
		login = null;
		password = null;
	}
}
