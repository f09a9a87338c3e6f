/*
 * Dumps the app's filtered logcat output into a gzip-compressed file under /sdcard/lbsa and starts
 * its upload. processLog runs logcat, writes its output to a new timestamped file, deletes the
 * older ".log" files there, and then adds ".log" to the new file's name so that FileSender's
 * folder scan picks it up. sendLogToServer starts a FileSender thread. When a tip is shown, the
 * thread gets SendHandler, which turns the sender's what codes into toasts. A single shared
 * instance is created on the first getInstance call.
 */
package com.autonavi.search.log;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.autonavi.search.util.ClientInfoUtil;
import com.autonavi.search.util.TipUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * logcat 管理器<br>
 * --启动logcat进程，将LBS开发专用的日志保存到本地（可使用“logcat –s APP_FILTER_NAME -v time -d”取出指定日志内容）<br>
 * --销毁logcat进程<br>
 *
 */
public class LogcatProcessor {
	
	private static LogcatProcessor mInstance;
	/**
	 * "-d" makes logcat print the buffer and exit, which lets saveLog's read loop end. The last
	 * element is one argument holding all filter specs: debug and above for one tag, errors for
	 * AndroidRuntime, and silence for every other tag.
	 */
	private static final String[] CMD = { "logcat",     //命令
										  "-d",         //缓冲区已存在的日志（非阻塞)
										  "-v",         //设置输出格式
										  "time",
		                                  "-s",
		                                  "LBSA-V1.1.5:D AndroidRuntime:E *:S"};   //输出指定LBS开发Log日志，过滤其他日志信息
	private static final int BUFFER_SIZE = 1024;                                       //分配内存数量
	
	private static final LoggerWorker mLogger = LoggerWorker.getLogger(LogcatProcessor.class);
	private Process mLogcatProc = null;   //进程
	/**
	 * Created together with the instance, so Android's no-argument Handler constructor ties it to
	 * the looper of the thread that first calls getInstance.
	 */
	private SendHandler sendHandler = new SendHandler(); //handler句柄
	
	private LogcatProcessor() {
		
	}
	
    /**
     * 获取单实例
     *
     * @return LogcatProcessor 类实例对象
     */
	public static LogcatProcessor getInstance() {
		if (mInstance == null) {
			mInstance = new LogcatProcessor();
		}
		
		return mInstance;
	}
	
	/**
	 * 启动执行日志进程
	 */
	public void processLog() {
		// The file gets its ".log" name only after a successful save, so a failed save is never
		// picked up for upload. The process is destroyed in every case.
		if (startLogcatProcess()) {
			String fName = buildLogFile();
			if (saveLog(fName)) {
				replaceLogFile(fName);
			}
		}
		
		if (!destroyLogcatProcess()) {
			mLogger.error("Failed to destory logcat process");
		}
	}
	
	/**
	 * 处理日志文件名称以及清理无用文件
	 * 
	 * @param fName String 文件名称
	 */
	public void replaceLogFile(String fName) {
		// Older ".log" files are deleted first; doing it after the rename would also delete the
		// new log.
		FileSender.clearLogFile("/sdcard/lbsa");
		File oldFile = new File(fName);
		File newFile = new File(fName + ".log");
		if (oldFile.exists() && oldFile.isFile()) {
			oldFile.renameTo(newFile);
		}
	}
	
    /**
     * 写入日志方法
     * @param fName String 本地保存日志的文件名.
     * @return boolean TRUE-日志保存到本地，FALSE-日志保存到本地失败。
     */
	private boolean saveLog(String fName) {
		boolean bSave = false;
		BufferedReader bufReader = null;
		BufferedWriter bufWriter = null;
		FileOutputStream fs = null;
		OutputStreamWriter os = null;
		BufferedOutputStream bos = null;
		GZIPOutputStream gos = null;
		
		try {
			bufReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()), 
					                       BUFFER_SIZE);                             //分配内存缓存大小
			fs = new FileOutputStream(fName);
		    // Text passes through the writers into the gzip stream and then to the file, so the
		    // ".log" file holds compressed data, not plain text.
		    gos = new GZIPOutputStream(fs);
		    bos = new BufferedOutputStream(gos);
		    os = new OutputStreamWriter(bos);
			
		    bufWriter = new BufferedWriter(os, BUFFER_SIZE);

