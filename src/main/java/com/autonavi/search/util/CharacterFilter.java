/*
 * Static validators for user input, each relying on String.matches, which must match the whole
 * string rather than a part of it.
 */
package com.autonavi.search.util;

/**
 * The Class CharacterFilter.
 * 
 * @Description: [字符过滤类]. <br>
 *
 */
public class CharacterFilter {

	/**
	 * 检查词条标签合法性： 1.只允许输入中文、英文和数字.<br>
	 * 
	 * @return true 合法 false 非法
	 */
	public static boolean checkTag(String tag) {
		// The range 一-龥 covers the common CJK ideographs; the * quantifier lets an empty string
		// pass.
		return tag.matches("[a-zA-Z0-9一-龥]*");
	}

	/**
	 * 检查用户自定义搜索词 1.只允许输入中文、英文和数字，允许包含空格.
	 * 
	 * @return true 合法 false 非法
	 */
	public static boolean checkCustomSearchPOIKeyword(String keyword) {
		// Same set as checkTag plus the ASCII space; tabs and other whitespace fail.
		return keyword.matches("[a-zA-Z0-9 一-龥]*");
	}

	/**
	 * Check item title.<br>
	 * 
	 * @return true 合法 false 非法
	 */
	public static boolean checkItemTitle(String itemTitle) {
		return itemTitle.matches("[a-zA-Z0-9一-龥]*");
	}

	/**
	 * 检查Email的合法性.
	 * 
	 * @return true 合法 false 非法
	 */
	public static boolean checkEmail(String email) {
		return email
				.matches("^(\\d|\\w|\\-|_|\\.){3,}@([0-9a-z_\\-]*)(\\.(com|cn|inc|org|cc|edu|de)*){1,2}([a-z]{2})?$");
	}

	/**
	 * 检查密码 1.只允许输入英文和数字 2. 密码长度在5到15位.
	 * 
	 * @return 0 合法 1 含非法字符 2 长度小于5 3 长度大于15
	 */
	public static int checkPSW(String psw) {
		// Checks run in order and each later failure overwrites the flag, so length errors win:
		// "ab!" first sets 1, then is shorter than 5 and returns 2. Length is measured after trim.
		int flag = 0;
		String password = psw.trim();
		if (!password.matches("[a-zA-Z0-9]*"))
			flag = 1;
		if (password.length() < 5)
			flag = 2;
		if (password.length() > 15)
			flag = 3;
		return flag;
	}

	/**
	 * Check nick name.
	 * 
	 * @return 0 合法 1 含非法字符 2 长度大于15
	 */
	public static int checkNickName(String nickName) {
		int flag = 0;
		String nickname = nickName.trim();
		// As in checkPSW, the length check runs last, so an over-long name with illegal characters
		// returns 2.
		if (!nickname.matches("[a-zA-Z0-9一-龥]*"))
			flag = 1;
		if (nickname.length() > 15)
			flag = 2;
		return flag;
	}

	/**
	 * Check cell phone num.<br>
	 * 
	 * @return true 合法 false 非法
	 */
	public static boolean checkCellPhoneNum(String phoneNum) {
		// After trimming, exactly 11 digits starting with 13, 15 or 18.
		return phoneNum.trim().matches("^(13|15|18)\\d{9}$");
	}
}
