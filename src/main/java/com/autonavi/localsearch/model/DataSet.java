/*
 * Carries one request's outcome as two plain strings, the status code and the body, and checks
 * neither value.
 */
package com.autonavi.localsearch.model;

/**
 * 一次请求的结果：网络状态（"1" 成功，"2" 超时或无数据，"3" 错误）与返回内容
 */
public class DataSet {
    private String mNetStatus;
    private String mContent;

    public String getNetStatus() {
        return mNetStatus;
    }

    public void setNetStatus(String netStatus) {
        mNetStatus = netStatus;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