			String validLine = "";
			int cnt = 0;
			// readLine returns null once the dumping logcat process exits and its output closes.
			while ((validLine = bufReader.readLine()) != null) {
				bufWriter.write(validLine);
				bufWriter.write("\n");
				cnt++;
			}
			
			// The trailer line records how many lines were copied and has no newline after it.
			bufWriter.write("----------------" + "line count: " + cnt + "-----------------");
			bufWriter.flush();
			
			// The gzip trailer is written only when the stream chain is closed in the finally
			// block.
			bSave = true;
			
		}catch (Exception ex) {
			mLogger.error(ex);
		}finally {
			try {
				 if (bufReader != null) {
					 bufReader.close();
				 }
				 
				 if (bufWriter != null) {
					 bufWriter.close();
				 }
				 
				 if (os != null) {
					 os.close();
				 }
				 
				 if (bos != null) {
					 bos.close();
				 }
				 
				 if (gos != null) {
					 gos.close();
				 }
				 
				 if (fs != null) {
					 fs.close();
				 }
			}catch (Exception ex) {
				mLogger.error(ex);
			}
		}
		return bSave;
	}
	
	/**
	 * 生成日志文件名称(扩展名.log在保存成功后添加)
	 * 
	 * 文件名称规则为："LBSA-设备ID_日期-时间"
	 * @return file name
	 */
	private String buildLogFile() {
	    // "kk" prints the hour as 1 to 24, so the midnight hour shows as 24.
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-kkmmss");
	    
	    File file = new File("/sdcard/lbsa");
	    if (!file.exists()){
	    	file.mkdir();
	    }
	    
	    file.exists();
	    
	    String strIMEI = ClientInfoUtil.getInstance().getDeviceId();
	    // The name has the form "/sdcard/lbsa/LBSA-<deviceId>_<yyyyMMdd-kkmmss>", with no
	    // extension yet.
	    String fName = "/sdcard/lbsa" + "/LBSA-" + strIMEI + "_" + format.format(new Date());
	    return fName;
	}
	
    /**
     * 启动logcat进程
     */
	private boolean startLogcatProcess() {
		boolean isStart = false;
		
		// If a process is already held, this returns false, so processLog skips saving but still
		// destroys that process.
		if (mLogcatProc == null) {
			try {
				mLogcatProc = Runtime.getRuntime().exec(CMD);
				mLogger.info("Start the logcat process");
				isStart = true;
			}catch (IOException e) {
				mLogger.error(e);
			}
		}
		
		return isStart;
	}
	
    /**
     * 销毁logcat进程
     */
	private boolean destroyLogcatProcess() {
		boolean isDestory = false;
		if (mLogcatProc != null) {
			mLogcatProc.destroy();
			// Clearing the field lets the next processLog call start a new process.
			mLogcatProc = null;
			isDestory = true;
		}
		
		return isDestory;
	}
	
	class SendHandler extends Handler {
		private Context mContext;
		public void setContext(Context context) {
			mContext = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The tip state is read before closing the tip. The tip is closed for every message,
			// but a toast appears only if a tip was showing.
			boolean isShowTip  = TipUtil.getInstance().isWorking();
			TipUtil.getInstance().closeTip();
			//根据发送日志的状态给出相应的提示
			if (isShowTip) {
				// The codes match FileSender's what values: 0 for sent, 1 for failed, 2 for no
				// files found.
				switch (msg.what) {
				case 0:
					Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(mContext, "发送失败请重新发送", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(mContext, "未找到日志文件，请检查存储卡", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * 发送Log日志到服务端
	 * @param context Context 上下文
	 * @param isShowTip boolean 是否需要显示提示框 
	 */
	public void sendLogToServer(Context context, boolean isShowTip) {
		sendHandler.setContext(context);
		FileSender fs = null;
		String url = "http://203.0.113.10/log/upload";
		if (isShowTip) {
			TipUtil.getInstance().showTip(context, "正在发送请等待");
			fs = new FileSender(url, sendHandler);
		}else {
			// The cast selects the (String, Handler) constructor, since a bare null would be
			// ambiguous with the String and ArrayList overloads; with no handler, the sender posts
			// no status.
			fs = new FileSender(url, (Handler) null);
		}
		//启动线程，发送日志文件
		fs.start();
	}
	
}
