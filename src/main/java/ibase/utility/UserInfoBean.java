/*
 * Carries the login code and the name of the user's transaction database; both start as empty
 * strings rather than null.
 */
package ibase.utility;

public class UserInfoBean {
	private String loginCode = "";
	private String transDB = "";

	public String getLoginCode() {
		return loginCode;
	}

	public void setLoginCode(String loginCode) {
		this.loginCode = loginCode;
	}

	public String getTransDB() {
		return transDB;
	}

	public void setTransDB(String transDB) {
		this.transDB = transDB;
	}
}
