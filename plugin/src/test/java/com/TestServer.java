package com;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** The stand-in server of stubs/ on a test's folder, with the plug-in from the build's classes. */
final class TestServer implements AutoCloseable {
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInServer server;
    private final Path folder;
    private int seen;

    /** Settings, where given, are written to the plug-in's config.yml before it starts. */
    TestServer(Path folder, String settings) throws Exception {
        this.folder = folder;
        if (settings != null) {
            Files.createDirectories(folder.resolve("plugins/AegisAC"));
            Files.writeString(folder.resolve("plugins/AegisAC/config.yml"), settings);
        }
        server = new StandInServer(folder.toFile(), new File("target/classes"), output::add);
        server.start();
    }

    /** Plays console lines, one a tick, and returns what the server printed since the last call, or since the start. */
    String run(String... lines) throws InterruptedException {
        server.run(lines);
        synchronized (output) {
            int from = seen;
            seen = output.size();
            return String.join("\n", output.subList(from, seen));
        }
    }

    /** A file of the plug-in's data folder. */
    String file(String name) throws Exception {
        return Files.readString(folder.resolve("plugins/AegisAC/" + name));
    }

    @Override
    public void close() throws InterruptedException {
        server.run("stop");
    }
}
