/*
 * Static string helpers for presence checks, cleanup, phone-format checks and shortening text for
 * display. Display width counts each char in the range 0x4E00–0x9FBB as two units and every other
 * char as one, and subString uses the same weights when cutting. Any text that gets shortened ends
 * with "..".
 */
package cn.dornevan.client.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Prints "12345..", because the nine-character input is longer than five.
	 */
	public static void main(String[] args) {
		System.out.println(StringUtil.getOneLineText("123456789", 5));
	}

	/**
	 * 判断字符串字段是否可用
	 * 
	 * @param content
	 * @return
	 * @return 返回true 表示有值
	 */
	public static boolean isEmpty(String content) {
		// True means a value is present: non-null, not blank after trim, and not "null" in any
		// letter case, so "NULL" gives false.
		if (content != null && !"".equals(content.trim()) && !"null".equals(content.trim().toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 简短短字符串是否为空
	 * @param s
	 * @return
	 * boolean
	 */
	public static boolean hasText(String s){
		// Same test as isEmpty, but "null" is compared case-sensitively, so " NULL " counts as
		// text here while isEmpty rejects it.
		if (s != null && !"".equals(s.trim()) && !"null".equals(s.trim())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 清理字段中的空格等字符
	 * 
	 * @return
	 * @return void
	 */
	public static String cleanStr(String s) {
		// Applied in order: spaces are removed, then each non-overlapping "--" becomes "-", so
		// "A---b" turns into "a--b". A null s throws a NullPointerException.
		String[] keys = new String[] { " ", "--" };
		String[] values = new String[] { "", "-" };
		for (int i = 0; i < keys.length; i++) {
			s = s.replace(keys[i], values[i]);
		}
		return s.toLowerCase();
	}

	/**
	 * 验证手机号码
	 * 
	 * @param phoneNumber
	 * @return
	 * @return boolean
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;
		// The first pattern accepts 3+3+5 digits and the second 3+4+4. The first group may sit in
		// parentheses, and each separator is one optional dash or space, so "(123) 4567-8901"
		// matches. A null input throws.
		String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
		String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
		CharSequence inputStr = phoneNumber;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		Pattern pattern2 = Pattern.compile(expression2);
		Matcher matcher2 = pattern2.matcher(inputStr);
		if (matcher.matches() || matcher2.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * 得到一行文字
	 * 
	 * @param what
	 *            截取的长度
	 * @param s
	 *            要截取的字符串
	 * @return
	 * @return String,截取后的字符串 如:一行文字的场景展示为
	 *         "该项目受到消费者欢.."
	 */
	public static String getOneLineText(String s, int what) {
		if (s == null || "".equals(s.trim()) || "null".equals(s.trim())) {
			s = "";
		} else {
			// Only a longer string is cut: "123456" with what=5 becomes "12345..", "12345" stays.
			if (s.length() > what) {
				s = s.substring(0, what) + "..";
			}
		}
		return s;
	}

	/**
	 * 能很准确的显示字符串长度的方法
	 * 
	 * @param text
	 * @return
	 * @return int
	 */
	public static int getReallyLenth(String text) {
		int length = 0;
		if(!StringUtil.hasText(text)){
			return length;
		}
		char[] cs = text.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			// "ab" followed by one char from this range gives a length of 4.
			if (cs[i] >= 0x4e00 && cs[i] <= 0x9fbb) {
				length += 2;
			} else {
				length++;
			}
		}
		return length;
	}

	/**
	 * 按长度截取字符串
	 * 
	 * @param text
	 *            要截取的字符串
	 * @param length
	 *            要截取的长度
	 * @param index
	 *            the initial index用来计算长度的
	 * @return
	 * @return String,截取后的字符串
	 */
	public static String subString(String text, int length, int index) {
		if (StringUtil.hasText(text)) {
			char[] ch = text.toCharArray();
			char[] newCh = new char[ch.length];
			int i = 0;
			int cutIndex = 0;
			// index is the remaining width budget; a char from the wide range costs 2 and any
			// other char costs 1.
			for (i = 0; i < ch.length; i++) {
				if (ch[i] >= 'a' && ch[i] <= 'z') {
					index -= 1;
				} else if (ch[i] >= 0x4e00 && ch[i] <= 0x9fbb) {
					index -= 2;
				} else {
					index -= 1;
				}
				// Example: "ab中c" with index 3 leaves 2, then 1, then -1 at i=2, so the result is
				// "ab..".
				if (index < 0) {
					cutIndex = i;
					break;
				}
				newCh[i] = ch[i];
			}
			// cutIndex stays 0 when the budget is never exceeded, and also when the first char
			// alone exceeds it; in both cases text is returned whole.
			if (cutIndex != 0) {
				char[] c = new char[cutIndex];
				for (i = 0; i < cutIndex; i++) {
					c[i] = newCh[i];
				}
				text = new String(c) + "..";
			}
		} else {
			text = "";
		}
		return text;

	}
	
	/**
	 * 得到String
	 * @param object
	 * @return
	 * @return String
	 */
	public static String getEmptyString(Object object){
		String result = "";
		try {
			// null maps to "", and any other object maps to its String.valueOf text, even when
			// that text is blank.
			result = object == null ? "":String.valueOf(object);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	
	public static String getEmptyString(Object object,String def){
		String result = def;
		try {
			if(object !=null){
				result = String.valueOf(object);
				// Blank text such as "  " falls back to def, as null does.
				if("".equals(result.trim()))
					result = def;
			}else{
				result = def;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	/**
	 * 相应的值为-1即表示无此isDefault
	 * @param object
	 * @return
	 * @return String
	 */
	public static String getNumberString(Object object){
		// null or blank text gives "-1"; a failure in String.valueOf gives "".
		String result = "";
		if (object == null) {
			result = "-1";
		} else {
			try {
				result = String.valueOf(object);
				if ("".equals(result.trim())) {
					result = "-1";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
		}
		return result;
	}
}
