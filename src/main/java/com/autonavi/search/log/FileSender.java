/*
 * Uploads log files to a server as one multipart/form-data POST on its own thread. The
 * constructors fill a queue of file paths. Either the paths are passed in, or the queue takes
 * every ".log" file directly under /sdcard/lbsa, listed when the sender is built. start() runs
 * buildSendData, which turns each path into a FormFile and a form-name-to-path map, and then
 * postSend, which writes both into the request body. On HTTP 200, clear() empties the queues. When
 * a Handler is set, the result is posted as message what 0 for success, 1 for failure and 2 for
 * nothing to send.
 */
package com.autonavi.search.log;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.autonavi.search.location.NetworkManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志文件发送类
 */
public class FileSender extends Thread {
    
    /**
     * Size of the first read in writeBytes, and the upper limit on each later read.
     */
    private int BUF_SIZE = 1024 * 10;     //设置缓冲大小为10K
    private String mUrl;                  //日志上传服务器地址
    /**
     * When this is null no status message is posted; the (url, Handler) constructor is the only
     * one that sets it.
     */
    private Handler mHandler;             //句柄，处理发送文件的状态
    
    /**
     * One FormFile per queued path, in queue order; stays null until buildSendData runs with a
     * non-empty queue.
     */
    private ArrayList<FormFile> mFormFiles;
    /**
     * Maps form name to path, so two paths with the same base name keep only the later path here,
     * while both stay in mFormFiles.
     */
    private Map<String, String> mFormFilesMap;
    /**
     * Paths waiting to be sent; stays null until a file is added or a list is passed in.
     */
    private ArrayList<String> mFileNames;
    private static final LoggerWorker mLogger = LoggerWorker.getLogger(FileSender.class);
    
    public FileSender(String url) {
        mUrl = url;
        // The folder is listed now, on the constructing thread, so a ".log" file written after
        // construction is not part of this upload.
        addDefaultLogFile("/sdcard/lbsa");
    }
    
    /**
     * 构造函数，初始化发送文件的URL及日志文件
     * @param url String 发送日志的服务器地址
     * @param h         Handler 发送响应
     */
    public FileSender(String url, Handler h) {
        mUrl = url;
        mHandler = h;
        addDefaultLogFile("/sdcard/lbsa");
    }
    
    /**
     * 构造函数，初始化发送队列（只有发送一个文件）
     * @param url String 发送日志的服务器地址
     * @param fileName String 要发送的日志文件
     */
    public FileSender(String url, String fileName) {
        mUrl = url;
        // A null or empty name is ignored, which leaves the queue null, and postSend then reports
        // what 2.
        addFile(fileName);
    }
    
    /**
     * 构造函数，初始化发送队列
     * @param url String 发送日志的服务器地址
     * @param fileNames ArrayList<String> 要发送文件队列
     */
    public FileSender(String url, ArrayList<String> fileNames) {
        if (fileNames != null) {
            // The caller's list is kept by reference, so later addFile and clear() calls change
            // that same list.
            mFileNames = fileNames;
        }
        mUrl = url;
    }
    
    /**
     * 向发送队列中添加文件
     * @param fName String 要发送的文件名
     */
    public void addFile(String fName) {
        if (!TextUtils.isEmpty(fName)) {
            if (mFileNames == null) {
                mFileNames = new ArrayList<String>();
            }
            mFileNames.add(fName);
        }
    }
    
    @Override
    public void run() {
        buildSendData();
        postSend();
    }
    
