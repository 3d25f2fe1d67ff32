/*
 * Builds a CommunicationManager over a CommunicationService whose sendTrigger is overridden to
 * record "url trigger" and return the next queued answer, so no request leaves the test. One test
 * checks resending until Triggered; the other checks that a newer stop event replaces one still
 * pending.
 */
package com.lannonor.communication;

import static org.assertj.core.api.Assertions.assertThat;

import com.lannonor.events.CurrentNextStopEvent;
import com.lannonor.events.DoorStatusChange;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class CommunicationManagerTest {
    private static final String TRIGGERED = "{\"status\":\"Triggered\"}";

    private final List<String> sent = new CopyOnWriteArrayList<>();
    /** Answers of the trigger receiver in turn; once used up it answers Triggered. */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();

    private final CommunicationManager manager = new CommunicationManager(new CommunicationService(null) {
        @Override
        public String sendTrigger(String url, Object requestPayload) {
            sent.add(url + " " + ((Map<?, ?>) requestPayload).get("trigger"));
            return answers.isEmpty() ? TRIGGERED : answers.poll();
        }
    });

    @Test
    void triggerIsSentAgainUntilTheReceiverAnswersTriggered() {
        answers.add("{\"status\":\"Busy\"}");
        answers.add("");

        // The call returns only after the third answer, Triggered: Busy and an empty answer each
        // cause one more send.
        manager.handleDoorStatusChange(new DoorStatusChange(this, true));

        assertThat(sent).containsExactly("http://127.0.0.1:9696/trigger DOOR_OPEN",
                "http://127.0.0.1:9696/trigger DOOR_OPEN", "http://127.0.0.1:9696/trigger DOOR_OPEN");
    }

    @Test
    void aNewerStopEventWithinTheSecondReplacesTheOlderAndAStopWithoutNextIsSentAlone() throws Exception {
        Thread older = new Thread(() -> manager.handleCurrentNextStopEvent(new CurrentNextStopEvent(this, "A", "B")));
        older.start();
        // Waiting 300 ms puts the second event inside the one-second window of the first.
        Thread.sleep(300);

        manager.handleCurrentNextStopEvent(new CurrentNextStopEvent(this, "B", null));
        older.join();

        // Only B is sent, as CURRENT_STOP_B with no next part, and the older A/B event sends
        // nothing; the join above ensures its call has finished before this check.
        assertThat(sent).containsExactly("http://127.0.0.1:9696/trigger CURRENT_STOP_B");
    }
}
