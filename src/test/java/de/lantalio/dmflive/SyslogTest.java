package de.lantalio.dmflive;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

public class SyslogTest {

    static final String STAMP = "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d\\d \\d\\d:\\d\\d:\\d\\d";

    interface Sender {
        void send() throws Exception;
    }

    /** Stands in for the syslog server: stubs/hosts points its name at 127.0.0.1. */
    static String receive(Sender sender) throws Exception {
        // Bound before the sender runs, so the datagram cannot arrive before anyone listens; the
        // 10-second timeout makes a missing line fail the test.
        try (DatagramSocket server = new DatagramSocket(514, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            sender.send();
            // Datagrams longer than 4096 bytes would be cut off.
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            server.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void logSendsOneLineWithPriorityStampAndPlaceholders() throws Exception {
        Locale locale = Locale.getDefault();
        // Under a German default locale the English month pattern must still match, and the
        // umlauts check UTF-8 encoding.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Priority 132 is local0 (16) times 8 plus warning (4); null host and tag both become
            // "unknown".
            String line = receive(() -> Syslog.log(Syslog.SEVERITY_WARNING, Syslog.FACILITY_LOCAL0, null, null, "Grüße"));
            assertTrue(line, line.matches("<132>" + STAMP + " unknown unknown: Grüße"));

            line = receive(() -> Syslog.log(Syslog.SEVERITY_ERROR, Syslog.FACILITY_USER, "box", "tv", null));
            assertTrue(line, line.matches("<11>" + STAMP + " box tv: null"));
        } finally {
            // Restored so later tests run under the original default locale.
            Locale.setDefault(locale);
        }
    }
}
