/*
 * Samples two GPIO value files every 200 ms on one scheduler thread and treats the door as open
 * when either file reads 1. The newest three samples sit in a window. Only when all three agree
 * and differ from the last reported state does it publish a DoorStatusChange (true for open), so
 * brief flickers are ignored. Sampling begins after construction and the thread is stopped at bean
 * shutdown.
 */
package com.lannonor.collector;

import com.lannonor.events.DoorStatusChange;
import com.lannonor.logging.CustomLogger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;

@Component
public class DoorStatusCollector {

  private final Environment env;
  private final ApplicationEventPublisher eventPublisher;

  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  private static final CustomLogger LOGGER = new CustomLogger(DoorStatusCollector.class);

  private final String[] doorStatusPath;

  /**
   * Sliding window of the newest samples, oldest first. It holds fewer than three entries until
   * the third tick, so the first open report needs ticks at 0, 200 and 400 ms.
   */
  private final Deque<Integer> last3DoorStatuses = new ArrayDeque<>(3);
  /**
   * Last reported state, 1 for open and 0 for closed, written only by the scheduler thread.
   */
  private volatile int currentDoorStatus;

  public DoorStatusCollector(Environment env, ApplicationEventPublisher eventPublisher) {
    this.env = env;
    this.eventPublisher = eventPublisher;

    // Starting at closed means closed readings at startup publish nothing.
    currentDoorStatus = 0;

    // Under the dev profile the same two-file layout is read from a simulated tree instead of
    // sysfs.
    if (env.acceptsProfiles(Profiles.of("dev"))) {
      doorStatusPath = new String[]{
              "/opt/simulated_gpio/gpio21/value",
              "/opt/simulated_gpio/gpio22/value"
      };
    } else {
      doorStatusPath = new String[]{
              "/sys/class/gpio/gpio21/value",
              "/sys/class/gpio/gpio22/value"
      };
    }
  }

  @PostConstruct
  public void start() {
    LOGGER.info("DoorStatusCollector active profiles: " + String.join(", ", env.getActiveProfiles()));
    LOGGER.info("Using door status paths: " + String.join(", ", doorStatusPath));

    executor.scheduleAtFixedRate(() -> {
      int status = checkDoorStatus();

      updateDoorStatus(status);

      // Example: the window [1,1,0] sums to 2, so the state is kept. Two more 0 samples make it
      // [0,0,0], which reports CLOSED if the door was open.
      int sum = last3DoorStatuses.stream().mapToInt(i -> i).sum();

      if (sum == 3  && currentDoorStatus != 1) { // 3 times open
        currentDoorStatus = 1;
        LOGGER.info("Door status changed to OPEN");
        eventPublisher.publishEvent(new DoorStatusChange(this, true));
      } else if (sum == 0 && currentDoorStatus != 0) { // 3 times closed
        currentDoorStatus = 0;
        LOGGER.info("Door status changed to CLOSED");
        eventPublisher.publishEvent(new DoorStatusChange(this, false));
      } // do nothing if 1 or 2 times open/closed

    }, 0, 200, TimeUnit.MILLISECONDS);
  }

  @PreDestroy
  public void stop() {
    try {
      executor.shutdownNow();

      if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns 1 as soon as any file reads 1. A missing or unreadable file, or non-numeric text, is
   * logged and the next path is tried. An empty file is skipped. If none reads 1 the result is 0,
   * so read failures count as closed.
   */
  private int checkDoorStatus() {

    for (String path : doorStatusPath) {
      try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
        String status = raf.readLine();

        if (status != null) {
          int doorStatus = Integer.parseInt(status.trim());
          if (doorStatus == 1) return 1;
        }
      } catch (Exception e) {
        LOGGER.error("Error reading door status from " + path, e);
      }
    }
    return 0;
  }

  /**
   * Keeps the window at three entries by dropping the oldest before appending.
   */
  private synchronized void updateDoorStatus(int status) {
    if (last3DoorStatuses.size() == 3) {
      last3DoorStatuses.removeFirst();
    }
    last3DoorStatuses.addLast(status);
  }
}
