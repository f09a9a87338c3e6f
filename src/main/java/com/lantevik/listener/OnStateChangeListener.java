/*
 * Single callback that receives the new voice-input state as an int code.
 */
package com.lantevik.listener;

public interface OnStateChangeListener {
	/**
	 * 语音输入状态变化的时候产生这个事件
	 */
	void OnStateChange(int state);
}
