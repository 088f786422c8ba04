package com.vmware.log4j.syslog;

/**
 * The syslog facilities (RFC 3164) that a SyslogAppender can be configured with, by name.
 */
public enum Facility {
    /**
     * Numbers 12 to 15 have no constant.
     */
    KERN(0), USER(1), MAIL(2), DAEMON(3), AUTH(4), SYSLOG(5), LPR(6), NEWS(7), UUCP(8), CRON(9), AUTHPRIV(10),
    FTP(11), LOCAL0(16), LOCAL1(17), LOCAL2(18), LOCAL3(19), LOCAL4(20), LOCAL5(21), LOCAL6(22), LOCAL7(23);

    /**
     * For example LOCAL3 is 19 << 3 = 152; a warning's severity 4 then gives priority 156.
     */
    private final int facilityCode;

    /**
     * @param number The facility's number in RFC 3164.
     */
    Facility(int number) {
        // Stored shifted left by 3, so it can be ORed with a level's syslog severity.
        this.facilityCode = number << 3;
    }

    /**
     * Returns the facility number shifted left by 3, the part of a syslog priority that the facility gives.
     */
    public int getFacilityCode() {
        return facilityCode;
    }
}
