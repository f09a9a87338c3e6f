/*
 * Describes one file part of the multipart upload: its path, its content type and a form field
 * name taken from the path. FileSender uses that name as the part's field name and as its map key.
 */
package com.autonavi.search.log;

import android.text.TextUtils;

import java.io.File;

public class FormFile {
    public String mContentType = "application/octet-stream";   //内容类型，一般默认 
    public String mFileName;                                   //上传文件名
    public String mFormName;                                   //请求参数名称 
    
    /**
     * 构造函数，初始化文件上传
     * @param fName 文件名
     */
    public FormFile(String fName) {
        mFileName = fName;
        setFormName();
    }
    
    /**
     * 构造函数，初始化文件上传
     * @param fName 文件名
     * @param csType 内容类型
     */
    public FormFile(String fName, String csType) {
        mFileName = fName;
        setFormName();
        mContentType = csType;
    }
    
    public void setFormName() {
        if (!TextUtils.isEmpty(mFileName)) {
            // The name is the text between the last separator and the last dot, e.g.
            // "/sdcard/lbsa/x_y.log" gives "x_y".
            int pos0 = mFileName.lastIndexOf(File.separator) + 1;
            int pos1 = mFileName.lastIndexOf(".");
            mFormName = mFileName.substring(pos0, pos1);
        }
    }
    
}
