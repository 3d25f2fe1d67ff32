/*
 * One background task probes a fixed list of serial devices for one that emits NMEA lines, then
 * streams from it. It splits incoming bytes into lines and publishes a GpsDataReceivedEvent for
 * each $GPGGA line. A minute without bytes publishes NoValidGpsSignalEvent and StopOmitPossible
 * and restarts the search, as does a runtime error on the port. Search and reading share that
 * single thread, and stop() ends both by interrupting it, which the search and read loops check.
 */
package com.lannonor.collector;

import com.lannonor.events.GpsDataReceivedEvent;
import com.lannonor.events.NoValidGpsSignalEvent;
import com.lannonor.events.StopOmitPossible;
import com.lannonor.logging.CustomLogger;
import com.fazecast.jSerialComm.SerialPort;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * GPS collector using jSerialComm. Periodically polls the serial port for incoming NMEA sentences.
 * Detects disconnects and publishes events. Does NOT parse NMEA - it only
 * reads lines and publishes a GpsDataReceivedEvent for each $GPGGA sentence.
 */
@Component
public class GpsCollector {

  /**
   * Probed in this order on each search round; the first device that answers is used.
   */
  private static final String[] PORTS = {
      "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3"
  };

  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final ApplicationEventPublisher eventPublisher;

  private static final CustomLogger LOGGER = new CustomLogger(GpsCollector.class);

  @Autowired
  public GpsCollector(ApplicationEventPublisher eventPublisher) {
    this.eventPublisher = eventPublisher;
  }

  @PostConstruct
  public void start() {
    executor.submit(() -> {
      String port = findNMEAPort();
      readNMEA(port); // blocking reader loop
    });
  }