    /**
     * 从内存队列和本地文件队列中清楚已经上传的文件信息
     */
    public void clear() {
        // Runs only after a 200 response. It empties all three queues and deletes the ".log"
        // files in the folder that were sent.
        if (mFormFiles != null) {
            String folder = new File("/sdcard/lbsa").getAbsolutePath();
            LogFileFilter filter = new LogFileFilter();
            for (FormFile ff : mFormFiles) {
                // Made absolute so its parent can be compared with the folder's absolute path even
                // when a queued path is relative.
                File file = new File(ff.mFileName).getAbsoluteFile();
                // Only files directly inside /sdcard/lbsa whose names end in ".log" are deleted; a
                // file queued from anywhere else leaves the queue but stays on disk.
                if (folder.equals(file.getParent()) && filter.accept(file)) {
                    file.delete();
                }
            }
        }
        
        if (mFileNames != null && mFileNames.size() > 0) {
            mFileNames.clear();
        }
        
        if (mFormFiles != null && mFormFiles.size() > 0) {
            mFormFiles.clear();
        }
        
        if (mFormFilesMap != null && mFormFilesMap.size() > 0) {
            mFormFilesMap.clear();
        }
    }
    
    /**
     * 清除本地文件队列中的日志文件
     */
    public static void clearLogFile(String path) {
        // Deletes each ".log" file directly under path; replaceLogFile calls it before renaming a
        // new log. Nothing happens when path is not a directory.
        File logFolder = new File(path);
        if (logFolder.isDirectory()) {
            File[] lFiles = logFolder.listFiles(new LogFileFilter());
            for (File file : lFiles) {
                file.delete();
            }
        }
    }
    
    /**
     * 将缺省文件夹路径下的所有日志文件添加到发送队列中
     * @param path String 默认文件路径
     */
    private void addDefaultLogFile(String path) {
        File logFolder = new File(path);
        if (logFolder.isDirectory()) {
            File[] lFiles = logFolder.listFiles(new LogFileFilter());
            for (File file : lFiles) {
                addFile(file.getAbsolutePath());
            }
        }
    }
    
    /**
     * 建立发送数据
     */
    private void buildSendData() {
        // With nothing queued, both collections stay null, and postSend treats that as nothing to
        // send.
        if (mFileNames == null || mFileNames.size() <= 0) {
            return;
        }
        
        if (mFormFiles == null) {
            mFormFiles = new ArrayList<FormFile>();
        }
        
        if (mFormFilesMap == null) {
            mFormFilesMap = new HashMap<String, String>();
        }
        
        for (String fName : mFileNames) {
            // The form name is the base name without its extension, e.g. "/sdcard/lbsa/a_b.log"
            // gives "a_b".
            FormFile ff = new FormFile(fName);
            mFormFiles.add(ff);
            mFormFilesMap.put(ff.mFormName, ff.mFileName);
        }
        
    }
    
    /**
     * 文件传输
     */
    private void writeBytes(DataOutputStream os, String path) throws Exception {
        byte[] buf = new byte[BUF_SIZE];
        
        if (os != null) {
            FileInputStream is = new FileInputStream(path);
            // The first read fills up to 10240 bytes. Each later read asks for at most available()
            // bytes, so once available() reports 0, the zero-length read returns 0 and the loop
            // ends.
            int readLen = is.read(buf);
            while (readLen > 0) {
                os.write(buf, 0, readLen);
                int aLen = is.available();
                int cLen = Math.min(aLen, BUF_SIZE);
                readLen = is.read(buf, 0, cLen);
            }
            
            // The output stream is flushed but left open, because postSend keeps writing parts to
            // it.
            os.flush();
            is.close();
        }
    }
    
