package kr.ne.pridania.prmessage.util;

/**
 * The signed-in user as the owner app's userInfo row gives it (see AppHelper.getUserInfo).
 */
public class UserInfo {
	public boolean isP;
	public String companyName;
	public String name;
	public String phoneNumber;
	public String cellphoneNumber;
	public String userId;
	/**
	 * The older owner app in BugReportTest has no user id or password column.
	 */
	public String password;
}
