/*
 * Checks the rules that the detections rest on: how monitor mode scales a weight, how a clean
 * result resets a streak, how brands map to client names, how bad saved kick counts are skipped,
 * and which events the webhook posts. It reuses the scripts and the uuid helper of
 * AegisAntiCheatTest, with a local HTTP server that records the posted bodies.
 */
package com;

import static com.AegisAntiCheatTest.ADMIN;
import static com.AegisAntiCheatTest.ENFORCE;
import static com.AegisAntiCheatTest.TWO_CHECKS;
import static com.AegisAntiCheatTest.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The rules that the jobs rest on, and the webhook. */
class AegisRulesTest {
    @TempDir
    Path dir;

    @Test
    void softWeightIsTwelvePercentWithAFloorAndConfiguredWeightsWin() throws Exception {
        // Monitor mode adds 12 percent of a weight, with 0.05 as a floor: Reach 0.3 gives 0.036,
        // raised to 0.05, and VelocitySpoof 1.5 gives 0.18.
        try (TestServer s = new TestServer(dir, "violation-weight:\n  Reach: 0.3\n  VelocitySpoof: 1.5\n")) {
            String out = s.run(ADMIN, "join P ; join V ; move V 5 64 0 ; attack P V ; attack P V ; attack P V ; attack P V", "wait 15");
            assertTrue(out.contains("[SOFT] P -> Reach (+0.05) score=0.05"), out);
            assertTrue(out.contains("[SOFT] V -> VelocitySpoof (+0.18) score=0.18"), out);
        }
    }

    @Test
    void aCleanResultResetsTheStreak() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // Three 0.8-block steps, a clean 0.1 step, then three more: neither run reaches the
            // four steps that alert in the Speed row of the detections.
            String out = s.run(ADMIN, "join P", "move P 0 64 0", "move P 0.8 64 0", "move P 1.6 64 0", "move P 2.4 64 0",
                    "move P 2.5 64 0", "move P 3.3 64 0", "move P 4.1 64 0", "move P 4.9 64 0");
            assertFalse(out.contains("[SOFT] P -> Speed"), out);
        }
    }

    @Test
    void brandsMapToClientNames() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // "fabric forge" maps to Fabric, an unknown brand is kept as given, and an empty brand
            // shows as Unknown while the log keeps it empty.
            String out = s.run("join A ; join B ; join C", "brand A fabric forge ; brand B MyClient 1.0 ; brand C",
                    "aegis info A", "aegis info B", "aegis info C");
            assertTrue(out.contains("for: A\n[to CONSOLE] Score: 0.00  Flags: 0  Kicks: 0\n[to CONSOLE] Active detections: none\n"
                    + "[to CONSOLE] Streaks: none\n[to CONSOLE] Client brand: Fabric"), out);
            assertTrue(out.contains("Client brand: MyClient 1.0"), out);
            assertTrue(out.contains("Client brand: Unknown"), out);
            assertTrue(s.file("logs/violations.log").contains("BRAND: C -> \n"));
        }
    }

    @Test
    void badKickCountsAreSkippedWithAWarning() throws Exception {
        // One bad key, one value that is not a number, and one good entry: the first two are
        // warned about and skipped, and P's count of 2 still loads.
        String settings = "kick-counts:\n  not-a-uuid: 3\n  " + uuid("A") + ": many\n  " + uuid("P") + ": 2\n";
        try (TestServer s = new TestServer(dir, settings)) {
            String out = s.run("join P", "aegis info P");
            assertTrue(out.contains("[WARNING] [AegisAC] Failed to load kick-count for key not-a-uuid"), out);
            assertTrue(out.contains("[WARNING] [AegisAC] Failed to load kick-count for key " + uuid("A")), out);
            assertTrue(out.contains("Kicks: 2"), out);
        }
    }

    @Test
    void webhookPostsFlagsKicksAndJoinsOfTheKindsThatAreOn() throws Exception {
        // The handler runs on the HTTP server's threads while the test reads the list, so the list
        // must be thread-safe.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back to build the url.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        String webhook = "webhook:\n  enabled: true\n  url: http://127.0.0.1:" + http.getAddress().getPort() + "/hook\n";
        // Flag posts are off for the first half; kick and join posts rely on their default of true
        // in the saved file.
        try (TestServer s = new TestServer(dir, ENFORCE + "chat-blacklist-kick-enabled: true\n" + webhook + "  notify_on_flag: false\n")) {
            s.run(TWO_CHECKS, "join Q", "chat Q say \"dupe\"", "wait 30");
            // Posts may arrive after run returns, so the test waits before reading the bodies.
            Thread.sleep(500);
            String all = String.join("\n", bodies);
            assertTrue(all.contains("{\"username\":\"AegisAC\",\"content\":\"Player Kicked: P\\nP was kicked: score=2.00 flags=1\"}"), all);
            assertTrue(all.contains("\"content\":\"Chat Kick: Q\\nMessage: say \\\"dupe\\\"\""), all);
            // V joined in TWO_CHECKS without a brand, so the post says Client: Unknown.
            assertTrue(all.contains("\"content\":\"Player Joined: V\\nClient: Unknown\""), all);
            assertFalse(all.contains("Player Flagged"), all);

            bodies.clear();
            Path config = dir.resolve("plugins/AegisAC/config.yml");
            // Turns flag posts on and kick and join posts off in the saved file; the reload below
            // applies the change.
            Files.writeString(config, Files.readString(config)
                    .replace("notify_on_flag: false", "notify_on_flag: true")
                    .replace("notify_on_kick: true", "notify_on_kick: false").replace("notify_on_join: true", "notify_on_join: false"));
            // P was kicked in the first half, and TWO_CHECKS joins P again.
            s.run("aegis reload", "wait 40", TWO_CHECKS, "wait 30");
            Thread.sleep(500);
            all = String.join("\n", bodies);
            assertTrue(all.contains("\"content\":\"Player Flagged: P\\nP -> FastBow"), all);
            assertFalse(all.contains("Kicked") || all.contains("Joined"), all);
        } finally {
            // Stops the HTTP server even when an assertion fails.
            http.stop(0);
        }
    }
}
