package kd.hr.hrptc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.mvc.ScriptHost;

/**
 * Runs a script through the start on the example data (or data of its own) and gives back what it
 * printed; anything logged to stderr, or a command's error, fails the test.
 */
public final class HostScript {
    private HostScript() {
    }

    public static String run(String script) {
        return run(exampleData(), script);
    }

    public static String run(String data, String script) {
        String[] result = runLogging(data, script);
        assertEquals("", result[1], "stderr");
        assertFalse(result[0].contains("error:"), result[0]);
        return result[0];
    }

    /** Runs a script whose errors are expected: what it printed, then what went to stderr. */
    public static String[] runLogging(String data, String script) {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
        try {
            return new String[]{ScriptHost.run(data, script), errors.toString(StandardCharsets.UTF_8)};
        } finally {
            System.setErr(err);
        }
    }

    /** The example data with rows put first into a table. */
    public static String with(String table, String rows) {
        return exampleData().replace("\"" + table + "\": [", "\"" + table + "\": [" + rows + ",");
    }

    public static String exampleData() {
        try {
            return Files.readString(Path.of("examples/data.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
