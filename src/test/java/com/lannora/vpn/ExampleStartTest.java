/*
 * Runs AppExample over the shipped calls file with its printing thrown away, then reads back the
 * call lines it recorded. Each call must have resolved, been rejected or be waiting for an answer.
 * The NetworkDiagnostics probes that resolved with success must be exactly five, in file order,
 * and VPN.status must report CONNECTED and then DISCONNECTED.
 */
package com.lannora.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start on the shipped calls file, as the only app in its process. */
@RunWith(RobolectricTestRunner.class)
public class ExampleStartTest {
    @Test
    public void theExampleRunsTheShippedCallsFile() throws Exception {
        List<String> lines = Files.readAllLines(
                Paths.get("src/test/resources/example/calls.jsonl"), StandardCharsets.UTF_8);
        // The assertions read example.printed, which holds every printed line. Stopping the
        // service, activity and servers happens in run's finally block before run returns.
        AppExample example = new AppExample(new PrintStream(OutputStream.nullOutputStream()));
        example.run(lines);
        List<String> statuses = new ArrayList<>();
        List<String> succeeded = new ArrayList<>();
        for (JSONObject line : example.printed) {
            if (!line.has("call")) continue;
            // An unsettled call prints "timedOut" instead, so this catches any call that ran past
            // its deadline.
            assertTrue(line.toString(), line.has("resolved") || line.has("rejected") || line.has("waiting"));
            if ("VPN.status".equals(line.getString("call"))) {
                // A VPN.status line that was rejected or still waiting has no "resolved" object,
                // so getJSONObject throws and fails the test.
                statuses.add(line.getJSONObject("resolved").getString("lifecycle"));
            }
            JSONObject resolved = line.optJSONObject("resolved");
            if (line.getString("call").startsWith("NetworkDiagnostics.") && resolved != null
                    && resolved.optBoolean("success")) {
                succeeded.add(line.getString("call").substring("NetworkDiagnostics.".length()));
            }
        }
        // Printed order follows the calls file, since each call is awaited before the next line
        // runs.
        assertEquals(Arrays.asList("nodeInfo", "tcpTest", "tlsTest", "downloadTest", "stabilityTest"), succeeded);
        assertEquals(Arrays.asList("CONNECTED", "DISCONNECTED"), statuses);
    }
}
