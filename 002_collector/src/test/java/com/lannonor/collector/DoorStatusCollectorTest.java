/*
 * Runs one DoorStatusCollector on the dev profile, which the test drives through the files under
 * /opt/simulated_gpio, and records the open flag of each published event. Both files are set to 0
 * before and after each test so that no reading carries over.
 */
package com.lannonor.collector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.lannonor.events.DoorStatusChange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class DoorStatusCollectorTest {
    private static final Path GPIO21 = Path.of("/opt/simulated_gpio/gpio21/value");
    private static final Path GPIO22 = Path.of("/opt/simulated_gpio/gpio22/value");

    private final List<Boolean> doorOpen = new CopyOnWriteArrayList<>();
    private DoorStatusCollector collector;

    @BeforeEach
    void start() throws IOException {
        write(GPIO21, "0");
        write(GPIO22, "0");
        MockEnvironment env = new MockEnvironment();
        env.setActiveProfiles("dev");
        collector = new DoorStatusCollector(env, event -> doorOpen.add(((DoorStatusChange) event).isDoorOpen()));
        collector.start();
    }

    @AfterEach
    void stop() throws IOException {
        collector.stop();
        write(GPIO21, "0");
        write(GPIO22, "0");
    }

    @Test
    void threeEqualReadingsOfEitherFileFlipTheDoorAndAnUnreadableFileReadsClosed() throws Exception {
        // A 1 held for only 200 ms must not be announced: it is followed by 0 and 800 ms with no
        // event.
        write(GPIO22, "1");
        Thread.sleep(200);
        write(GPIO22, "0");
        Thread.sleep(800);
        assertThat(doorOpen).isEmpty();

        write(GPIO22, "1");
        await().atMost(Duration.ofSeconds(3)).until(() -> doorOpen.equals(List.of(true)));

        // With GPIO22 deleted and GPIO21 holding text that is not a number, neither file gives a
        // reading, and the door is expected to report closed.
        Files.delete(GPIO22);
        write(GPIO21, "open");
        await().atMost(Duration.ofSeconds(3)).until(() -> doorOpen.equals(List.of(true, false)));
    }

    private static void write(Path file, String value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, value);
    }
}
