/*
 * Tests the ShellOptions builder. It declares options and positional names, builds from argv, then
 * reads options, arguments, errors and usage. Unlike CmdLine, problems are reported through
 * hasError and getError instead of exceptions, and options placed after positionals are still
 * read.
 */
package site.priravo.ksh;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShellOptionsTest {

    /**
     * Declares -v as a flag, -n with a value and the long-only --out with a value; src is required
     * and a, b are optional, as the usage line "src [a b]" shows.
     */
    static ShellOptions.Builder builder() {
        return ShellOptions.newBuilder("app")
                .option("v", "be loud")
                .option("n", true, "count")
                .option(null, "out", true, "target")
                .args(new String[]{"src"}, new String[]{"a", "b"});
    }

    @Test
    void buildsAndReads() {
        var opts = builder().build(new String[]{"-n", "3", "--out", "o", "x", "y"});
        assertFalse(opts.hasError());
        assertEquals("", opts.getError());
        assertEquals("3", opts.getOption("n"));
        assertEquals("o", opts.getOption("out", "d"));
        assertFalse(opts.hasOption("v"));
        // An absent option reads as an empty string, not null.
        assertEquals("", opts.getOption("v"));
        assertEquals("x", opts.getArg(0));
        assertTrue(opts.hasArg(1));
        assertFalse(opts.hasArg(2));
        assertEquals("z", opts.getArg(2, "z"));
        assertArrayEquals(new String[]{"x", "y"}, opts.getArgs());
    }

    @Test
    void readsOptionsAfterPositionalArguments() {
        var opts = builder().build(new String[]{"x", "-v"});
        assertTrue(opts.hasOption("v"));
        assertArrayEquals(new String[]{"x"}, opts.getArgs());
    }

    @Test
    void reportsErrorsWithoutThrowing() {
        // An unknown option sets the error, leaves no positionals, and makes getOption fall back
        // to its default.
        var opts = builder().build(new String[]{"-q", "x"});
        assertTrue(opts.hasError());
        assertEquals("Unrecognized option: -q", opts.getError());
        assertArrayEquals(new String[0], opts.getArgs());
        assertFalse(opts.hasArg(0));
        assertEquals("7", opts.getOption("n", "7"));
        assertEquals("", opts.getOption("n"));

        // -v alone lacks the required src, which gives "invalid args", yet the flag is still
        // recorded.
        opts = builder().build(new String[]{"-v"});
        assertTrue(opts.hasError());
        assertEquals("invalid args", opts.getError());
        assertTrue(opts.hasOption("v"));
    }

    @Test
    void formatsUsage() {
        var usage = builder().header("Copies files.").footer("Report bugs.").width(30)
                .option("l", "a description long enough to wrap at thirty columns").build(new String[0]).getUsage();
        assertTrue(usage.startsWith("usage: app [options] src [a b]" + System.lineSeparator()), usage);
        assertTrue(usage.contains("Copies files."), usage);
        assertTrue(usage.contains("Report bugs."), usage);
        assertTrue(usage.lines().allMatch(l -> l.length() <= 30), usage);

        // With no optional names, the usage line ends at src with no brackets.
        usage = ShellOptions.newBuilder("app").args(new String[]{"src"}).build(new String[0]).getUsage();
        assertEquals("usage: app [options] src", usage.lines().findFirst().get());
    }
}
