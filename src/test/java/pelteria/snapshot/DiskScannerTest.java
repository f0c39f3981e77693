/*
 * Drives the DiskScanner plug-in by typing command lines into a fresh Server for each test, with
 * every message sent to a sender collected in the heard queue. Each test then waits for an exact
 * number of replies with replies, since they arrive from another thread, and assertQuiet checks
 * that nothing more follows.
 */
package pelteria.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.Sound;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

// Typed lines run through the stand-in server, which loads the plug-in from plugin.yml.
class DiskScannerTest {
    /**
     * Every successful scan in these tests answers with this line first.
     */
    static final String HEADER = "§a=== DiskScanner (1.8-replace2) by §eQuillwright§a ===";

    @TempDir
    Path dir;
    Server server;
    BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * A Console is an operator, so its scans pass the permission check.
     */
    Server.Console console = new Server.Console(heard::add);

    @BeforeEach
    void start() throws Exception {
        server = new Server();
    }

    @Test
    void loadsFromPluginYmlAndTakesScan() throws Exception {
        assertInstanceOf(DiskScanner.class, server.plugin);
        // Server strips the leading slash, so "/scan" and "scan" reach the plug-in alike.
        server.run(console, "/scan " + dir + " 0");
        assertEquals(HEADER, replies(2).get(0));
    }

    @Test
    void consoleScanListsLevelsLargestFirst() throws Exception {
        write(dir.resolve("root.bin"), 512);
        write(dir.resolve("a/a.bin"), 1536);
        write(dir.resolve("a/c/c.bin"), 100);
        write(dir.resolve("b/b.bin"), 2048);
        server.run(console, "scan " + dir + " 1");
        // The expected shares add up 512 + 1536 + 2048 = 4096 bytes, so b is 2048/4096 = 50.0% and
        // root is 512/4096 = 12.5%; the 100 bytes of c.bin, one level deeper, are not in these
        // figures.
        assertEquals(List.of(HEADER,
                "§f2.0 KB - §e" + dir + "/b §f- 50.0%",
                "§f1.5 KB - §e" + dir + "/a §f- 37.5%",
                "§f512.0 bytes - §e" + dir + " §f- 12.5%"), replies(4));
    }

    @Test
    void starStandsForHomeContainer() throws Exception {
        Path home = Path.of("/home/container");
        // made stays null when the directory already exists, so the finally block deletes only
        // what this test created.
        Path made = Files.exists(home) ? null : Files.createDirectories(home);
        Path folder = Files.createTempDirectory(home, "scan");
        try {
            server.run(console, "scan */" + folder.getFileName() + " 0");
            assertTrue(replies(2).get(1).contains("§e*/" + folder.getFileName() + " "));
        } finally {
            Files.delete(folder);
            if (made != null) {
                Files.delete(made);
            }
        }
    }

    @Test
    void onlyOperatorPlayersMayScan() throws Exception {
        server.run(new Server.Gamer("Alex", false, heard::add), "scan " + dir + " 0");
        // A non-operator gets exactly this one line and nothing after it.
        assertEquals(List.of("Alex: §cYou do not have permission to use this command."), replies(1));
        assertQuiet();

        server.run(new Server.Gamer("Alex", true, heard::add), "scan " + dir + " 0");
        assertEquals(List.of("Alex: hears " + Sound.ENTITY_EXPERIENCE_ORB_PICKUP, "Alex: " + HEADER), replies(3).subList(0, 2));
    }

    @Test
    void mistakesAtThePrompt() throws Exception {
        server.run(console, "scan " + dir);
        // The second line is the usage from plugin.yml, which Server sends because onCommand
        // returned false.
        assertEquals(List.of("Usage: /scan <path> <max_levels>", "/scan <path> <max_levels>"), replies(2));

        server.run(console, "scan " + dir.resolve("missing") + " 1");
        String error = replies(1).get(0);
        assertTrue(error.startsWith("Error: ") && error.endsWith("Invalid path"), error);

        server.run(console, "scan " + dir + " x");
        assertEquals(List.of("/scan <path> <max_levels>"), replies(1));
        assertQuiet();
    }

    @Test
    void queuedScansReplyAfterDisable() throws Exception {
        // More scans than pool threads, so that some are still queued at the disable.
        for (int i = 0; i < 20; i++) {
            server.run(console, "scan " + dir + " 0");
        }
        server.plugin.onDisable();
        // Twenty scans of two lines each make 40 replies; replies fails if any queued scan is
        // dropped by onDisable.
        replies(40);
    }

    @Test
    void negativeLevelsListNothingAndMegabytesShowAsMB() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(dir.resolve("big.bin").toFile(), "rw")) {
            // 3 × 1024 × 1024 = 3145728 bytes, which the scan should show as 3.0 MB.
            file.setLength(3 * 1024 * 1024);
        }
        // With -1 levels the header is the only reply.
        server.run(console, "scan " + dir + " -1");
        assertEquals(List.of(HEADER), replies(1));
        assertQuiet();

        server.run(console, "scan " + dir + " 0");
        assertEquals(List.of(HEADER, "§f3.0 MB - §e" + dir + " §f- 100.0%"), replies(2));
    }

    static void write(Path file, int bytes) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[bytes]);
    }

    // Replies come from the plug-in's pool thread, so they are awaited.
    List<String> replies(int count) throws Exception {
        List<String> lines = new ArrayList<>();
        while (lines.size() < count) {
            // poll returns null after 10 seconds, and the message then shows the lines heard so
            // far.
            String line = heard.poll(10, TimeUnit.SECONDS);
            assertNotNull(line, "no reply after " + lines);
            lines.add(line);
        }
        return lines;
    }

    void assertQuiet() throws Exception {
        // Any reply within 300 milliseconds fails the test.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }
}