  @PreDestroy
  public void stop() {
    // shutdownNow interrupts the running task, which the sleeps and loop checks turn into a
    // return. The wait gives it up to 2 s to close the port.
    executor.shutdownNow();
    try {
      if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Loops until a port answers with a "$GP" line, or returns null once the thread is interrupted.
   * The counter advances once per 5 s round, so every 12 rounds (60 s, 120 s, ...) a
   * NoValidGpsSignalEvent is published.
   */
  private String findNMEAPort() {
    int i = 0;
    while (!Thread.currentThread().isInterrupted()) {
      for (String portName : PORTS) {
        if (tryPort(portName)) {
          LOGGER.info("Found NMEA port: " + portName);
          return portName;
        }
      }
      // An interrupt during the probes skips counting and logging, and ends the loop.
      if (!Thread.currentThread().isInterrupted()) {
        i++;
        if (i % 12 == 0) {
          // The seconds count only the 5 s pauses, not time spent probing devices, so i = 12 logs
          // 60s.
          LOGGER.warn("NMEA port not found after " + (i * 5) + "s");
          eventPublisher.publishEvent(new NoValidGpsSignalEvent(this));
        }

        LOGGER.info("NMEA port not found, retrying in 5s...");
      }
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return null;
  }

  /**
   * Opens the device at 115200 baud, 8 data bits, 1 stop bit and no parity. It then spins for up
   * to 2 s, reading a line whenever bytes are reported. The first line starting with $GP closes
   * the port and returns true. A failed open, a silent or non-NMEA device, or any exception gives
   * false with the port closed.
   */
  private boolean tryPort(String portName) {
    SerialPort port = null;
    try {
      port = SerialPort.getCommPort(portName);
      port.setBaudRate(115200);
      port.setNumDataBits(8);
      port.setNumStopBits(1);
      port.setParity(SerialPort.NO_PARITY);
      if (!port.openPort(2000)) return false;
      long t0 = System.currentTimeMillis();
      BufferedReader br = new BufferedReader(new InputStreamReader(port.getInputStream()));
      while (System.currentTimeMillis() - t0 < 2000L) {
        if (port.bytesAvailable() > 0) {
          String line = br.readLine();
          if (line != null && line.startsWith("$GP")) {
            port.closePort();
            return true;
          }
        }
      }
      port.closePort();
    } catch (Exception ignored) {
      if (port != null && port.isOpen()) port.closePort();
    }
    return false;
  }

  private void readNMEA(String portName) {
    LOGGER.info("Starting NMEA read (poll every 1s) from port: " + portName);
    final int POLL_MS = 1000; // poll interval
    final int IDLE_THRESHOLD_MS = 60000; // 1 minute idle -> consider connection dead
    SerialPort port = null;

    while (!Thread.currentThread().isInterrupted()) {
      try {
        port = SerialPort.getCommPort(portName);
        port.setBaudRate(115200);
        port.setNumDataBits(8);
        port.setNumStopBits(1);
        port.setParity(SerialPort.NO_PARITY);
        port.setComPortTimeouts(0, 0, 0);

        if (!port.openPort(2000)) {
          LOGGER.warn("Cannot open port " + portName + ", retrying in 2s...");
          try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
          continue;
        }

        try (InputStream is = port.getInputStream()) {
          byte[] buf = new byte[2048];
          StringBuilder sb = new StringBuilder();
          // Each empty poll adds 1000 ms and any received bytes reset it, so 60 empty polls in a
          // row (about a minute) trigger the reconnect path.
          int idleMs = 0;

          while (!Thread.currentThread().isInterrupted()) {
            int available = port.bytesAvailable();
            if (available <= 0) {
              idleMs += POLL_MS;
              if (idleMs >= IDLE_THRESHOLD_MS) {
                LOGGER.info("No data for " + idleMs + " ms on " + portName + ", assuming writer closed -> reconnect");
                eventPublisher.publishEvent(new NoValidGpsSignalEvent(this));
                eventPublisher.publishEvent(new StopOmitPossible(this));
                try {
                  if (port.isOpen()) port.closePort();
                } catch (Exception ignored) {}
                // The new name is used on the next outer pass, after the finally block closes the
                // port and the 5 s pause. The search blocks this thread until a device answers or
                // an interrupt arrives.
                portName = findNMEAPort();
                break;
              }
              try { Thread.sleep(POLL_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
              continue;
            }
            idleMs = 0;
            // With 3000 bytes available, 2048 are read now and the rest on the next pass.
            int toRead = Math.min(available, buf.length);
            int read = is.read(buf, 0, toRead);
            if (read < 0) {
              LOGGER.info("Underlying stream returned -1 on " + portName + ", will reconnect");
              break;
            }
            if (read == 0) continue;
            // Bytes become text in the platform default charset. A line still missing its newline
            // stays in the builder until more data completes it.
            sb.append(new String(buf, 0, read));

            int idx;
            // Example: the builder "$GPGGA,1\r\n$GPRMC" yields "$GPGGA,1", with trim dropping the
            // \r. That line is published, and "$GPRMC" is kept for later.
            while ((idx = sb.indexOf("\n")) != -1) {
              String line = sb.substring(0, idx).trim();
              sb.delete(0, idx + 1);
              if (!line.isEmpty() && line.startsWith("$GPGGA")) {
                LOGGER.info(line);
                eventPublisher.publishEvent(new GpsDataReceivedEvent(this, line));
              }
              // else ignore other sentence types
            }
          }
        }
      } catch (RuntimeException e) {
        // Runtime failures on the port lead to a fresh device search.
        LOGGER.warn("Port error on " + portName + ", checking available NMEA port and retry");
        portName = findNMEAPort();
      } catch (Exception e) {
        // Other exceptions, such as an IOException from read, are only logged, and the same device
        // name is reopened after the pause.
        LOGGER.error("Unexpected error reading NMEA from " + portName + ": ", e);
      } finally {
        try {
          if (port != null && port.isOpen()) port.closePort();
        } catch (Exception ignored) {}
      }

      // Pause before every reopen, whether the inner loop ended by idling, end of stream or an
      // error. An interrupt here ends the reader.
      try { Thread.sleep(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
    }

    // port still refers to the last device opened, so this closes it if an exit path left it open.
    if (port != null && port.isOpen()) {
      try {
        port.closePort();
      } catch (Exception ignored) {}
    }
    LOGGER.info("NMEA reader stopped for port: " + portName);
  }
}
