/*
 * Converts between ints or longs and big-endian byte arrays, and formats bytes as uppercase
 * hexadecimal. The hex path runs from bytesToHex, which calls byteToHex for each byte, which calls
 * toHexChar for each four-bit nibble.
 */
package im.zing.system;

import java.util.Locale;

public class Bitshift {
	public static byte[] GetByteLength(int ByteLength, int Value) {
		byte[] rtn = new byte[ByteLength];
		int Mask = 0xFF;
		for (int i = 0; i < ByteLength; i++) {
			// Index 0 takes the highest of the requested bytes, so GetByteLength(2, 0x1234) yields
			// {0x12, 0x34}.
			rtn[i] = (byte)((Value >>> (((ByteLength - i - 1) * 8)) & Mask));
		}
		return rtn;
	}
	
	public static int GetByteValue(byte[] bValue) {
		int rslt = 0;
		for (int i=0; i<bValue.length;i++) {
			rslt = rslt << 8;
			// Masking with 0xff stops a negative byte from sign-extending, so {0x12, 0x34} gives
			// 0x1234.
			rslt += bValue[i] & 0xff; 
		}
		
		return rslt;
	}
	
	public static long GetByteLongValue(byte[] bValue) {
		long rslt = 0;
		for (int i=0; i<bValue.length;i++) {
			rslt = rslt << 8;
			rslt += bValue[i] & 0xff; 
		}
		
		return rslt;
	}
	
	public static String bytesToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer(); 
	    for (int i = 0; i < data.length; i++) {  
	        buf.append(byteToHex(data[i]).toUpperCase(Locale.ENGLISH)); 
	    }  
	    return buf.toString(); 
	}
	
	public static String byteToHex(byte data) { 
	    StringBuffer buf = new StringBuffer(); 
        buf.append(toHexChar((data >>> 4) & 0x0F)); 
        buf.append(toHexChar(data & 0x0F)); 
	    return buf.toString(); 
	}
	
	public static char toHexChar(int i) { 
	    if ((0 <= i) && (i <= 9))
	        return (char) ('0' + i); 
	    else
	        return (char) ('a' + (i-10)); 
	}
}
