/*
 * The first test writes NMEA text into the pseudo-terminal and expects only complete GGA lines to
 * be published, each as a GpsDataReceivedEvent. The second starts the collector with no port
 * present and checks that stop ends its port search, detected as any thread running findNMEAPort.
 */
package com.lannonor.collector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.lannonor.events.GpsDataReceivedEvent;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Feeds the collector through a socat pseudo-terminal linked at /dev/ttyUSB0, the first port it
 * searches.
 */
class GpsCollectorTest {
    /**
     * A fix at 50.06 N, 19.94 E: 5003.6000 is 50 degrees 3.6 minutes.
     */
    private static final String GGA = "$GPGGA,120000.00,5003.6000,N,01956.4000,E,1,08,0.9,220.0,M,40.0,M,,*65";

    @Test
    void eachGpggaLineIsPublishedWholeEvenWhenSplitAcrossReadsAndOtherSentencesAreNot() throws Exception {
        // This needs socat installed and rights to create the /dev/ttyUSB0 link; socat copies what
        // is written to feed onto the terminal.
        Process socat = new ProcessBuilder("socat", "-", "pty,raw,echo=0,link=/dev/ttyUSB0").start();
        List<Object> published = new CopyOnWriteArrayList<>();
        GpsCollector collector = new GpsCollector(published::add);
        try (OutputStream feed = socat.getOutputStream()) {
            await().atMost(Duration.ofSeconds(5)).until(() -> Files.exists(Path.of("/dev/ttyUSB0")));
            collector.start();
            long end = System.currentTimeMillis() + 30000;
            // Sentences written before the collector has opened the port are lost, so the pair is
            // resent until two events arrive or 30 s pass.
            while (published.size() < 2 && System.currentTimeMillis() < end) {
                // The first 30 characters of GGA end inside the longitude field. The 1.3 s pause
                // before the rest puts the two halves in separate reads, which the collector must
                // join into one line.
                send(feed, "$GPRMC,120000.00,A,5003.6000,N,01956.4000,E,0.0,0.0,121226,,,A*6F\r\n" + GGA.substring(0, 30));
                Thread.sleep(1300);
                send(feed, GGA.substring(30) + "\r\n");
                Thread.sleep(300);
            }
        } finally {
            collector.stop();
            socat.destroy();
            socat.waitFor();
        }

        // allSatisfy rejects any event carrying the GPRMC sentence or a fragment of GGA.
        assertThat(published).hasSizeGreaterThanOrEqualTo(2)
                .allSatisfy(event -> assertThat(((GpsDataReceivedEvent) event).getNmeaSentence()).isEqualTo(GGA));
    }

    @Test
    void stopEndsThePortSearchWhenNoPortAnswers() {
        GpsCollector collector = new GpsCollector(event -> {});
        collector.start();
        await().atMost(Duration.ofSeconds(5)).until(GpsCollectorTest::searching);
        collector.stop();
        await().atMost(Duration.ofSeconds(5)).until(() -> !searching());
    }

    private static boolean searching() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals("findNMEAPort"));
    }

    private static void send(OutputStream feed, String text) throws Exception {
        feed.write(text.getBytes(StandardCharsets.US_ASCII));
        feed.flush();
    }
}
