/*
 * Loads key/value settings from the value.properties resource once, at class initialization, and
 * exposes them through getString and constants read from those same settings.
 */
package cn.dornevan.client.util;

import java.io.IOException;
import java.util.Properties;

/**  
 * @Title: CommonUtil.java
 * @Package cn.dornevan.client.util
 */
public class CommonUtil {

	private static Properties properties=new Properties();
	static {
		try {
			properties.load(ConfigUtil.class.getClassLoader().getResourceAsStream("value.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getString(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * These constants follow the static block in textual order, so the properties are loaded
	 * first; a missing key leaves the constant null.
	 */
	public static final String Directory_Cache_File_Path=getString("Directory_Cache_File_Path");
	public static final String Deal_Cache_File_Path=getString("Deal_Cache_File_Path");
	public static final String User_Cache_File_Path=getString("User_Cache_File_Path");
	public static final String COMPANY_CATEGORY_ID=getString("COMPANY_CATEGORY_ID");
	public static final String APPLICATION_DATA_ID=getString("APPLICATION_DATA_ID");
	public static final String PACKAGE_NAME=getString("PACKAGE_NAME");
	
}
