/*
 * Unit test that hashes a sample image URL with MD5Helper.getMd5 and prints the URL, the expected
 * hex hash and the actual hash for comparison by eye.
 */
package com.draveno.security;

import org.junit.Before;
import org.junit.Test;

public class MD5HelperTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testGetMd5Synchronized() {

		String URL = "http://192.168.1.3:8084/MobileShare/image/photo/2009/9/10/133_147_t.jpg";
		String hashedUrl = MD5Helper.getInstance().getMd5(URL);
		String expectedResult = "4a0bd66d66d02ef677b6a30da0e5517f";

		System.out.println("----- test GetMD5 by synchronized method----- ");
		System.out.println("----- URL------ " + URL);
		System.out.println("----- expectedResult------ " + expectedResult);

		System.out.println("----- hashedUrl------ " + hashedUrl);
	}

	public void testGetMD5() {
	}
}
