/*
 * Runs the plug-in for the tests: each run gets a temporary folder, which may be prepared first
 * with a config.json and a saved player file. play then starts a separate Java process on
 * stubs/target/hytale-server.jar with that folder and target/classes, types the given lines, and
 * returns the whole console output. Static helpers slice and measure that text. The same object
 * can play more than once on one folder, which the restart test uses.
 */
package de.fenmenex.cats;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the README's start command (the stand-in server with target/classes) in a run folder, with typed lines. */
final class StandInRun {
    /** Short intervals for tries; each test adds what it needs. */
    static final String FAST = "\"followCheckIntervalMs\": 200, \"attackIntervalMs\": 100, \"combatTimeoutSeconds\": 2, \"previewDurationSeconds\": 2, \"combatHissIntervalMinMs\": 300, \"combatHissIntervalMaxMs\": 600";
    /**
     * A temporary folder made per run; it holds the config and saved player data between plays.
     */
    final Path run;

    StandInRun(String config) throws IOException {
        run = Files.createTempDirectory("cats-run");
        // Null leaves no config.json, so the plug-in writes its own defaults.
        if (config == null) return;
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.json"), "{" + config + "}");
    }

    Path data() { return run.resolve("mods/Fenmenex_FenmenexCats"); }

    /**
     * The fixed player id ending in 1, matching the playerUuid that seed writes.
     */
    Path playerPath() { return data().resolve("players/00000000-0000-0000-0000-000000000001.json"); }

    String playerFile() throws IOException { return Files.readString(playerPath()); }

    /** Saves the player's cats before the start; id n is c0ffee0n-0000-4000-8000-000000000000. */
    StandInRun seed(String... cats) throws IOException {
        Files.createDirectories(playerPath().getParent());
        Files.writeString(playerPath(), "{\"playerUuid\": \"00000000-0000-0000-0000-000000000001\", \"cats\": [" + String.join(", ", cats) + "]}");
        return this;
    }

    /**
     * For n = 1 the id is c0ffee01-0000-4000-8000-000000000000. Values are put in unescaped, so
     * names must not contain quotes.
     */
    static String cat(int n, String name, String type, String variant, boolean active, long cooldownUntil) {
        return String.format("{\"id\": \"c0ffee0%d-0000-4000-8000-000000000000\", \"name\": \"%s\", \"type\": \"%s\", \"variant\": \"%s\", \"isActive\": %s, \"deathCooldownUntil\": %d}",
            n, name, type, variant, active, cooldownUntil);
    }

    String play(String... lines) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Error output is merged into standard output, so server messages appear in the returned
        // text in order.
        Process p = new ProcessBuilder(java, "-jar", "stubs/target/hytale-server.jar", run.toString(), "target/classes").redirectErrorStream(true).start();
        // "quit" is added after the given lines and input is closed, so the process ends on its
        // own after the last line.
        try (OutputStream in = p.getOutputStream()) { in.write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8)); }
        // Blocks until the process closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return out;
    }

    /** The lines of the last `entities` listing. */
    static String entities(String out) {
        // If no listing exists, lastIndexOf gives -1, which makes substring throw.
        int at = out.lastIndexOf("[entities]");
        int end = out.indexOf("\n> ", at);
        // The listing ends at the next typed prompt, or at the server's stop line when it is the
        // last thing printed.
        return out.substring(at, end < 0 ? out.indexOf("\n[server] stopped", at) : end);
    }

    /** The distance on the ground from (x, z) to entity n of the last listing. */
    static double distance(String out, String n, double x, double z) {
        // Takes the first and third coordinates from the "at (x, y, z)" of the line for entity n.
        Matcher m = Pattern.compile("\n  " + n + " .* at \\((\\S+), \\S+, (\\S+)\\)").matcher(entities(out));
        if (!m.find()) throw new AssertionError("no entity " + n + " in\n" + out);
        return Math.hypot(Double.parseDouble(m.group(1)) - x, Double.parseDouble(m.group(2)) - z);
    }

    /**
     * Splitting with limit -1 keeps trailing empty parts, so matches at the very end still count:
     * "a,b," split on "," gives 3 parts, so 2 matches.
     */
    static int count(String out, String text) { return out.split(Pattern.quote(text), -1).length - 1; }
}
