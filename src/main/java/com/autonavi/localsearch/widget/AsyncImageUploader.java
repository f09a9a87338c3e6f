/*
 * Uploads local files to a URL as a multipart/form-data POST and returns the server's reply as
 * text. uploadImageFile writes one part per FormFile and streams each file's bytes through
 * writeBytes(). It then closes the body and reads the response only on HTTP 200; any failure
 * yields null. The constructor makes sure a picture directory exists under external storage and
 * keeps the TaskStack it is given.
 */
package com.autonavi.localsearch.widget;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.autonavi.search.log.FormFile;
import com.autonavi.search.util.TaskStack;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageUploader
{
	// 回收图片资源
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	String mFileDir;
	public String mFileName;

	public TaskStack mTask;
	public AsyncImageUploader(TaskStack task)
	{
		// The directory lies under external storage; mkdirs also creates a missing LBSA folder.
		mFileDir = Environment.getExternalStorageDirectory() + "/LBSA/pic/";
		mTask = task;
		File file = new File(mFileDir);
		// If the path exists as a plain file, it is deleted and a single directory is made in its
		// place; mkdir is enough here because the parent of an existing file already exists.
		if (!file.exists())
		{
			file.mkdirs();
		}
		else if (file.isFile())
		{
			//若存在同名文件,则删除
			file.delete();
			//创建文件夹
			file.mkdir();
		}
	}

	/**
	 * Returns the text after the last '/'. For example, "a/b/c.jpg" gives "c.jpg", and a string
	 * with no '/' is returned whole because lastIndexOf gives -1.
	 */
	public String getFileName(String imageurl)
	{
		int start = imageurl.lastIndexOf("/");
		return imageurl.substring(start + 1);
	}

	/**
	 * 上传图片
	 * @param actionUrl 上传地址
	 * @param mFormFiles 要上传的文件
	 * @return 服务器返回的内容，失败时为null
	 */
	public static String uploadImageFile(String actionUrl,
			ArrayList<FormFile> mFormFiles)
	{
		String result=null;
		try
		{
			// The same boundary text goes into the Content-Type header and around every part, so
			// the two uses must stay equal.
			String BOUNDARY = "---------";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			URL host = new URL(actionUrl);
			HttpURLConnection conn = (HttpURLConnection) host.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			DataOutputStream outStream = new DataOutputStream(
					conn.getOutputStream());
			outStream.write(sb.toString().getBytes());// 发送表单字段数据
			if (mFormFiles != null)
			{
				for (FormFile file : mFormFiles)
				{// 发送文件数据

					// Each part is the boundary line, Content-Disposition with the form field and
					// file name, Content-Type, a blank line, then the raw file bytes and a CRLF.
					String strDis = "Content-Disposition: form-data;name=\""
							+ file.mFormName + "\";filename=\""
							+ file.mFileName + "\"\r\n";
					String strType = "Content-Type: " + file.mContentType
							+ "\r\n\r\n";
					StringBuilder split = new StringBuilder();
					split.append("--");
					split.append(BOUNDARY);
					split.append("\r\n");
					split.append(strDis);
					split.append(strType);
					outStream.write(split.toString().getBytes());
					// 写图片数据
					writeBytes(outStream, file.mFileName);
					outStream.write("\r\n".getBytes());
				}
			}
			// The boundary followed by "--" ends the multipart body.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			outStream.write(end_data);
			outStream.flush();
			int reponseCode = conn.getResponseCode();
			if (reponseCode == 200)
			{
				StringBuilder sb3 = new StringBuilder();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String currentLine = "";
				// Lines are appended without separators, so any line breaks in the reply are
				// dropped.
				while ((currentLine = reader.readLine()) != null)
				{
					sb3.append(currentLine);
				}
				outStream.close();
				conn.disconnect();
				result=sb3.toString();
			}
			else
			{
				// This is thrown inside the try, so a non-200 status ends in the empty catch and
				// the method returns null.
				throw new RuntimeException("请求url失败");
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Copies a file to the stream in chunks of at most 1024 bytes. After the first read, each
	 * chunk is also limited by available(), and the loop ends once a read returns 0 or -1. A file
	 * that cannot be opened throws, and the caller turns that into a null result.
	 */
	private static void writeBytes(DataOutputStream dos, String filename)
			throws Exception
	{
		int BUF_SIZE = 1024;
		byte[] buf = new byte[BUF_SIZE];
		if (dos != null)
		{
			FileInputStream fis = new FileInputStream(filename);
			int cLen;
			int readLen = fis.read(buf);
			while (readLen > 0)
			{
				dos.write(buf, 0, readLen);
				cLen = Math.min(fis.available(), BUF_SIZE);
				readLen = fis.read(buf, 0, cLen);
			}
			dos.flush();
			fis.close();
		}
	}

	public interface ImageCallback
	{
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
