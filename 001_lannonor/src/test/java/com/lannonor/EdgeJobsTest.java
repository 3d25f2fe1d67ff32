/*
 * Drives the assembled service from outside and checks what it writes and sends. Before the
 * context starts, files() writes the edge and route YAML files and both door inputs, and points
 * the service at the two YAML files. answerRequests() then records every outgoing HTTP call into
 * requests and answers it from cloud. Each test supplies one kind of input: a GGA sentence
 * published as an event, a GPIO file write, or a new cloud answer. It then waits up to ten seconds
 * for the matching recorded request, or reads the YAML files back. The tests rely on @Order,
 * because each starts from the saved stop, cached routes and route file left by the one before.
 */
package com.lannonor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.anything;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.lannonor.configuration.EdgeConfiguration;
import com.lannonor.events.GpsDataReceivedEvent;
import com.lannonor.events.NoValidGpsSignalEvent;
import com.lannonor.events.Route;
import com.lannonor.events.StopOmitPossible;
import com.lannonor.geoprocessing.GpsCalculator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * The jobs of the running service, in one context whose state carries from each test to the next.
 * The RestTemplate answers for the cloud, the admin panel and the trigger receiver.
 */
@SpringBootTest(classes = EdgeMain.class, properties = {"configuration.refresh.interval=1",
        "configuration.cloud.url=http://cloud.test/api/client/config",
        "communication.diagnostics.url=http://cloud.test/api/client/diagnostics"})
