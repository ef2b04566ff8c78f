/*
 * Exercises CmdLine: building a definition from a spec array, parsing argv, the messages for bad
 * specs and undeclared names, required-argument validation, help handling and usage text. Most
 * tests share SPEC. Because checkHelp ends the JVM, the help cases run HelpMain in a child process
 * through run and check its exit code and captured stdout and stderr.
 */
package site.priravo.ksh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.priravo.ksh.CmdLine.CmdLineDef;

class CmdLineTest {

    static final String[] SPEC = {"@help", "#src dst? extra", "-v --verbose be loud", "--out $ target file", "-n $ count"};

    @Test
    void declaresAndParses() throws Exception {
        // The options are consumed first, so "a" becomes the first positional, src.
        var cmd = CmdLine.defineAndParse("cp", SPEC, new String[]{"-v", "--out", "o.txt", "a"});
        assertTrue(cmd.hasOption("v"));
        assertTrue(cmd.hasOption("verbose"));
        // -n was never given, so it reads as null, or as the supplied default.
        assertFalse(cmd.hasOption("n"));
        assertEquals("o.txt", cmd.getOptionValue("out"));
        assertNull(cmd.getOptionValue("n"));
        assertEquals("5", cmd.getOptionValue("n", "5"));
        assertEquals("a", cmd.getArgument(0));
        assertEquals("a", cmd.getArgument("src"));
        assertTrue(cmd.hasArgument("src"));
        // dst is absent, so lookups by name or by index fall back to the given default.
        assertFalse(cmd.hasArgument("dst"));
        assertEquals("d", cmd.getArgument("dst", "d"));
        assertEquals("x", cmd.getArgument(1, "x"));
        assertArrayEquals(new String[]{"a"}, cmd.getArguments());

        // The add overloads exercised here are (short, description), (short, takesValue,
        // description) and (short, long, takesValue, description); "b" takes "1" as its value.
        var def = new CmdLineDef("t").add("a", "alpha").add("b", true, "beta").add("c", "cee", false, "cee");
        var parsed = def.parse(new String[]{"-a", "-b", "1", "--cee"});
        assertTrue(parsed.hasOption("a"));
        assertEquals("1", parsed.getOptionValue("b"));
        assertTrue(parsed.hasOption("c"));
    }

    @Test
    void stopsReadingOptionsAtFirstNonOption() throws Exception {
        // Option reading stops at the first non-option, so "-v" is taken as the positional dst.
        var cmd = CmdLine.defineAndParse("cp", SPEC, new String[]{"a", "-v"});
        assertFalse(cmd.hasOption("v"));
        assertEquals("-v", cmd.getArgument("dst"));
    }

    @Test
    void rejectsBadSpecsAndUndeclaredNames() throws Exception {
        // A spec line with no recognized leading marker is rejected, and "@version" is not an
        // accepted alias.
        var e = assertThrows(IllegalArgumentException.class, () -> CmdLine.define("t", new String[]{"oops"}));
        assertEquals("invalid option:oops", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> CmdLine.define("t", new String[]{"@version"}));
        assertEquals("unknown alias:version", e.getMessage());
        var cmd = CmdLine.defineAndParse("cp", SPEC, new String[]{"a"});
        // An undeclared name throws even when a default is supplied.
        e = assertThrows(IllegalArgumentException.class, () -> cmd.getArgument("nope", "d"));
        assertEquals("unkonw argument name:nope", e.getMessage());
    }

    @Test
    void validatesRequiredCountAndChecksHelp() throws Exception {
        // "dst?" makes dst and every later name optional, so only src is required.
        var def = CmdLine.define("cp", SPEC);
        // With no arguments the required src is missing, so validate fails; one argument is
        // enough.
        assertFalse(def.parse(new String[0]).validate());
        assertTrue(def.parse(new String[]{"a"}).validate());

        // Help wins even with valid arguments: exit 0, usage on stdout, nothing on stderr.
        var help = run("--help", "a");
        assertEquals(0, help.code);
        assertTrue(help.out.startsWith("usage: cp [options] src [dst] [extra]"), help.out);
        assertEquals("", help.err);

        // Too few arguments: checkHelp exits with the code it was given (3) and writes the usage
        // to stderr.
        var tooFew = run();
        assertEquals(3, tooFew.code);
        assertEquals("", tooFew.out);
        assertTrue(tooFew.err.startsWith("usage: cp"), tooFew.err);

        // Valid arguments without help: checkHelp returns, so main goes on to print "returned".
        var ok = run("a");
        assertEquals(0, ok.code);
        assertEquals("returned", ok.out);
    }

    @Test
    void formatsUsage() {
        var usage = CmdLine.define("cp", SPEC).format();
        assertTrue(usage.startsWith("usage: cp [options] src [dst] [extra]" + System.lineSeparator()), usage);
        assertTrue(usage.contains("-h,--help"), usage);
        assertTrue(usage.contains("-v,--verbose"), usage);

        // An option with only a long name or only a short name must not leave a dangling comma in
        // its usage entry.
        usage = CmdLine.define("t", new String[]{"--out $ target", "--in $ source", "-n $ count"}).format();
        assertTrue(usage.contains("--out <arg>"), usage);
        assertTrue(usage.contains("--in <arg>"), usage);
        assertTrue(usage.contains("-n <arg>"), usage);
        assertFalse(usage.contains("-,") || usage.contains(",--"), usage);

        // The constructor's second and third arguments are a header and a footer that appear in
        // the usage text.
        usage = new CmdLineDef("cp", "Copies files.", "Report bugs.").add("v", "be loud").format();
        assertTrue(usage.contains("Copies files."), usage);
        assertTrue(usage.contains("Report bugs."), usage);
    }

    record Result(int code, String out, String err) {}

    /** Runs HelpMain in a child JVM, because checkHelp ends the JVM. */
    static Result run(String... args) throws Exception {
        // Starts the running JVM's own java binary with the current class path, so the child can
        // load HelpMain and CmdLine.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), HelpMain.class.getName()));
        command.addAll(List.of(args));
        var p = new ProcessBuilder(command).start();
        var out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        var err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Both streams are drained before waitFor, whose return value is the child's exit code.
        return new Result(p.waitFor(), out, err);
    }

    public static class HelpMain {
        public static void main(String[] args) throws Exception {
            CmdLine.defineAndParse("cp", SPEC, args).checkHelp(3);
            System.out.print("returned");
        }
    }
}
