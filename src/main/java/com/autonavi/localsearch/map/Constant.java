/*
 * Gathers app-wide values: the preferences file name, the network timeout, the SMS content URIs
 * and the server endpoints. The Global values are final. The Query URLs are plain mutable statics,
 * so every reader sees whatever value was last assigned.
 */
package com.autonavi.localsearch.map;

import android.net.Uri;

/**
 * 全局常量与服务地址
 */
public class Constant {

    public static class Global {
        /** SharedPreferences 文件名 */
        public static final String MYLOCATION = "mylocation";
        /** 联网超时（毫秒） */
        public static final int TIMEOUT = 20000;
        /**
         * Content URIs of the SMS provider, for all messages and for drafts.
         */
        public static final Uri SMS_URI = Uri.parse("content://sms");
        public static final Uri SMS_DRAFT_URI = Uri.parse("content://sms/draft");
    }

    /**
     * 查询地址。不是常量：PackageUpdateUtil.checkVersionData 可按服务端指令改写。
     */
    public static class Query {
        /** 关键字搜索 */
        public static String queryUrl = "http://203.0.113.10/lbsAdapter/querylbs.do";
        /** 输入提示 */
        public static String promptUrl = "http://203.0.113.10/lbsAdapter/promptlbs.do";
        /** 周边搜索 */
        public static String zhoubianQueryUrl = "http://203.0.113.10/lbsAdapter/queryZhoubianlbs.do";
        /** 路线起终点查询 */
        public static String queryrouteUrl = "http://203.0.113.10/lbsAdapter/queryRoutelbs.do";
        /** 公交查询 */
        public static String querybuslineUrl = "http://203.0.113.10/lbsAdapter/queryBusLinelbs.do";
        /** 语音结果纠正 */
        public static String voiceSearchUrl = "http://203.0.113.10/lbsAdapter/voiceSearchlbs.do";
        /** POI详情页，调用者追加 "&uid=..&poiid=.." */
        public static String poiDetailsUrl = "http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs";
        /** 行政区详情页，调用者追加 "&uid=..&adcode=.." */
        public static String adcodeDetailsUrl = "http://203.0.113.10/lbsAdapter/adcodeInfolbs.do?authority=lbs";
    }
}
