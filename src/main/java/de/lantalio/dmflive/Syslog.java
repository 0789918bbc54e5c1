package de.lantalio.dmflive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A syslog like facility to write logs.
 */

public class Syslog {

    private static final String SYSLOG_HOST = "logstash.example";
    /**
     * 514 is the usual syslog UDP port.
     */
    private static final int SYSLOG_PORT = 514;

    /**
     * Written in place of a null logsource or program.
     */
    private final static String UNKNOWN = "unknown";

    /* Facilities. */
    // kernel messages
    public static final int FACILITY_KERN = 0;
    // user-level messages
    public static final int FACILITY_USER = 1 << 3;
    // mail system
    public static final int FACILITY_MAIL = 2 << 3;
    // system daemons
    public static final int FACILITY_DAEMON = 3 << 3;
    // security/authorization messages
    public static final int FACILITY_AUTH = 4 << 3;
    // messages generated internally by syslogd
    public static final int FACILITY_SYSLOG = 5 << 3;
    // line printer subsystem
    public static final int FACILITY_LPR = 6 << 3;
    // network news subsystem
    public static final int FACILITY_NEWS = 7 << 3;
    // UUCP subsystem
    public static final int FACILITY_UUCP = 8 << 3;
    // clock daemon
    public static final int FACILITY_CRON = 9 << 3;
    /**
     * Facility codes are shifted left by 3 so they sit above the 3-bit severity. For example,
     * LOCAL0 = 16 << 3 = 128.
     */
    public static final int FACILITY_AUTHPRIV = 10 << 3;
    public static final int FACILITY_FTP = 11 << 3;
    public static final int FACILITY_LOCAL0 = 16 << 3;
    public static final int FACILITY_LOCAL1 = 17 << 3;
    public static final int FACILITY_LOCAL2 = 18 << 3;
    public static final int FACILITY_LOCAL3 = 19 << 3;
    public static final int FACILITY_LOCAL4 = 20 << 3;
    public static final int FACILITY_LOCAL5 = 21 << 3;
    public static final int FACILITY_LOCAL6 = 22 << 3;
    public static final int FACILITY_LOCAL7 = 23 << 3;

    /* Severities. */
    // system is unusable
    public static final int SEVERITY_EMERGENCY = 0;
    // action must be taken immediately
    public static final int SEVERITY_ALERT = 1;
    // critical conditions
    public static final int SEVERITY_CRITICAL = 2;
    // error conditions
    public static final int SEVERITY_ERROR = 3;
    // warning conditions
    public static final int SEVERITY_WARNING = 4;
    // normal but signification condition
    public static final int SEVERITY_NOTICE = 5;
    // informational messages
    public static final int SEVERITY_INFORMATIONAL = 6;
    // debug-level messages
    public static final int SEVERITY_DEBUG = 7;

    /**
     * Log to Syslog
     *
     * @param severity
     * @param facility
     * @param logsource hostname, network address, random string, whatever...
     * @param program
     * @param message
     */
    public static void log(int severity, int facility, String logsource, String program, String message) {

        // UnknownHostException and socket failures are IOExceptions and are swallowed here.
        // Runtime exceptions reach the caller.
        try {

            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(byteArray, Charset.forName("UTF-8"));

            // encode priority
            int priority = severity | facility;

            // OR-ing only works while severity stays within 0..7; a larger value would spill into
            // the facility bits. For example, ERROR 3 | USER 8 gives "<11>".
            writer.write('<');
            writer.write(Integer.toString(priority));
            writer.write('>');

            // encode timestamp
            Date dateNow = new Date();

            // Locale.US keeps the month names in English whatever the device language is. The
            // stamp has no year and no zone and uses the device time zone, for example "Jan 05
            // 14:03:09".
            String date = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(dateNow);
            writer.write(date);
            writer.write(' ');

            // encode logsource
            if (logsource != null) {
                writer.write(logsource);
            } else {
                writer.write(UNKNOWN);
            }
            writer.write(' ');


            // encode syslogtag
            if (program != null) {
                writer.write(program);
            } else {
                writer.write(UNKNOWN);
            }

            // encode message
            writer.write(": ");
            // A null message is appended as the text "null".
            writer.append(message);
            // Flushing pushes the encoder's buffered bytes into byteArray before they are read.
            writer.flush();
            writer.close();

            byte[] bytes = byteArray.toByteArray();
            byteArray.close();

            // The host is resolved again on every call.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(SYSLOG_HOST), SYSLOG_PORT);
            // A fresh socket on an ephemeral port is used for each message.
            DatagramSocket socket = new DatagramSocket();

            try {
                socket.send(packet);
            } finally {
                socket.close();
            }

        } catch (IOException ignored) {

            // if there is no syslog, do nothing ...
        }
    }
}
