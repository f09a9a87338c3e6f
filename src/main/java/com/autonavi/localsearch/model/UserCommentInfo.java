/*
 * Counters for user feedback on one place: a score, a favorites count, counts of good, ordinary
 * and bad ratings, and a private-dish count, all starting at zero.
 */
package com.autonavi.localsearch.model;

public class UserCommentInfo {
	/**
	 * 打分分数
	 */
	public int mScore = 0;
	/**
	 * 收藏的个数
	 */
	public int mFavCount = 0;
	/**
	 * 网友推荐个数
	 */
	public int mGoodCount = 0;
	/**
	 * 一般评价个数
	 */
	public int mCommonCount = 0;
	/**
	 * 非常差的个数
	 */
	public int mBadCount = 0;

	/**
	 * 统计去过我家的私房菜个数
	 */
	public int mPrivateCount = 0;
}
