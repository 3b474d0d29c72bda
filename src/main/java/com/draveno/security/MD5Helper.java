/*
 * One shared MD5Helper forwards to SecurityUtils.getMD5. Because getMd5 is synchronized on that
 * single instance, concurrent callers across the process hash one at a time.
 */
package com.draveno.security;

/**
 * Process-wide MD5 helper; ImageFAO names cached image files with getMd5(url).
 */
public class MD5Helper {
	private static final MD5Helper _instance = new MD5Helper();

	private MD5Helper() {
	}

	public static MD5Helper getInstance() {
		return _instance;
	}

	/**
	 * Lowercase 32-character hex MD5 of the text, as SecurityUtils.getMD5 computes it.
	 */
	public synchronized String getMd5(String text) {
		return SecurityUtils.getMD5(text);
	}
}
