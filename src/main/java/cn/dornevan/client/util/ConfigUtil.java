/*
 * Loads config.properties from the classpath once, when the class is first used, and answers key
 * lookups from it; getString returns null for a missing key.
 */
package cn.dornevan.client.util;

import java.io.IOException;
import java.util.Properties;

/**  
 * @Title: ConfigUtil.java
 * @Package cn.dornevan.client.util
 * @Description: 服务器地址和各接口路径的配置（config.properties）
 */
public class ConfigUtil {

	private static Properties properties=new Properties();
	static {
		try {
			properties.load(ConfigUtil.class.getClassLoader().getResourceAsStream("config.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getString(String key) {
		return properties.getProperty(key);
	}
}
