/*
 * Callback pair that reports whether an ad fetch succeeded or failed.
 */
package com.zenvano.download;

public interface AdNetworkListener
{
	public void getAdsSuccesshandler();
	public void getAdsFailedhandler();
}
