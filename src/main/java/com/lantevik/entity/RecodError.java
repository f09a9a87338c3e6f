/*
 * Five recording status constants. ERR_OK comes first, so its ordinal is zero.
 */
package com.lantevik.entity;

public enum RecodError {
	ERR_OK,
	ERR_INIT_FAILED,
	ERR_READ_FAILED,
	ERR_FILE_FAILED,
	ERR_SDCARD_NOTFOUND
}
