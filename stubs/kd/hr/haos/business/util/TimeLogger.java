// Stand-in for the org module's step timer (kd.hr.haos): logs the time each step took.
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimeLogger {

    private static final Log LOG = LogFactory.getLog(TimeLogger.class);

    private long last;

    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void start() {
        last = System.currentTimeMillis();
    }

    public void check(String step) {
        long now = System.currentTimeMillis();
        LOG.info("{}: {} ms", step, now - last);
        last = now;
    }
}
