/*
 * Runs the plug-in end to end. Each test starts a TestServer on a new empty folder, sometimes with
 * a config.yml written first, then plays console scripts and checks the printed output, the saved
 * config.yml and logs/violations.log. Lines of a script run one tick apart, and commands joined by
 * " ; " share a tick, so TWO_CHECKS fires six shots at once. TestServer.run returns only what was
 * printed since its previous call. A second TestServer on the same folder starts from the files
 * the first one left, which is how the tests check state across a restart.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** One test a job of the plug-in, acted out on the stand-in server's console. */
class AegisAntiCheatTest {
    /**
     * Opping Admin makes it receive the "[to Admin]" alerts, so tests that check alerts run this
     * first.
     */
    static final String ADMIN = "join Admin ; op Admin";
    /** P hits V from 5 blocks (Reach) and shoots six arrows at once (FastBow): two checks, weight 1 each. */
    static final String TWO_CHECKS = "join P ; join V ; move V 5 64 0 ; attack P V" + " ; shoot P".repeat(6);
    /**
     * With threshold 2 and one flag to a kick, TWO_CHECKS (1 + 1 = 2.00) flags P once, and that
     * flag kicks P.
     */
    static final String ENFORCE = "enforcement-mode: enforce\nkick-enabled: true\nflag-threshold: 2\nkick-flag-count: 1\n";

    /**
     * A new empty folder for each test, so a test that passes no settings starts from the
     * plug-in's defaults.
     */
    @TempDir
    Path dir;

