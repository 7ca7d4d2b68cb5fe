/*
 * Persists each account's login state in a per-user SharedPreferences file and records which user
 * is current in a separate file. saveAccount writes an AccountInfo under its userId and keeps the
 * first-approval time from an earlier save. setCurrentAccount then points the current file at that
 * userId, and currentAccountInfo reads that pointer back and rebuilds an AccountInfo from the
 * per-user file. clearCurrentAccount removes only the pointer, so the per-user data stays on disk
 * and a later save for the same user keeps its original firstApproved.
 */
package jp.prirevia.umobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Account {
	/**
	 * Prefix for per-user file names: user "42" is stored in the file "account_42".
	 */
	private static final String PREF_KEY = "account_";
	/**
	 * Name of the file that holds only the current user id, under KEY_USER_ID.
	 */
	private static final String CURRENT_ACCOUNT_PREF_KEY = "current_account";

	private static final String KEY_FIRST_APPROVED = "first_approved";
	private static final String KEY_PHONE_NUMBER_CERTIFIED = "phone_number_certified";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_LOGIN_ID = "login_id";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PLAN_CODE = "plan_code";
	private static final String KEY_PLAN_NAME = "plan_name";
	private static final String KEY_UNLIMITED = "unlimited";

	private SharedPreferences pref;

	public Account(Context context, String userId) {
		String prefKey = userPrefKey(userId);
		pref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
	}

	private static String userPrefKey(String userId) {
		return PREF_KEY + userId;
	}

	/**
	 * Returns null when no current user id is stored. Otherwise it reads that user's file, which
	 * gives the defaults (0, false, null, -1) for any key never written.
	 */
	public static AccountInfo currentAccountInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(CURRENT_ACCOUNT_PREF_KEY, Context.MODE_PRIVATE);
		String userId = pref.getString(KEY_USER_ID, null);
		if (userId != null) {
			Account account = new Account(context, userId);
			return account.accountInfo();
		} else {
			return null;
		}
	}

	public static String currentAccessToken(Context context) {
		AccountInfo accInfo = currentAccountInfo(context);
		return accInfo == null ? null : accInfo.accessToken;
	}

	/**
	 * Built in memory only and never saved; accessToken stays null, so isLoggedIn reports false
	 * for it.
	 */
	public static AccountInfo guestAccountInfo() {
		AccountInfo info = new AccountInfo();
		info.firstApproved = 0;
		info.phoneNumberCertified = false;
		info.userId = "guest";
		info.loginId = "guest";
		info.password = "";
		info.planCode = "";
		info.planName = "";
		info.unlimited = -1;
		return info;
	}

	public static void setCurrentAccount(Context context, AccountInfo accInfo) {
		SharedPreferences pref = context.getSharedPreferences(CURRENT_ACCOUNT_PREF_KEY, Context.MODE_PRIVATE);
		// commit writes synchronously, so a currentAccountInfo call right afterwards sees the new
		// id.
		pref.edit().putString(KEY_USER_ID, accInfo.userId).commit();
	}

	public static void clearCurrentAccount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(CURRENT_ACCOUNT_PREF_KEY, Context.MODE_PRIVATE);
		pref.edit().remove(KEY_USER_ID).commit();
	}

	/**
	 * Also writes the resolved firstApproved back into the caller's accInfo object.
	 */
	public static void saveAccount(Context context, AccountInfo accInfo) {
		Account account = new Account(context, accInfo.userId);
		AccountInfo existsInfo = account.accountInfo();
		// A stored value above 0 means an earlier save happened; 0 is the getLong default for a
		// user never saved.
		if (existsInfo != null && existsInfo.firstApproved > 0) {
			// 既にアカウント情報が保存済み
			accInfo.firstApproved = existsInfo.firstApproved;
		} else {
			// Milliseconds since the epoch, taken at this first save.
			accInfo.firstApproved = new Date().getTime();
		}
		String prefKey = userPrefKey(accInfo.userId);
		SharedPreferences pref = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(KEY_FIRST_APPROVED, accInfo.firstApproved);
		editor.putBoolean(KEY_PHONE_NUMBER_CERTIFIED, accInfo.phoneNumberCertified);
		editor.putString(KEY_ACCESS_TOKEN, accInfo.accessToken);
		editor.putString(KEY_USER_ID, accInfo.userId);
		editor.putString(KEY_LOGIN_ID, accInfo.loginId);
		// The password is not kept; the access token stands for the login.
		editor.remove(KEY_PASSWORD);
		editor.putString(KEY_PLAN_CODE, accInfo.planCode);
		editor.putString(KEY_PLAN_NAME, accInfo.planName);
		editor.putInt(KEY_UNLIMITED, accInfo.unlimited);
		editor.commit();
	}

	public long getFirstApproved() {
		return pref.getLong(KEY_FIRST_APPROVED, 0);
	}

	public boolean getPhoneNumberCertified() {
		return pref.getBoolean(KEY_PHONE_NUMBER_CERTIFIED, false);
	}

	public String getAccessToken() {
		return pref.getString(KEY_ACCESS_TOKEN, null);
	}

	public String getUserId() {
		return pref.getString(KEY_USER_ID, null);
	}

	public String getLoginId() {
		return pref.getString(KEY_LOGIN_ID, null);
	}

	public String getPassword() {
		return pref.getString(KEY_PASSWORD, null);
	}

	public String getPlanCode() {
		return pref.getString(KEY_PLAN_CODE, null);
	}

	public String getPlanName() {
		return pref.getString(KEY_PLAN_NAME, null);
	}

	public int getUnlimited() {
		// -1 when nothing was saved, the same value guestAccountInfo uses.
		return pref.getInt(KEY_UNLIMITED, -1);
	}

	/**
	 * getPassword returns null for any file last written by saveAccount, which removes that key.
	 */
	public AccountInfo accountInfo() {
		AccountInfo info = new AccountInfo();
		info.firstApproved = getFirstApproved();
		info.phoneNumberCertified = getPhoneNumberCertified();
		info.accessToken = getAccessToken();
		info.userId = getUserId();
		info.loginId = getLoginId();
		info.password = getPassword();
		info.planCode = getPlanCode();
		info.planName = getPlanName();
		info.unlimited = getUnlimited();
		return info;
	}
}
