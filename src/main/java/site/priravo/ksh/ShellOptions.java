/*
 * Parses argv with Commons CLI against options and positional names set on a Builder, and reports
 * failures as a flag and a message instead of throwing. Builder.build runs DefaultParser with
 * stopAtNonOption false and marks an error when fewer positionals arrive than there are required
 * names. On a ParseException it substitutes an empty ShellCommandLine. The resulting ShellOptions
 * answers option and argument queries and renders usage text through its Builder's format.
 */
package site.priravo.ksh;

import java.io.PrintWriter;
import java.io.StringWriter;

import kalang.annotation.Nonnull;
import kalang.annotation.Nullable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ShellOptions {

    private CommandLine commandLine;
    private Builder builder;
    private String[] args;
    /**
     * hasError and error are set together by build: "invalid args" when too few positionals
     * arrive, the parser's message when parsing fails, and an empty string otherwise.
     */
    private final boolean hasError;
    private final String error;

    public ShellOptions(@Nonnull CommandLine commandLine, @Nonnull Builder builder, boolean hasError, @Nonnull String error) {
        this.commandLine = commandLine;
        this.builder = builder;
        this.args = commandLine.getArgs();
        this.hasError = hasError;
        this.error = error;
    }

    @Nonnull
    public String getOption(@Nonnull String opt, @Nonnull String defaultValue) {
        return commandLine.getOptionValue(opt, defaultValue);
    }

    /**
     * Presence is checked first, so an absent option yields an empty string instead of the null
     * that getOptionValue returns for it.
     */
    @Nonnull
    public String getOption(@Nonnull String opt) {
        if (!hasOption(opt)) {
            return "";
        }
        return commandLine.getOptionValue(opt);

    }

    public boolean hasOption(@Nonnull String opt) {
        return commandLine.hasOption(opt);
    }

    @Nonnull
    public String getArg(int index, @Nonnull String defaultValue) {
        // Only the upper bound is checked, so a negative index throws
        // ArrayIndexOutOfBoundsException.
        return index < args.length ? args[index] : defaultValue;
    }

    @Nonnull
    public String getArg(int index) {
        return args[index];
    }

    public boolean hasArg(int index) {
        return index < args.length;
    }

    @Nonnull
    public String[] getArgs(){
        return commandLine.getArgs();
    }

    @Nonnull
    public String getUsage() {
        // Usage is rendered from the builder's current state, so builder calls made after build
        // change this text.
        return builder.format();
    }

    public boolean hasError() {
        return this.hasError;
    }

    @Nonnull
    public static Builder newBuilder(@Nonnull String appName) {
        return new ShellOptions.Builder(appName);
    }

    /**
     * The fluent setters accumulate state. build can be called repeatedly with different argv, and
     * every result shares this builder.
     */
    public static class Builder {

        private Options options;
        private String[] requiredArgs;
        private String[] optionalArgs;
        private String appName;
        private String header;
        private String footer;
        private int width = HelpFormatter.DEFAULT_WIDTH;

        public Builder(@Nonnull String appName) {
            this.options = new Options();
            this.optionalArgs = new String[0];
            this.requiredArgs = new String[0];
            this.appName = appName;
        }

        @Nonnull
        public Builder option(@Nonnull String opt, @Nonnull String description) {
            options.addOption(opt, description);
            return this;
        }

        @Nonnull
        public Builder option(@Nonnull String opt, boolean hasArg, @Nonnull String description) {
            options.addOption(opt, hasArg, description);
            return this;
        }

        /**
         * A null short name lets an option exist only in its long form.
         */
        @Nonnull
        public Builder option(@Nullable String opt, @Nonnull String longOpt, boolean hasArg, @Nonnull String description) {
            options.addOption(opt, longOpt, hasArg, description);
            return this;
        }

        @Nonnull
        public Builder args(@Nonnull String[] requiredArgs, @Nonnull String[] optionalArgs) {
            this.requiredArgs = requiredArgs;
            this.optionalArgs = optionalArgs;
            return this;
        }

        @Nonnull
        public Builder args(@Nonnull String[] requiredArgs) {
            // Any optional names set earlier are replaced with an empty array.
            return args(requiredArgs, new String[0]);
        }

        @Nonnull
        public Builder width(int width) {
            this.width = width;
            return this;
        }
        
        @Nonnull
        public Builder header(@Nonnull String header) {
            this.header = header;
            return this;
        }
        
        @Nonnull
        public Builder footer(@Nonnull String footer) {
            this.footer = footer;
            return this;
        }
        
        @Nonnull
        public ShellOptions build(@Nonnull String[] args) {
            var parser = new DefaultParser();
            try {
                // With stopAtNonOption false, an unrecognized option token fails the parse instead
                // of becoming a positional, and options that appear after positionals are still
                // recognized.
                var cli = parser.parse(options, args, false);
                var parsedArgs = cli.getArgs();
                // Only the required count is enforced, so extra positionals beyond the required
                // and optional names are accepted.
                if (parsedArgs.length < requiredArgs.length) {
                    return new ShellOptions(cli, this, true, "invalid args");
                }
                return new ShellOptions(cli, this, false, "");
            } catch (ParseException ex) {
                // An empty ShellCommandLine carries no options or arguments, so after a failed
                // parse hasOption is false and getArgs is empty.
                return new ShellOptions(new ShellCommandLine(), this, true, ex.getMessage());
            }
        }

        @Nonnull
        public String format() {
            var usageSyntaxBuilder = new StringBuilder();
            // " [options]" is always appended, even when no option is registered.
            usageSyntaxBuilder.append(appName).append(" [options]");
            for (String requiredArg : requiredArgs) {
                usageSyntaxBuilder.append(" ").append(requiredArg);
            }
            // All optional names share one bracket, and setLength drops the trailing space, so
            // required [in] with optional [out, log] gives "app [options] in [out log]".
            if (optionalArgs.length != 0) {
                usageSyntaxBuilder.append(" [");
                for (String optionalArg : optionalArgs) {
                    usageSyntaxBuilder.append(optionalArg).append(" ");
                }
                usageSyntaxBuilder.setLength(usageSyntaxBuilder.length() - 1);
                usageSyntaxBuilder.append("]");
            }
            var usageSyntax = usageSyntaxBuilder.toString();
            StringWriter stringWriter = new StringWriter();
            PrintWriter pw = new PrintWriter(stringWriter);
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(pw, width, usageSyntax, header, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, footer, false);
            return stringWriter.toString();
        }
    }
    
    /**
     * The subclass exists so build can create an empty CommandLine through its protected
     * constructor.
     */
    public static class ShellCommandLine extends CommandLine{
        protected ShellCommandLine() {
        }
    }

    /**
     * Returns an empty string when build found no error.
     */
    @Nonnull
    public final String getError() {
        return error;
    }
}
