/*
 * Mutable holder for one account's stored fields. isLoggedIn treats it as logged in only when
 * accessToken is non-empty, and the static form also accepts null.
 */
package jp.prirevia.umobile;

import jp.prirevia.umobile.net.UserInfo;

public class AccountInfo {
	// 初めての認証時間
	public long firstApproved;
	public boolean phoneNumberCertified;
	// アカウント再開のための認証トークン
	public String accessToken;
	// ユーザーID
	public String userId;
	// ログインする際に使用するID
	public String loginId;
	// ログインする際に使用するパスワード
	public String password;
	// プランコード
	public String planCode;
	// プラン名
	public String planName;
	public int unlimited;

	/**
	 * Copies server user data in and replaces userId; loginId, accessToken and password are left
	 * untouched.
	 */
	public void updateUserInfo(UserInfo userInfo) {
		userId = userInfo.getId();
		planName = userInfo.getName();
		planCode = userInfo.getCode();
		unlimited = userInfo.getUnlimited();
	}

	public boolean isLoggedIn() {
		return (accessToken != null && !accessToken.equals(""));
	}

	public static boolean isLoggedIn(AccountInfo accountInfo) {
		return (accountInfo != null) && accountInfo.isLoggedIn();
	}
}
