/*
 * Callbacks that receive either the finished recording as 16-bit samples or a RecodError.
 */
package com.lantevik.listener;

import com.lantevik.entity.RecodError;

public interface OnErrorListener {
	/**
	 * 录音完毕事件
	 */
	public void onRecordComplete(short [] audiodata);
	
	/**
	 * 录音错误事件
	 */
	public void onRecordError(RecodError error);

}