    /**
     * The name-based id that offline-mode servers give a player; tests use it to find the
     * kick-counts key saved for a name in config.yml.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void startWritesSettingsAndLogAndKickCountsSurviveRestart() throws Exception {
        // In enforce mode, chatting the default blacklist word "dupe" kicks P, which gives the
        // kick count of 1 that the second server must read back.
        try (TestServer s = new TestServer(dir, "enforcement-mode: enforce\nkick-enabled: true\nchat-blacklist-kick-enabled: true\n")) {
            assertTrue(s.run("join P", "chat P dupe").contains("P was kicked"));
            String settings = s.file("config.yml");
            // Only three keys were given, so each of these lines proves that a default was written
            // back into the file in block style.
            for (String line : List.of("alerts: true", "flag-threshold: 10.0", "ban:\n  enabled: false", "ping-scaling:\n  enabled: true",
                    "streak:\n  FastBreak: 3", "chat-blacklist:\n- dupe", "webhook:\n  enabled: false", "violation-weight:\n  Timer: 1.2",
                    "spider-vertical-threshold: 0.6", "spider-near-wall-radius: 1", "jesus-vertical-tolerance: 0.05", "jesus-min-air-ms: 1000",
                    "phase-inside-block-threshold-ms: 500", "phase-teleport-distance: 4.0", "fastbow-shots-per-2s: 5", "fastconsume-per-3s: 3")) {
                assertTrue(settings.contains(line), line);
            }
            assertTrue(s.file("logs/violations.log").contains("CHAT KICK: P"));
        }
        // Null settings leave the saved config.yml as it is, so the saved kick count must survive
        // the restart.
        try (TestServer s = new TestServer(dir, null)) {
            assertTrue(s.run("join P", "aegis info P").contains("Kicks: 1"));
        }
    }

    @Test
    void commandNeedsPermissionAndASubcommand() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // P lacks the permission, while Admin gets the usage line twice: once for no
            // subcommand and once for an unknown one.
            String out = s.run("join P", "cmd P aegis status", ADMIN, "cmd Admin aegis", "cmd Admin aegis bogus");
            assertTrue(out.contains("[to P] [AegisAC] No permission."));
            String usage = "[to Admin] Usage: /aegis reload|status|info|dumpflags|unflag|resetkicks <player>";
            assertEquals(2, out.lines().filter(usage::equals).count());
        }
    }

    @Test
    void statusShowsModeThresholdAndProtocolLib() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            assertTrue(s.run("aegis status").contains("[to CONSOLE] [AegisAC] Enabled. Mode: monitor Flag threshold: 10.0 ProtocolLib: false"));
        }
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            Path config = dir.resolve("plugins/AegisAC/config.yml");
            // Changes the saved file while the plug-in runs; status shows warn only because reload
            // reads the file again.
            Files.writeString(config, Files.readString(config).replace("enforcement-mode: monitor", "enforcement-mode: warn"));
            String out = s.run("aegis reload", "aegis status");
            assertTrue(out.contains("[AegisAC] Reloaded."));
            assertTrue(out.contains("Mode: warn"));
        }
    }

    @Test
    void infoShowsAPlayersState() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // One Reach hit from 5 blocks in monitor mode gives score 0.12 and no flag; "Nobody"
            // never joined, so its info gives "Player not found.".
            String out = s.run("join P ; join V ; brand P fabric ; move V 5 64 0 ; attack P V", "aegis info P", "aegis info Nobody");
            for (String line : List.of("AegisAC info for: P", "Score: 0.12  Flags: 0  Kicks: 0", "Active detections: Reach:monitor",
                    "Streaks: {Reach=0}", "Client brand: Fabric", "[to CONSOLE] Player not found.")) {
                assertTrue(out.contains(line), line);
            }
        }
    }

    @Test
    void dumpflagsListsFlaggedPlayers() throws Exception {
        try (TestServer s = new TestServer(dir, "enforcement-mode: warn\nflag-threshold: 2\n")) {
            // In warn mode with threshold 2 the two checks add 1 each, so score 2.00 reaches the
            // threshold and P is flagged once.
            assertTrue(s.run(TWO_CHECKS, "aegis dumpflags").contains("[to CONSOLE] P -> score=2.00 flags=1"));
        }
    }

    @Test
    void unflagClearsScoreAndFlag() throws Exception {
        try (TestServer s = new TestServer(dir, "enforcement-mode: warn\nflag-threshold: 2\n")) {
            s.run(ADMIN, TWO_CHECKS);
            // Unflag sets the score back to 0.00, drops P from dumpflags and writes an UNFLAG line
            // to the log.
            String out = s.run("aegis unflag P", "aegis info P", "aegis dumpflags");
            assertTrue(out.contains("Player P unflagged."));
            assertTrue(out.contains("[to Admin] [AegisAC] Player P has been unflagged by admin."));
            assertTrue(out.contains("Score: 0.00  Flags: 0"));
            assertFalse(out.contains("P -> score="));
            assertTrue(s.file("logs/violations.log").contains("UNFLAG: P unflagged by admin."));
        }
    }

    @Test
    void resetkicksForgetsTheCountInMemoryAndFile() throws Exception {
        try (TestServer s = new TestServer(dir, "enforcement-mode: enforce\nkick-enabled: true\nchat-blacklist-kick-enabled: true\n")) {
            // The second join brings P back after the kick, because info only finds online
            // players.
            s.run("join P", "chat P dupe", "join P");
            assertTrue(s.file("config.yml").contains(uuid("P") + ": 1"));
            String out = s.run("aegis resetkicks P", "aegis info P");
            assertTrue(out.contains("Kick count reset for P"));
            assertTrue(out.contains("Kicks: 0"));
            assertFalse(s.file("config.yml").contains(uuid("P")));
        }
    }

    @Test
    void clientBrandIsAnnouncedAfterJoin() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // The wait lets ticks pass after the brand arrives; the log keeps the raw brand
            // "fabric", while the announcement uses the mapped name.
            String out = s.run(ADMIN, "join P", "brand P fabric", "wait 25");
            assertTrue(out.contains("[to Admin] [AegisAC] P joined using Fabric"));
            String log = s.file("logs/violations.log");
            assertTrue(log.contains("BRAND: P -> fabric"));
            assertTrue(log.contains("JOIN: P client=Fabric"));
        }
    }

    /**
     * Each row gives the alert text, a script whose lines are ticks, and whether the alert must
     * appear; each false row is a near miss of the true row above it.
     */
    static Stream<Arguments> detections() {
        // One move and a 2-tick wait per line; 24 lines of this beat make the Timer row.
        String moveTwoTicks = "move P 0 64 0 ; wait 2\n";
        // Worked limits: Speed moves 0.8 blocks a tick for four ticks; Spider rises 0.7, above
        // spider-vertical-threshold 0.6, and only alerts beside the stone at x 1; Reach alerts
        // with V at x 5 but not at x 4; KillAura needs five hits in one tick, not five hits 4
        // ticks apart; FastBow fires six shots against fastbow-shots-per-2s 5, and FastConsume
        // makes four eats against fastconsume-per-3s 3; VelocitySpoof needs hits from P, not
        // poison; AutoArmor needs the equip before the pickups.
        return Stream.of(
                Arguments.of("P -> Speed", "move P 0 64 0\nmove P 0.8 64 0\nmove P 1.6 64 0\nmove P 2.4 64 0\nmove P 3.2 64 0", true),
                Arguments.of("P -> Fly", "move P 0 65 0\nwait 45\nmove P 0 65 0\nmove P 0 65 0\nmove P 0 65 0\nmove P 0 65 0", true),
                Arguments.of("P -> Spider", "block 1 64 0 STONE\nmove P 0 64 0\nmove P 0 64.7 0", true),
                Arguments.of("P -> Spider", "move P 0 64 0\nmove P 0 64.7 0", false),
                Arguments.of("P -> Jesus", "block 0 63 0 WATER\nmove P 0 64 0\nwait 25\nmove P 0 64 0", true),
                Arguments.of("P -> Phase", "block 0 64 0 STONE\nmove P 0 64 0\nmove P 0 64 0\nwait 12\nmove P 0 64 0", true),
                Arguments.of("P -> Phase", "move P 0 66 0\nwait 12\nmove P 0 63.5 0", false),
                Arguments.of("P -> Elytra", "set P gliding on\nmove P 0 64 0\nmove P 2 64 0", true),
                Arguments.of("P -> VClip", "move P 0 64 0\nmove P 0 69 0\nmove P 0 64 0\nmove P 0 69 0\nmove P 0 64 0\nmove P 0 69 0", true),
                Arguments.of("P -> Timer", moveTwoTicks.repeat(24), true),
                Arguments.of("P -> AutoClicker", "attack P V" + " ; attack P V".repeat(29), true),
                Arguments.of("P -> KillAura", "attack P V" + " ; attack P V".repeat(4), true),
                Arguments.of("P -> KillAura", "attack P V ; wait 4\n".repeat(5), false),
                Arguments.of("P -> Reach", "move V 5 64 0\nattack P V", true),
                Arguments.of("P -> Reach", "move V 4 64 0\nattack P V", false),
                Arguments.of("P -> AimAssist", "move P 0 64 0\n".repeat(8) + "attack P V\n".repeat(5), true),
                Arguments.of("V -> VelocitySpoof", "attack P V ; attack P V ; attack P V ; attack P V\nwait 15", true),
                Arguments.of("V -> VelocitySpoof", "damage V POISON ; damage V POISON ; damage V POISON ; damage V POISON\nwait 15", false),
                Arguments.of("P -> Nuker", "break P 0 63 0" + " ; break P 0 63 0".repeat(82), true),
                Arguments.of("P -> FastBreak", "break P 0 63 0" + " ; break P 0 63 0".repeat(7), true),
                Arguments.of("P -> FastBow", "shoot P" + " ; shoot P".repeat(5), true),
                Arguments.of("P -> FastConsume", "eat P ; eat P ; eat P ; eat P", true),
                Arguments.of("P -> AutoArmor", "equip P IRON_HELMET ; pickup P IRON_HELMET ; pickup P IRON_HELMET ; pickup P IRON_HELMET\nwait 3", true),
                Arguments.of("P -> AutoArmor", "pickup P IRON_HELMET ; pickup P IRON_HELMET ; pickup P IRON_HELMET\nwait 3", false));
    }

