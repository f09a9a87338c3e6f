/*
 * Single callback through which a Result entity is handed to the implementer.
 */
package com.lantevik.listener;

import com.lantevik.entity.Result;

public interface OnGetResultListener {
	void OnGetResult(Result entity);
}
