/*
 * Plain holder for one decoded protocol response: header codes as decimal strings, a length, the
 * payload and the hash text.
 */
package com.autonavi.newprotocal;

public class ProtocalEntity {
    public String mServerVer;
    public String mClientVer;
    public String mErrorCode;
    public String mSecurityCode;
    public int mLen;
    public String mResultData;
    public String mHashCode;
    public String mDataAndHash;
}