    @ParameterizedTest(name = "{0} {2}")
    @MethodSource("detections")
    void eachCheckAlertsAtItsStreak(String detection, String script, boolean detected) throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // Setup runs apart from the script, so out holds only the script's output.
            s.run(ADMIN, "join P ; join V");
            String out = s.run(script.split("\n"));
            // The default monitor mode reports a detection as a "[SOFT]" alert with its weight
            // after "(+"; the whole output is the failure message.
            assertEquals(detected, out.contains("[to Admin] [AegisAC] [SOFT] " + detection + " (+"), out);
        }
    }

    @Test
    void blacklistedChatIsStoppedAndKicksInEnforceMode() throws Exception {
        // In monitor mode with blacklist kicks on, the uppercase DUPE still matches "dupe" and the
        // message is held back, yet no kick happens outside enforce mode.
        try (TestServer s = new TestServer(dir, "chat-blacklist-kick-enabled: true\n")) {
            String out = s.run(ADMIN, "join P", "chat P who wants a DUPE", "chat P hello");
            assertFalse(out.contains("<P> who wants"));
            assertTrue(out.contains("<P> hello"));
            assertTrue(out.contains("[to Admin] [AegisAC] P matched chat blacklist: dupe"));
            assertTrue(s.file("logs/violations.log").contains("CHAT KICK: P message matched: dupe"));
            assertFalse(out.contains("P was kicked"));
        }
        // In enforce mode with kicks on, the same match kicks P and counts the kick; P is then
        // offline, so info finds no player.
        try (TestServer s = new TestServer(dir, "chat-blacklist-kick-enabled: true\nenforcement-mode: enforce\nkick-enabled: true\n")) {
            String out = s.run("join P", "chat P dupe me", "aegis info P");
            assertTrue(out.contains("P was kicked: You cannot use this command."));
            assertTrue(out.contains("Kick count for P is now 1"));
            assertTrue(out.contains("Player not found."));
        }
    }

    @Test
    void warnModeFlagsOnScoreAndDistinctChecksButNeverKicks() throws Exception {
        try (TestServer s = new TestServer(dir, "enforcement-mode: warn\nkick-enabled: true\nflag-threshold: 2\nkick-flag-count: 1\n")) {
            // Two Reach hits at weight 1 give score 2.00, which reaches flag-threshold 2, but only
            // 1 of 2 distinct checks is met, so P is not flagged yet.
            String out = s.run(ADMIN, "join P ; join V ; move V 5 64 0 ; attack P V ; attack P V");
            assertTrue(out.contains("P -> Reach (+1.0) score=2.00 distinct=1/2 flagThreshold=2.0"));
            assertFalse(out.contains("flagged"));
            // Six shots add FastBow as a second distinct check, and the score of 3.00 flags P;
            // info still finds P because warn mode does not kick, even with kick-flag-count 1.
            out = s.run("shoot P" + " ; shoot P".repeat(5), "aegis info P");
            assertTrue(out.contains("[to Admin] [AegisAC] P flagged as suspicious (score=3.00)."));
            assertTrue(out.contains("[to Admin] [AegisAC] [WARN MODE] Candidate: P -> score=3.00 flags=1"));
            assertTrue(out.contains("AegisAC info for: P"));
        }
    }

    @Test
    void enforceModeKicksAndBansAtTheKickLimit() throws Exception {
        try (TestServer s = new TestServer(dir, ENFORCE + "ban:\n  enabled: true\n  kicks-to-ban: 2\n")) {
            // Round one: the two checks flag and kick P; after rejoining, P's score and flags are
            // 0 and a kick count of 1 is saved under P's uuid.
            String out = s.run(ADMIN, TWO_CHECKS, "join P ; aegis info P");
            assertTrue(out.contains("P was kicked: [AegisAC] Unfair Advantage"));
            assertTrue(out.contains("Score: 0.00  Flags: 0  Kicks: 1"));
            assertTrue(s.file("config.yml").contains("kick-counts:\n  " + uuid("P") + ": 1"));
            // Round two is the second kick, which meets kicks-to-ban 2, so P is banned and the
            // next join is refused.
            out = s.run("wait 40", TWO_CHECKS, "join P");
            assertTrue(out.contains("[to Admin] [AegisAC] P was banned for 7 day(s): Unfair Advantage"));
            assertTrue(out.contains("P may not join: banned: Unfair Advantage"));
        }
    }

    @Test
    void exemptPlayersGetNoViolation() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // A has the bypass permission, B is in creative, C may fly and D sits in a vehicle;
            // all of them hit V at x 5 as P does, but only P gets a Reach alert.
            String out = s.run(ADMIN, "join P ; join A ; join B ; join C ; join D ; join V ; move V 5 64 0",
                    "perm A aegis.bypass ; gamemode B creative ; set C allowflight on ; set D vehicle on",
                    "attack P V ; attack A V ; attack B V ; attack C V ; attack D V");
            assertTrue(out.contains("[SOFT] P -> Reach"));
            for (String exempt : List.of("A", "B", "C", "D")) assertFalse(out.contains("[SOFT] " + exempt), exempt);
        }
    }

    @Test
    void decayLowersTheScoreEachIntervalAndClearsChecksAtZero() throws Exception {
        // Decay runs every second here: one warn-mode Reach hit gives score 1.00, which reads 0.50
        // after the first wait and 0.00 after the second, when Reach also leaves the active
        // detections.
        try (TestServer s = new TestServer(dir, "enforcement-mode: warn\ndecay-interval-seconds: 1\n")) {
            String out = s.run("join P ; join V ; move V 5 64 0 ; attack P V ; wait 20", "aegis info P ; wait 20", "aegis info P");
            assertTrue(out.contains("Score: 0.50  Flags: 0  Kicks: 0\n[to CONSOLE] Active detections: Reach"), out);
            assertTrue(out.contains("Score: 0.00  Flags: 0  Kicks: 0\n[to CONSOLE] Active detections: none"), out);
        }
    }

    @Test
    void pingRelaxesTheSpeedLimit() throws Exception {
        try (TestServer s = new TestServer(dir, null)) {
            // P and Q take the same 0.55-block steps, 5 blocks apart on z; only Q has ping 800,
            // and only P gets the Speed alert.
            String out = s.run(ADMIN, "join P ; join Q ; ping Q 800", "move P 0 64 0 ; move Q 0 64 5", "move P 0.55 64 0 ; move Q 0.55 64 5", "move P 1.1 64 0 ; move Q 1.1 64 5",
                    "move P 1.65 64 0 ; move Q 1.65 64 5", "move P 2.2 64 0 ; move Q 2.2 64 5");
            assertTrue(out.contains("[SOFT] P -> Speed"), out);
            assertFalse(out.contains("[SOFT] Q -> Speed"), out);
        }
    }
}
