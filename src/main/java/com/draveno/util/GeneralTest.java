/*
 * Prints manual checks of string helpers to standard output without assertions, so a test passes
 * unless the helper throws. JUnit 3 runs only public no-argument methods whose names begin with
 * test.
 */
package com.draveno.util;

import com.draveno.security.MD5Helper;

import junit.framework.TestCase;

public class GeneralTest extends TestCase {
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Times 100 calls of StringUtils.getImageURL with size code "n", then prints the elapsed
     * milliseconds and the last rewritten URL.
     */
    private void testGeneral() {
        String mPhotoURL = "http://192.168.1.3:8084/MobileShare/image/photo/2009/9/10/133_147_t.jpg";
        String resizedURL = null;
        String size = "n";
        
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            resizedURL = StringUtils.getImageURL(mPhotoURL, size);
        }
        long end = System.currentTimeMillis();
        long time_taken = end - start;

        System.out.println("----- test photoURL resize----- ");
        System.out.println("----- test taken (ms) :  " + time_taken);
        System.out.println("----- mPhotoURL------ " + mPhotoURL);
        System.out.println("----- resizedURL------ " + resizedURL);
    }

    /**
     * Hashes a fixed URL through the MD5Helper singleton and prints the input and the digest for
     * inspection.
     */
    private void testGetMd5Synchronized() {
        String URL = "http://192.168.1.3:8084/MobileShare/image/photo/2009/9/10/133_147_t.jpg";
        String hashedUrl = MD5Helper.getInstance().getMd5(URL);
        System.out.println("----- test GetMD5 by synchronized method----- ");
        System.out.println("----- URL------ " + URL);
        System.out.println("----- hashedUrl------ " + hashedUrl);
    }
    
    /**
     * Feeds text mixing plain words with http and https URLs to HtmlUtils.makeHtmlFromText and
     * prints the input and the resulting HTML for comparison.
     */
    public void testMakeHtmlFromText() {
        String aText = "Amazon https://google.com and http://www.ng.com with http://www.amazon.com";
        String html = HtmlUtils.makeHtmlFromText(aText);

        System.out.println("----- test MakeHtmlFromText ----- ");
        System.out.println("----- aText------ \n " + aText + " \n");
        System.out.println("----- html------ \n " + html);
    }
}
