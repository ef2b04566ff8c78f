import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import site.priravo.ksh.CmdLine;
import site.priravo.ksh.util.StreamUtil;

/** A small grep: prints the lines of a file, or of standard input, that contain a pattern. */
public class Grep {

    private static final String[] SPEC = {
        "@help",
        "#pattern file?",
        "-i --ignore-case ignore case",
        "-m --max-count $ stop after this many matching lines"
    };

    public static void main(String[] args) throws Exception {
        // define + parse, as defineAndParse does, keeping the definition for the usage text:
        // checkHelp validates first, so a bare "--help" (no pattern) would go to stderr with code 2.
        var def = CmdLine.define("grep", SPEC);
        var cmd = def.parse(args);
        if (cmd.hasOption("help")) {
            System.out.println(def.format());
            return;
        }
        cmd.checkHelp(2);
        var ignoreCase = cmd.hasOption("ignore-case");
        var max = Integer.parseInt(cmd.getOptionValue("max-count", String.valueOf(Integer.MAX_VALUE)));
        var pattern = cmd.getArgument("pattern");
        String text;
        try (InputStream in = cmd.hasArgument("file") ? new FileInputStream(cmd.getArgument("file")) : System.in) {
            text = StreamUtil.readToString(in, "UTF-8");
        }
        if (ignoreCase) {
            pattern = pattern.toLowerCase(Locale.ROOT);
        }
        var count = 0;
        for (var line : text.split("\\R")) {
            if (count >= max) {
                break;
            }
            if ((ignoreCase ? line.toLowerCase(Locale.ROOT) : line).contains(pattern)) {
                System.out.println(line);
                count++;
            }
        }
    }
}