@ActiveProfiles("dev")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EdgeJobsTest {
    private static final Path DIR = Path.of("target/jobs");
    private static final Path EDGE = DIR.resolve("edge-config.yml");
    private static final Path ROUTES = DIR.resolve("route-config.yml");
    // The door inputs are fixed absolute paths outside DIR, so the run needs write access to
    // /opt/simulated_gpio; only GPIO21 is changed by the tests.
    private static final Path GPIO21 = Path.of("/opt/simulated_gpio/gpio21/value");
    private static final Path GPIO22 = Path.of("/opt/simulated_gpio/gpio22/value");
    // This ends at the space before the token, so awaitRequest with this prefix and a body suffix
    // accepts a trigger request whatever its token field holds, including the text null when the
    // header is missing.
    private static final String TRIGGER = "POST http://127.0.0.1:9696/trigger ";

    /** The cloud's answer; null answers 500. */
    private static final AtomicReference<String> cloud = new AtomicReference<>();
    /** Each request as "METHOD url token body". */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @Autowired
    private EdgeConfiguration edgeConfiguration;
    @Autowired
    private GpsCalculator gpsCalculator;
    @Autowired
    private ApplicationEventPublisher publisher;

    /** Before the start: an id too short, a saved stop 1 of the stops A, B and C, doors closed. */
    @DynamicPropertySource
    static void files(DynamicPropertyRegistry registry) throws IOException {
        // @DynamicPropertySource runs before the context is built, so these files exist when the
        // service first reads them.
        Files.createDirectories(DIR);
        // "short" has five characters, not 32, so the first test expects it to be replaced;
        // currentStop 1 makes B, index 1, the stop the service waits for.
        Files.writeString(EDGE, "machineId: \"short\"\ncurrentStop: 1\n");
        // Three stops on longitude 19.94, each 0.005 degrees of latitude (about 556 m) north of
        // the one before, with a 50 m radius, so a fix at one stop lies within no other stop's
        // radius.
        Files.writeString(ROUTES, "routes:\n" + stop("A", 50.060) + stop("B", 50.065) + stop("C", 50.070));
        for (Path gpio : List.of(GPIO21, GPIO22)) {
            Files.createDirectories(gpio.getParent());
            Files.writeString(gpio, "0");
        }
        registry.add("configuration.edge.config.file.path", EDGE::toString);
        registry.add("configuration.route.config.file.path", ROUTES::toString);
    }

    @BeforeAll
    static void answerRequests(@Autowired RestTemplate restTemplate) {
        // A single expectation matches any request any number of times, in any order, so the
        // service's repeated background calls never use it up.
        MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build()
                .expect(manyTimes(), anything()).andRespond(request -> {
                    MockClientHttpRequest sent = (MockClientHttpRequest) request;
                    String url = sent.getURI().toString();
                    requests.add(sent.getMethod() + " " + url + " " + sent.getHeaders().getFirst("X-Device-Token")
                            + " " + sent.getBodyAsString());
                    if (url.endsWith("/trigger")) {
                        return withSuccess("{\"status\":\"Triggered\"}", MediaType.APPLICATION_JSON).createResponse(request);
                    }
                    // Config requests get the current cloud answer, which is a 500 while it is
                    // null, as at the start; diagnostics and any other URL get 200 with an empty
                    // body.
                    String body = url.endsWith("/config") ? cloud.get() : "";
                    return (body == null ? withServerError() : withSuccess(body, MediaType.APPLICATION_JSON)).createResponse(request);
                });
    }

    @Test
    @Order(1)
    void anIdThatIsNotThirtyTwoCharactersIsTakenFromTheSystemAndWrittenBack() throws Exception {
        // This reads the real machine ID, so the test needs a host with /etc/machine-id.
        String id = Files.readString(Path.of("/etc/machine-id")).trim();

        assertThat(Files.readString(EDGE)).contains("machineId: \"" + id + "\"", "currentStop: 1");
        // The token is the SHA3-256 of the machine ID in lowercase hex; token() is used below to
        // match the X-Device-Token field of recorded requests.
        assertThat(token()).isEqualTo(HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA3-256").digest(id.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    @Order(2)
    void routesOfTheFileReachTheCalculatorWhichKeepsTheSavedStop() {
        assertThat(gpsCalculator.getCachedRoutes()).extracting(Route::getPlace).containsExactly("A", "B", "C");

        // 50.065 is stop B; with the saved index 1 the service treats B as the expected stop, so C
        // is announced as next.
        fix(50.065);
        awaitRequest(TRIGGER, "{\"trigger\":\"CURRENT_STOP_B_NEXT_STOP_C\"}");
    }

    @Test
    @Order(3)
    void aDoorOpenedThenClosedIsAnnouncedBothTimes() throws Exception {
        // The change is expected to be announced only after the collector has read the new value
        // three times in a row (see DoorStatusCollectorTest), and the ten-second wait allows for
        // that.
        Files.writeString(GPIO21, "1");
        awaitRequest(TRIGGER, "{\"trigger\":\"DOOR_OPEN\"}");
        Files.writeString(GPIO21, "0");
        awaitRequest(TRIGGER, "{\"trigger\":\"DOOR_CLOSED\"}");
    }

    @Test
    @Order(4)
    void changedCloudRoutesAreTakenSavedAndStartOverWhileFailedOrUnchangedOnesChangeNothing() throws Exception {
        // cloud is still null here, so this config request got a 500, and the cached routes must
        // stay A, B and C.
        awaitRequest("GET http://cloud.test/api/client/config " + token(), "");
        assertThat(gpsCalculator.getCachedRoutes()).extracting(Route::getPlace).containsExactly("A", "B", "C");
        // The saved value is the index of the stop after the one reached: reaching B (index 1) in
        // the second test saved 2.
        assertThat(Files.readString(EDGE)).contains("currentStop: 2");

        cloud.set("{\"routes\":[{\"place\":\"X\",\"latitude\":50.08,\"longitude\":19.94,\"radius\":50},"
                + "{\"place\":\"Y\",\"latitude\":50.085,\"longitude\":19.94,\"radius\":50}]}");
        // The file being rewritten with Y shows that the changed routes were taken and saved.
        await().atMost(Duration.ofSeconds(10)).until(() -> Files.readString(ROUTES).contains("place: \"Y\""));
        assertThat(gpsCalculator.getCachedRoutes()).extracting(Route::getPlace).containsExactly("X", "Y");
        // Routes from the cloud restart at the first stop, so the saved index goes back to 0.
        assertThat(Files.readString(EDGE)).contains("currentStop: 0");

        fix(50.080);
        awaitRequest(TRIGGER, "{\"trigger\":\"CURRENT_STOP_X_NEXT_STOP_Y\"}");
        // The cloud keeps answering X and Y, and the test waits for two further config requests so
        // that at least one full refresh starts after the delete. The file staying absent shows
        // that routes equal to the cached ones are not saved again, and currentStop 1 shows that
        // reaching X was kept.
        Files.delete(ROUTES);
        long asked = configRequests();
        await().atMost(Duration.ofSeconds(10)).until(() -> configRequests() >= asked + 2);
        assertThat(ROUTES).doesNotExist();
        assertThat(Files.readString(EDGE)).contains("currentStop: 1");
    }

    @Test
    @Order(5)
    void theLastStopReachedAnnouncesTheFirstAsNextAndIsSaved() throws Exception {
        // 50.085 is Y, the last stop, so the announced next stop wraps to X and the saved index
        // wraps to 0.
        fix(50.085);
        awaitRequest(TRIGGER, "{\"trigger\":\"CURRENT_STOP_Y_NEXT_STOP_X\"}");
        assertThat(Files.readString(EDGE)).contains("currentStop: 0");
    }

    @Test
    @Order(6)
    void aStopLeftBehindAfterLostGpsIsReportedAsSkipped() {
        // The omit event and a last stop reached 121 s ago together meet both preconditions of a
        // skip; GpsCalculatorTest shows that neither alone is enough.
        publisher.publishEvent(new StopOmitPossible(this));
        ReflectionTestUtils.setField(gpsCalculator, "lastStopReachedTime", System.currentTimeMillis() - 121_000);
        // Six fixes south of X at i × 0.001 degrees run from about 334 m to 890 m, each farther
        // than the last, giving the five steps away beyond 250 m that mark X as skipped.
        for (int i = 3; i <= 8; i++) {
            fix(50.080 - i * 0.001);
        }
        awaitRequest("POST http://cloud.test/api/client/diagnostics/stop-skipped " + token(), "{\"stop\":\"X\"}");
    }

    @Test
    @Order(7)
    void lostGpsIsReported() {
        publisher.publishEvent(new NoValidGpsSignalEvent(this));
        awaitRequest("GET http://cloud.test/api/client/diagnostics/no-gps-signal " + token(), "");
    }

    private String token() {
        return edgeConfiguration.calculateConfigurationHash();
    }

    private static long configRequests() {
        return requests.stream().filter(r -> r.contains("/config")).count();
    }

    private void fix(double latitude) {
        // The GGA sentence carries fix quality 1 and HDOP 0.9, with longitude 01956.4000 E (19.94
        // degrees, like every stop). For 50.065, degrees 50 and minutes 0.065 × 60 = 3.9 give
        // 5003.9000.
        int degrees = (int) latitude;
        publisher.publishEvent(new GpsDataReceivedEvent(this, String.format(
                "$GPGGA,120000.00,%02d%07.4f,N,01956.4000,E,1,08,0.9,220.0,M,40.0,M,,*00", degrees, (latitude - degrees) * 60)));
    }

    private static void awaitRequest(String start, String end) {
        // A request matches when its recorded line starts with start and ends with end, so the
        // token between them is checked only when start includes it.
        await().atMost(Duration.ofSeconds(10)).until(() -> requests.stream().anyMatch(r -> r.startsWith(start) && r.endsWith(end)));
    }

    private static String stop(String place, double latitude) {
        return "- place: \"" + place + "\"\n  latitude: " + latitude + "\n  longitude: 19.94\n  radius: 50\n";
    }
}
