package com.autonavi.search.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工作类
 **/
public class LoggerWorker {
	/** 日志句柄 */
    private Logger mLogger;
    /** 异常控制台打印时，显示日志来源 */
    private String mSource;
    
	/**
     * 创建LoggerWorker类，以clazz.getName()作为日志来源
     * @param clazz
     */
    private LoggerWorker(Class<?> clazz) {
        // Every instance logs under the same name, which is the tag kept by the logcat filter in
        // LogcatProcessor. The source class is added to the message text instead.
        this.mLogger = LoggerFactory.getLogger("LBSA-V1.1.5");
        
        if (clazz != null) {
             this.mSource = clazz.getName();
        }
    }
    /**
     * 创建LoggerWorker类，以source作为日志来源
     * @param source
     */
    private LoggerWorker(String source) {
        this.mLogger = LoggerFactory.getLogger("LBSA-V1.1.5");
        
        this.mSource = source;
    }
    /**
     * 取LoggerWorker类实例
     * @param clazz 以class为参数生成日志句柄
     * @return
     */
	public static LoggerWorker getLogger(Class<?> clazz) {
	    return new LoggerWorker(clazz);
	}
	/**
	 * 取LoggerWorker类实例
	 * @param tag 以tag（一般为类名，可不填）为参数生成日志句柄
	 * @return
	 */
	public static LoggerWorker getLogger(String tag) {
	    return new LoggerWorker(tag);
	}
	/**
	 * 记录调试信息
	 * @param clazz
	 * @param message
	 */
	public void debug(Class<?> clazz, String message) {
	    this.mLogger.debug(clazz.getName() + "\n" + message);
	}
	/**
     * 记录调试信息
     * @param tag
     * @param message
     */
    public void debug(String tag, String message) {
        this.mLogger.debug(tag + "\n" + message);
    }
    /**
     * 记录调试信息
     * @param message
     */
    public void debug(String message) {
        this.mLogger.debug(this.mSource + "\n" + message);
    }
    /**
     * 记录普通信息
     * @param clazz
     * @param message
     */
    public void info(Class<?> clazz, String message) {
        this.mLogger.info(clazz.getName() + "\n" + message);
    }
    /**
     * 记录普通信息
     * @param tag
     * @param message
     */
    public void info(String tag, String message) {
        this.mLogger.info(tag + "\n" + message);
    }
    /**
     * 记录普通信息
     * @param message
     */
    public void info(String message) {
        this.mLogger.info(this.mSource + "\n" + message);
    }
    /**
     * 记录警告信息
     * @param clazz
     * @param message
     */
    public void warn(Class<?> clazz, String message) {
        this.mLogger.warn(clazz.getName() + "\n" + message);
    }
    /**
     * 记录警告信息
     * @param tag
     * @param message
     */
    public void warn(String tag, String message) {
        this.mLogger.warn(tag + "\n" + message);
    }
    /**
     * 记录警告信息
     * @param message
     */
    public void warn(String message) {
        this.mLogger.warn(this.mSource + "\n" + message);
    }
    /**
     * 记录错误信息
     * @param clazz
     * @param message
     */
    public void error(Class<?> clazz, String message) {
        this.mLogger.error(clazz.getName() + "\n" + message);
    }
    /**
     * 记录错误信息
     * @param tag
     * @param message
     */
    public void error(String tag, String message) {
        this.mLogger.error(tag + "\n" + message);
    }
    /**
     * 记录错误信息
     * @param message
     */
    public void error(String message) {
        this.mLogger.error(this.mSource + "\n" + message);
    }
    /**
     * 记录错误信息
     * @param tag
     * @param exception
     */
    public void error(String tag, Exception exception) {
        StringWriter sw = null;
        PrintWriter pw = null;
        // A null exception logs nothing. The stack trace is written at debug level under the given
        // tag, which the logcat filter still keeps.
        if (exception != null) {
            try {
                sw = new StringWriter();
                pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                this.mLogger.debug(tag + "\n" + sw.toString());
            } catch (Exception ex) {
                this.mLogger.error(LoggerWorker.class.getName() + "\n" + ex.getMessage());
            } finally {
                try {
                    if (sw != null) {
                        sw.close();
                    }
                    if (pw != null){
                        pw.close();
                    }
                } catch (Exception ioe) {
                    this.mLogger.error(LoggerWorker.class.getName() + "\n" + ioe.getMessage());
                }
            }
        }
    }
    /**
     * 记录错误信息
     * @param clazz
     * @param exception
     */
    public void error(Class<?> clazz, Exception exception) {
        this.error(clazz.getName(), exception);
    }
    /**
     * 记录错误信息
     * @param exception
     */
    public void error(Exception exception) {
        // mSource may be null when the logger was built from a null class, in which case the tag
        // prints as "null".
        this.error(this.mSource, exception);
    }
	
}
