/*
 * Decodes a server response into a ProtocalEntity and reports non-zero header error codes through
 * PreParseHandler. paser runs buildData, which unwraps a JSON field, un-gzips it and splits a
 * 12-byte binary header from GBK text, then hands the header error code to checkData. Each parse
 * replaces the mProtocalEntity field that getData reads, so getData needs a prior parse.
 * getProtocalEntity fills the same field from a fixed-width text layout, and the gzip and
 * byte-order helpers work only on their arguments.
 */
package com.autonavi.newprotocal;

import android.os.Message;

import com.autonavi.localsearch.BaseActivity;
import com.autonavi.localsearch.BaseTabActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ProtocalParseWorker {
    private PreParseHandler mPreHandler;
    /**
     * Null until paser or getProtocalEntity runs.
     */
    private ProtocalEntity mProtocalEntity;
    
    public ProtocalParseWorker(BaseActivity ac)
    {
        mPreHandler = new PreParseHandler(ac);
    }
    
    public ProtocalParseWorker(BaseTabActivity ac)
    {
        mPreHandler = new PreParseHandler(ac);
    }
    
    /**
     * A response that buildData could not read counts as error 1001.
     */
    public boolean paser(InputStream in)
    {
        buildData(in);
        // mErrorCode now holds either the header code or the fallback 1001 as a decimal string,
        // and only 0 counts as success.
        return checkData(Integer.parseInt(mProtocalEntity.mErrorCode));
    }
    
    public String getData()
    {
        return mProtocalEntity.mResultData;
    }
    
    
    
    /**
     * Any exception is printed and sets the error code to 1001, so paser reports the failure.
     */
    private void buildData(InputStream in)
    {
        try{  
            byte[] twobyte = new byte[2];
            byte[] fourbyte = new byte[4];
            byte[] alldata = new byte[1024 * 16];
            mProtocalEntity = new ProtocalEntity();
            // Reads the whole response in chunks of at most 16 KB before parsing the JSON text.
            ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
            int num;
            while ((num = in.read(alldata)) != -1) {
                rawOut.write(alldata, 0, num);
            }
            String tempData = new String(rawOut.toByteArray(), "UTF-8");
            JSONObject JsonData = new JSONObject(tempData);
            // The gzip bytes arrive as a JSON string, and ISO-8859-1 maps each char below 256 back
            // to the byte of the same value.
            tempData = JsonData.getString("str");
            alldata = tempData.getBytes("ISO-8859-1");
            // unGZip returns null on bad data; the next line then throws, and the catch turns that
            // into error 1001.
            byte[] plain = unGZip(alldata);
            // Bytes after the 12-byte header are GBK text; line breaks are stripped so they do not
            // count toward the split below.
            tempData = new String(plain, 12, plain.length - 12, "GBK").replaceAll("\r\n|\r|\n", "");
            // Header is big-endian: four 2-byte shorts (server version, client version, error
            // code, security code), then a 4-byte length.
            ByteArrayInputStream intemp = new ByteArrayInputStream(plain, 0, 12);
            intemp.read(twobyte);
            mProtocalEntity.mServerVer = byteArrayToShort(twobyte)+"";
            intemp.read(twobyte);
            mProtocalEntity.mClientVer = byteArrayToShort(twobyte)+"";
            intemp.read(twobyte);
            mProtocalEntity.mErrorCode = byteArrayToShort(twobyte)+"";
            intemp.read(twobyte);
            mProtocalEntity.mSecurityCode = byteArrayToShort(twobyte)+"";
            intemp.read(fourbyte);
            mProtocalEntity.mLen = byteArrayToInt(fourbyte);
            
            mProtocalEntity.mDataAndHash = tempData;
            int len = mProtocalEntity.mDataAndHash.length();
            // mLen counts the hash at the end, so 40 chars of text with mLen 32 give 8 chars of
            // result and a 32-char hash; an mLen above the length throws, giving 1001.
            mProtocalEntity.mResultData = mProtocalEntity.mDataAndHash.substring(0, len - mProtocalEntity.mLen);
            mProtocalEntity.mHashCode = mProtocalEntity.mDataAndHash.substring(len - mProtocalEntity.mLen);
        } catch (Exception e)
        {
            e.printStackTrace();
            mProtocalEntity.mErrorCode = "1001";
        }
    }
    
    

    /**
     * Inflates gzip data as GBK text line by line and joins the lines with no separator, so line
     * breaks are dropped.
     */
    public String uncompress(byte[] bytes) throws IOException { 
        ByteArrayOutputStream out = new ByteArrayOutputStream(); 
        ByteArrayInputStream in = new ByteArrayInputStream(bytes); 
        GZIPInputStream gunzip = new GZIPInputStream(in); 
        BufferedReader bin = new BufferedReader(new InputStreamReader(gunzip,"GBK"));
        String temp = "";
        StringBuffer sb = new StringBuffer();
        while ((temp=bin.readLine())!=null){	
        	sb.append(temp);
        }
        return sb.toString();
    }
    
    /**
     * Big-endian signed int where only b[0] keeps its sign and the rest are masked to 0..255, so
     * {0,0,1,0} gives 256.
     */
    public static final int byteArrayToInt(byte[] b) {      
        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);      
    }      
          
    /**
     * Big-endian short widened to int, so {0x01,0x02} gives 258, and {0xFF,0xFE} gives -2 because
     * b[0] is sign-extended.
     */
    public static final int byteArrayToShort(byte[] b) {      
        return (b[0] << 8) + (b[1] & 0xFF);      
    }
    
    /**
     * Zero returns true; any other code is posted to PreParseHandler and returns false.
     */
    private boolean checkData(int err)
    {
        Message msg = new Message();
        if(err == 0)
        {
            return true;
        }
        else
        {
            msg.what = err;
            mPreHandler.sendMessage(msg);
            return false;
        }
    }
    
    /**
     * Fixed-width text: four 2-char codes, a 2-digit length at chars 8-9, then that many chars of
     * result and the rest as hash. Here mLen counts the result rather than the hash.
     */
    public void getProtocalEntity(byte[] data)
    {
        // Decodes the array's contents into a string.
        String rdata = new String(data);
        mProtocalEntity = new ProtocalEntity();
        mProtocalEntity.mServerVer = rdata.substring(0, 2);
        mProtocalEntity.mClientVer = rdata.substring(2, 4);
        mProtocalEntity.mErrorCode = rdata.substring(4, 6);
        mProtocalEntity.mSecurityCode = rdata.substring(6, 8);
        mProtocalEntity.mLen = Integer.parseInt(rdata.substring(8, 10));
        mProtocalEntity.mResultData = rdata.substring(10, 10 + mProtocalEntity.mLen);
        mProtocalEntity.mHashCode = rdata.substring(10 + mProtocalEntity.mLen);
    }
    
    public static byte[] gZip(byte[] data) { 
        byte[] b = null; 
        try { 
          ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
          GZIPOutputStream gzip = new GZIPOutputStream(bos); 
          gzip.write(data); 
          gzip.finish(); 
          gzip.close(); 
          b = bos.toByteArray(); 
          bos.close(); 
        } catch (Exception ex) { 
          ex.printStackTrace(); 
        } 
      return b; 
        } 

        /**
         * Reads in 1 KB chunks; after printing the exception it returns null on corrupt or
         * non-gzip input, and gZip does the same on failure.
         */
        public static byte[] unGZip(byte[] data) { 
        byte[] b = null; 
        try { 
          ByteArrayInputStream bis = new ByteArrayInputStream(data);; 
          GZIPInputStream gzip = new GZIPInputStream(bis); 
          byte[] buf = new byte[1024]; 
          int num = -1; 
          ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
          while ((num = gzip.read(buf, 0, buf.length)) != -1) { 
            baos.write(buf, 0, num); 
          } 
          b = baos.toByteArray(); 
          baos.flush(); 
          baos.close(); 
          gzip.close(); 
          bis.close(); 
        } catch (Exception ex) { 
          ex.printStackTrace(); 
        } 
        
        return b;
    } 
}
