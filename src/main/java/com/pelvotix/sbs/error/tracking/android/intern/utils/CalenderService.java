/*
 * Reports the current wall-clock time in whole seconds, lazily creating one shared instance under
 * the class lock.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import java.util.Calendar;

public class CalenderService {

    private static CalenderService shared;

    public synchronized static int getTimeInSeconds() {

        if (shared == null) {
            shared = new CalenderService();
        }

        return shared.getTime();
    }


    public int getTime() {
        // Integer division truncates, so 1700000000999 ms becomes 1700000000.
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }


}
