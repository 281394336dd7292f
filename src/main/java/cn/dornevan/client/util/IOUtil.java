/*
 * Reads an InputStream fully into a byte array through a 1 KB buffer and can decode those bytes
 * into text. Two pairs of methods do the same work: inputStreamToString with inputStreamToByte,
 * and readAsString with readAsBytes. Each reader closes the stream it was given. The string
 * variants turn every carriage return and line feed into a space, so "a\r\nb" becomes "a  b" with
 * two spaces. A separate method writes text to a fixed log file inside a given directory.
 */
package cn.dornevan.client.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

public class IOUtil {
	/**
	 * 将InputStream转换成String
	 * @param iStream InputStream
	 * @return String
	 */
	public static String inputStreamToString(InputStream iStream,String encode) throws Exception{
		byte[] data = inputStreamToByte(iStream);
		// The charset name controls decoding, and an unknown name throws
		// UnsupportedEncodingException to the caller.
		return new String(data,encode).replaceAll("\\r"," ").replaceAll("\\n", " ");
	}
	
	/**
	 * 将InputStream转换成byte数组
	 * @param iStream InputStream
	 * @return byte[]
	 */
	public static byte[] inputStreamToByte(InputStream iStream) throws Exception{
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while((len = iStream.read(buffer)) != -1){
			bStream.write(buffer, 0, len);
		}
		byte[] data = bStream.toByteArray();
		bStream.flush();
		bStream.close();
		// The caller's stream is closed here, so it cannot be read again after this method
		// returns.
		iStream.close();
		return data;
	}

	
	public static String readAsString(InputStream is, String encode) throws Exception{
		byte[] data = readAsBytes(is);
		String result = new String(data,encode);
		result = result.replaceAll("\\r", " ");
		result = result.replaceAll("\\n", " ");
		return result;
	}

	public static byte[] readAsBytes(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}

		byte[] data = baos.toByteArray();
		baos.close();
		// Closes the caller's stream just as inputStreamToByte does.
		is.close();
		return data;
	}
	
	public static void readAsFile(String path,String string){
		File f = null;
		try {
			f = new File(path+"/log.txt");
			if(f.exists()){
				System.out.print("文件存在");
			}else{
				System.out.print("文件不存在");
				f.createNewFile();// 不存在则创建
			}
			// FileWriter is opened without the append flag, so each call truncates log.txt and
			// replaces its previous content.
			try (BufferedWriter output = new BufferedWriter(new FileWriter(f))) {
				output.write(string);
			}
			} catch (Exception e) {
			e.printStackTrace();
			}
	}
}
