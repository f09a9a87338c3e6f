/*
 * Holds integer codes shared across the app: message identifiers for location, loading and gallery
 * scrolling, network error codes 1500 to 1505, and further failure codes.
 */
package com.autonavi.localsearch.model;

public class AppConstant {

	public static final int GET_LOCATION = 0X100;

	/**
	 * The three loading codes are consecutive, 65554 to 65556.
	 */
	public static final int START_LOADING_TIMEOUT = 65554 ;
	public static final int START_LOADING_TEXT_ADD_POINT = 65555 ;
	public static final int START_LOADING_TEXT_REFRESH_TEXT = 65556 ;
	
	public static final int CUSTOM_GALLERY_SCROLL_BAR_MSG = 10011;

	/**
	 * 网络错误统一错误码，定义在1500-1505之间
	 */
	public static final int UNKNOWN_ERROR = 1500;
	public static final int NETWORK_UNAVAILABLE = 1501;
	public static final int NO_DATA = 1502; // 服务器返回NO_DATA错误
	public static final int EXIT_APP = 1503; // 应用程序强制退出
	public static final int UPGRADE = 1504; // 需要升级应用程序
	public static final int NETWORK_TIMEOUT = 1505; // 数据请求超时
	
	public static final int NETWORK_UNABLE = 10009; //数据不可得

	public static final int NO_KEYWORD = 10010;
}