    /**
     * 直接通过HTTP协议提交数据到服务器,实现以POST方式上传表单提交(实现多文件上传)
     */
    public void postSend() {
        // An empty queue or map means buildSendData had nothing to build; this is reported as what
        // 2 without opening a connection.
        if (mFormFiles == null || mFormFiles.size() <= 0 || 
            mFormFilesMap == null || mFormFilesMap.size() <= 0) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                msg.sendToTarget();
            }
            return;
        }
        
        try {
            // The Content-Type header announces this boundary. Each part starts with "--" plus the
            // boundary, and the body ends with "--" plus the boundary plus "--".
            String BOUNDARY = "---------";
            String MULTIPART_FORM_DATA = "multipart/form-data";
            URL host = new URL(mUrl);
            HttpURLConnection conn = null;
            
            //向服务器发送数据，以数据包的形式写到服务器上
            if (NetworkManager.getInstance().isCMWap()) {
                // 中国移动wap网关处理
                String lHost = "";                        //IP
                String lPath = "";                        //路径
                
                String nUrl = mUrl.substring(7);          //处理URL ，去掉前面的"http://"
                
                int pos1 = nUrl.indexOf("/");
                if (pos1 > 0) {
                    lHost = nUrl.substring(0, pos1);
                    lPath = nUrl.substring(pos1);
                }else {
                    lHost = nUrl;
                }
                
                // The request goes to the fixed WAP gateway address with the same path, and
                // X-Online-Host carries the real host for the gateway to forward to.
                nUrl = "http://10.0.0.172" + lPath;
                URL n_url = new URL(nUrl);
                conn = (HttpURLConnection) (n_url.openConnection());
                conn.addRequestProperty("X-Online-Host", lHost);
            }else {
                conn = (HttpURLConnection) (host.openConnection());
            }
            
            conn.setDoInput(true);    //允许输入流
            conn.setDoOutput(true);   //允许输出流
            conn.setUseCaches(false); //不允许使用缓存
            conn.setRequestMethod("POST"); //请求方式
            
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + 
                                                    "; boundary=" + BOUNDARY);
            
            // First section of the body: one text field per map entry whose value is the file's
            // path, written before any file contents.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : mFormFilesMap.entrySet()) {
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + 
                          "\r\n\r\n");
                sb.append(entry.getValue());
                sb.append("\r\n");
            }
            
            DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
            outStream.write(sb.toString().getBytes());
            
            // 发送文件数据
            for (FormFile formFile : mFormFiles) {
                // Each file part sends the form name, with the full path as its filename, then the
                // raw bytes, then CRLF before the next delimiter.
                StringBuilder split = new StringBuilder();
                split.append("--");
                split.append(BOUNDARY);
                split.append("\r\n");
                split.append("Content-Disposition: form-data;"
                        + "name=\"" + formFile.mFormName + "\";"
                        +"filename=\"" + formFile.mFileName+"\"" + "\r\n");
                split.append("Content-Type: " + formFile.mContentType + "\r\n\r\n");
                outStream.write(split.toString().getBytes());
                writeBytes(outStream, formFile.mFileName);
                outStream.write("\r\n".getBytes());
            }
            
            byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();  //数据结束标志
            
            outStream.write(end_data);
            outStream.flush();
            
            // Any status other than 200 is turned into an exception, so it ends in the catch block
            // and reports what 1.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                
                // The response body is read to its end, but its text is not used.
                StringBuilder strBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line);
                }
                outStream.close();
                conn.disconnect();
                // clear() runs before the success message is posted, so the files are already gone
                // from the queue by the time the handler sees what 0.
                clear();
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 0;
                    msg.sendToTarget();
                }
            }else {
                throw new RuntimeException("请求url失败");
            }
            
        }catch (Exception e) {
            // Any exception, including an unreadable file or a non-200 status, reports what 1 and
            // leaves the queues and files as they were.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.sendToTarget();
            }
            mLogger.error(e);
        }
    }
    
    public static class LogFileFilter implements FileFilter {
        /**
         * Public and mutable. The default ".log" is the suffix that both this sender and
         * LogcatProcessor's rename rely on.
         */
        public String mSuffix = ".log";
        public LogFileFilter() {
        }
        /**
         * @param suffix String 文件后缀名
         */
        public LogFileFilter(String suffix) {
            mSuffix = suffix;
        }
        @Override
        public boolean accept(File file) {
            String fName = file.getName();
            // The match looks only at the name and is case-sensitive, so "a.LOG" is rejected.
            if (fName.endsWith(mSuffix)) {
                return true;
            }else {
                return false;
            }
        }
    }
    
}
