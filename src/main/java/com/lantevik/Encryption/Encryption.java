/*
 * Reversibly scrambles text with a key. Encrypt XORs the UTF-8 bytes with the key bytes repeated
 * cyclically, swaps the high and low nibble of each byte, and writes lowercase hex. Decrypt undoes
 * these steps in reverse order: it parses the hex, swaps the nibbles back, XORs with the key and
 * decodes the bytes as UTF-8.
 */
package com.lantevik.Encryption;

import java.io.UnsupportedEncodingException;

public class Encryption {
	/**
	 * 将byte转为16进制
	 * @param src
	 * @return String
	 */
    private static String bytesToHexString(byte[] src){   
        // Returns null for null or empty input. Each byte becomes two lowercase hex digits, and a
        // single digit gets a leading zero, so 0x0A becomes "0a".
        StringBuilder stringBuilder = new StringBuilder("");   
        if (src == null || src.length <= 0) {   
            return null;   
        }   
        for (int i = 0; i < src.length; i++) {   
            // Masking to 0–255 keeps negative bytes as two digits, so (byte)0xF3 gives "f3" rather
            // than "fffffff3".
            int v = src[i] & 0xFF;   
            String hv = Integer.toHexString(v);   
            if (hv.length() < 2) {   
                stringBuilder.append(0);   
            }   
            stringBuilder.append(hv);   
        }   
        return stringBuilder.toString();   
    }
    
    /**     
     * 加密      
     * @param sour 要加密的字符串
     * @param key 密钥
     * @return 加密后的字符串     
    */    
    public static String Encrypt(String sour,String key){   
    	// Missing or empty text or key gives "" rather than null.
    	if(sour == null || sour.equals(null) || sour.equals("") 
    		|| key == null || key.equals(null) || key.equals(""))
    	{
    		return "";
    	}
    	
    	//将字符串转换为utf-8的编码
    	byte[] sourArray = null;
    	byte[] keyArray = null;
		try {
			sourArray = sour.getBytes("utf-8");
			keyArray = key.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(sourArray == null || keyArray == null)
		{
			return "";
		}
		
		int sourLength = sourArray.length;
		int keyLength = keyArray.length;
		
		byte[] result = new byte[sourLength];
		
		//与密钥逐字节进行异或运算
		for(int i = 0,j = 0;i < sourLength;i++,j++)
		{
			// j wraps to -1 at the last key byte and the loop increments it back to 0, so the key
			// repeats. A 3-byte key over 5 bytes uses indices 0,1,2,0,1.
			result[i] = (byte)(sourArray[i] ^ keyArray[j]);
			if(j == keyLength - 1)
			{
				j = -1;
			}
		}
		
		//交换每个byte的高低4位
		for(int k = 0;k < sourLength;k++)
		{
	        // Masking before the shift stops sign extension. For example, 0x3C becomes 0xC3.
	        byte hight = (byte)((result[k] & 0xf0)>>4); 
	        byte low = (byte)((result[k] & 0x0f)<<4);
	        result[k] = (byte)(hight | low);
		}
		
		//将byte转为16进制
		return bytesToHexString(result);
    }   
    
    /**     
     * 解密    
     * @param value 要解密的字符串
     * @param key 解密的密钥
     * @return 解密后的字符串      
     */      
    public static String Decrypt(String value,String key){
    	// value and key must be non-null.
    	char[] sour = value.toCharArray();
    	// Each pair of hex digits makes one byte; a trailing odd character is ignored.
    	int sourLength = sour.length / 2;
    	short[] sourArray = new short[sourLength];
    	short[] result = new short[sourLength];
    	
    	for(int i = 0;i < sourLength;i++)
    	{
    		// charToInt maps only '1'–'9' and lowercase 'a'–'f'. '0' and every other character,
    		// including uppercase A–F, give 0, so only lowercase hex such as Encrypt's output
    		// decodes correctly.
    		int myHight = charToInt(sour[2 * i]);
    		int myLow = charToInt(sour[2 * i + 1]);
    		sourArray[i] = (short) ((myHight&0x0F) << 4 |(myLow&0x0F));
    	}
    	
    	byte[] keyArray = null;
    	try {
			keyArray = key.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(keyArray == null)
		{
			return "";
		}
		int keyLength = keyArray.length;
    	
		//交换每个字节的高低4位
    	for(int k = 0;k < sourLength;k++)
		{
	        // The same nibble swap is its own inverse and undoes the one in Encrypt.
	        int hight = (short)(sourArray[k] & 0xf0)>>4; 
	        int low = (short)(sourArray[k]  & 0x0f)<<4;
	        result[k] = (short)(hight | low);
		}
		
		//与密钥逐字节进行异或运算
		for(int i = 0,j = 0;i < sourLength;i++,j++)
		{
			// XOR is self-inverse, and doing it after the swap reverses Encrypt's order. Key bytes
			// are sign-extended into the short, but only the low 8 bits survive shortToByteArray.
			result[i] ^= keyArray[j];
			if(j == keyLength - 1)
			{
				j = -1;
			}
		}
		
    	try {
			// A wrong key yields garbled text rather than an exception, because malformed UTF-8 is
			// replaced during decoding.
			return new String(shortToByteArray(result),"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return "";
    }
    
    private static byte[] shortToByteArray(short[] s) {
    	byte[] result = new byte[s.length];
 
    	for(int i = 0;i < s.length;i++)
    	{
    		// Keeps only the low 8 bits of each value.
    		result[i] = (byte) (s[i] & 0xFF);
    	}
    	
        return result;
    }
    
    private static int charToInt(char aChar)
    {
    	int tmpInt = 0;
        //0-9, a-f
        if (aChar == '1'){
            tmpInt = 1;
        }else if (aChar == '2'){
            tmpInt = 2;
        }else if (aChar == '3'){
            tmpInt = 3;
        }else if (aChar == '4'){
            tmpInt = 4;
        }else if (aChar == '5'){
            tmpInt = 5;
        }else if (aChar == '6'){
            tmpInt = 6;
        }else if (aChar == '7'){
            tmpInt = 7;
        }else if (aChar == '8'){
            tmpInt = 8;
        }else if (aChar == '9'){
            tmpInt = 9;
        }else if (aChar == 'a'){
            tmpInt = 10;
        }else if (aChar == 'b'){
            tmpInt = 11;
        }else if (aChar == 'c'){
            tmpInt = 12;
        }else if (aChar == 'd'){
            tmpInt = 13;
        }else if (aChar == 'e'){
            tmpInt = 14;
        }else if (aChar == 'f'){
            tmpInt = 15;
        }
        return tmpInt;
    }
}
