/*
 * Runs the app once under Robolectric against real servers and prints the URL that loaded and the
 * stored version.
 */
package com.telvorix.readingstar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start, not a test: MainActivity from the launcher, SOURCES from -Dsources=url,url (default: stubs/ here)
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String page = ":%d/reading/reading-star/index.html";
        // By default, two sources on local ports 10880 and 10881.
        String[] sources = System.getProperty("sources", String.format(
                "http://127.0.0.1" + page + ",http://127.0.0.1" + page, 10880, 10881)).split(",");
        // Fewer than two comma-separated entries makes arraycopy throw, and any extra entries are
        // ignored.
        System.arraycopy(sources, 0, MainActivity.SOURCES, 0, 2);
        MainActivity a = MainActivityTest.launch().get();
        System.out.println("loaded: " + MainActivityTest.loaded(a) + "\nversion: " + MainActivityTest.ver(a));
    }
}
