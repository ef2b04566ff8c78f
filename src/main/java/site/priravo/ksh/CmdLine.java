/*
 * Builds an Apache Commons CLI definition from short spec strings, parses argv against it, and
 * answers questions about options and positional arguments. define turns each spec string into
 * options, positional names and a required-argument count held on a CmdLineDef. CmdLineDef.parse
 * runs DefaultParser with stopAtNonOption set to true and wraps the result together with its
 * definition. Positional arguments can then be read by index or by the names the definition
 * declared. checkHelp uses the required count and the recorded help option to print usage and end
 * the process.
 */
package site.priravo.ksh;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import kalang.annotation.Nonnull;
import kalang.annotation.Nullable;
import kalang.mixin.CollectionMixin;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CmdLine {
    
    private CommandLine commandLine;
    private CmdLineDef cmdLineDef;
    /**
     * Positional arguments are captured once in the constructor and the index-based getters read
     * this array, while getArguments asks the CommandLine again.
     */
    private String[] args;

    public CmdLine(@Nonnull CommandLine commandLine, @Nonnull CmdLineDef cmdLineDef) {
        this.commandLine = commandLine;
        this.cmdLineDef = cmdLineDef;
        this.args = commandLine.getArgs();
    }
    
    @Nonnull
    public static CmdLine defineAndParse(@Nonnull String appName,
                                         @Nonnull String[] options,
                                         @Nonnull String[] args) throws ParseException {
        // The definition is rebuilt on every call, so a malformed spec string throws
        // IllegalArgumentException before any argv is parsed.
        var cmdLineDef = define(appName, options);
        return cmdLineDef.parse(args);
    }

    @Nonnull
    public static CmdLineDef define(@Nonnull String appName,
                                    @Nonnull String[] options){
        var cmdLineDef = new CmdLineDef(appName);
        // Specs are applied in order, and the setters overwrite, so a later "#" spec replaces the
        // names and required count of an earlier one.
        for(var op:options){
            processOption(cmdLineDef,op);
        }
        return cmdLineDef;
    }

    @Nonnull
    public String getOptionValue(@Nonnull String opt, @Nonnull String defaultValue) {
        return commandLine.getOptionValue(opt, defaultValue);
    }

    @Nullable
    public String getOptionValue(@Nonnull String opt) {
        return commandLine.getOptionValue(opt);
    }

    public boolean hasOption(@Nonnull String opt) {
        return commandLine.hasOption(opt);
    }

    @Nonnull
    public String getArgument(int index, @Nonnull String defaultValue) {
        // Only the upper bound is checked, so a negative index still throws
        // ArrayIndexOutOfBoundsException.
        return index < args.length ? args[index] : defaultValue;
    }
    
    @Nonnull
    public String getArgument(@Nonnull String name, @Nonnull String defaultValue) {
        // An undeclared name throws IllegalArgumentException from getArgIdxByName rather than
        // falling back to the default.
        var index = getArgIdxByName(name);
        return index < args.length ? args[index] : defaultValue;
    }

    @Nonnull
    public String getArgument(int index) {
        // There is no bounds check, so an index at or past args.length throws
        // ArrayIndexOutOfBoundsException.
        return args[index];
    }

    @Nonnull
    public String getArgument(@Nonnull String name) {
        return getArgument(getArgIdxByName(name));
    }

    public boolean hasArgument(int index) {
        return index<args.length;
    }

    public boolean hasArgument(@Nonnull String name){
        return hasArgument(getArgIdxByName(name));
    }
    
    @Nonnull
    public String[] getArguments(){
        return commandLine.getArgs();
    }
    
    public boolean validate() {
        String[] args = getArguments();
        // This is only a lower bound, so positional arguments beyond the declared names still
        // pass.
        return args.length >= cmdLineDef.getRequiredArgCount();
    }
    
    /**
     * Validation runs before the help check, so when required positionals are missing, usage goes
     * to stderr and the process exits with the given code even if help was requested. Both
     * branches call System.exit, so nothing after this call runs in those cases.
     */
    public void checkHelp(int exitCodeForInvalidArg){
        if(!validate()){
            System.err.println(cmdLineDef.format());
            System.exit(exitCodeForInvalidArg);
        }
        String helpOptName = cmdLineDef.getHelpOptionName();
        if(!helpOptName.isEmpty() && hasOption(helpOptName)){
            System.out.println(cmdLineDef.format());
            System.exit(0);
        }
    }
    
    private int getArgIdxByName(@Nonnull String name){
        var argNames = cmdLineDef.getArgNames();
        // A name's position in the declared list is its positional index, so with "#src dst?" the
        // name "dst" maps to index 1.
        var idx = CollectionMixin.asList(argNames).indexOf(name);
        if(idx<0){
            throw new IllegalArgumentException("unkonw argument name:"+name);
        }
        return idx;
    }

    private static void processOption(@Nonnull CmdLineDef cmdLineDef, @Nonnull String option){
        if(option.startsWith("@")){
            // alias
            processAlias(cmdLineDef,option.substring(1));
        }else if(option.startsWith("#")){
            // define args
            var args = option.substring(1).split(" ");
            // isRequired stays false once an optional name is seen, so every later name counts as
            // optional. For "#a b? c" the names are a, b, c and requiredArgCount is 1. A bare "#"
            // splits into one empty name, which is counted as required.
            var isRequired = true;
            var argNames = new String[args.length];
            var requiredArgCount = 0;
            for(var idx=0;idx<args.length;idx++){
                var arg = args[idx];
                isRequired = isRequired && !arg.endsWith("?");
                requiredArgCount = requiredArgCount + (isRequired? 1:0);
                var argName = arg;
                if(arg.endsWith("?")){
                    argName = arg.substring(0,arg.length()-1);
                }
                argNames[idx] = argName;
            }
            cmdLineDef.setArgNames(argNames);
            cmdLineDef.setRequiredArgCount(requiredArgCount);
        }else if(option.startsWith("-")){
            // process option
            var shortArg = "";
            var longArg = "";
            // For "-v --verbose $ text", the short part "v" is split off first and the rest is
            // "--verbose $ text", then the long part "verbose" leaves "$ text", which sets hasArg
            // with the description "text". With no space after a name, parts[1] throws
            // ArrayIndexOutOfBoundsException, and a lone "-" makes charAt(1) throw
            // StringIndexOutOfBoundsException.
            if(option.charAt(1)!='-'){
                String[] parts = option.split(" ", 2);
                shortArg = parts[0].substring(1);
                option = parts[1];
            }
            if(option.startsWith("--")){
                String[] parts = option.split(" ", 2);
                longArg = parts[0].substring(2);
                option = parts[1];
            }
            // The marker must be "$" followed by a space; a description that starts with "$" but
            // no space is kept whole as text.
            boolean hasArg = option.startsWith("$ ");
            var desc = hasArg?option.substring(2):option;
            // Empty short or long names are passed to Options.addOption as null rather than as
            // empty strings.
            cmdLineDef.add(shortArg.isEmpty()?null:shortArg,longArg.isEmpty()?null:longArg,hasArg,desc);
        }else{
            throw new IllegalArgumentException("invalid option:"+option);
        }
    }
    
    /**
     * "help" is the only recognized alias. It registers -h/--help and also records "help" as the
     * option name that checkHelp looks up.
     */
    private static void processAlias(@Nonnull CmdLineDef cmdLineDef,@Nonnull String alias){
        if(Objects.equals(alias,"help")){
            cmdLineDef.setHelpOptionName("help");
            cmdLineDef.add("h","help",false,"show this help message");
        }else{
            throw new IllegalArgumentException("unknown alias:"+alias);
        }
    }
    
    /**
     * Mutable holder for the Options, positional names, required count and help-option name that
     * define fills in. parse and format both read it, so changing it after parsing still affects
     * later usage text.
     */
    public static class CmdLineDef{
        private Options options;
        private String appName;
        private String header;
        private String footer;
        private String[] argNames;
        private int requiredArgCount;
        private String helpOptionName;
        /**
         * Nothing in CmdLineDef changes this, so help text wraps at HelpFormatter.DEFAULT_WIDTH.
         */
        private int width = HelpFormatter.DEFAULT_WIDTH;
        
        public CmdLineDef(@Nonnull String appName) {
             this(appName, null, null);
        }

        public CmdLineDef(@Nonnull String appName, @Nullable String header, @Nullable String footer) {
            argNames = new String[0];
            // An empty name means there is no help option, which checkHelp tests with isEmpty
            // before querying the command line.
            helpOptionName = "";
            options = new Options();
            this.appName = appName;
            this.header = header;
            this.footer = footer;
        }
        
        @Nonnull
        public CmdLineDef add(@Nonnull String opt, @Nonnull String description){
            options.addOption(opt, description);
            return this;
        }
        
        @Nonnull
        public CmdLineDef add(@Nonnull String opt, boolean hasArg, @Nonnull String description){
            options.addOption(opt, hasArg, description);
            return this;
        }
        
        @Nonnull
        public CmdLineDef add(@Nullable String opt, @Nullable String longOpt, boolean hasArg, @Nonnull String description){
            options.addOption(opt, longOpt, hasArg, description);
            return this;
        }
        
        @Nonnull
        public CmdLine parse(@Nonnull String[] args) throws ParseException {
            var parser = new DefaultParser();
            // stopAtNonOption is true, so parsing stops at the first non-option token, and
            // everything after it, including tokens that look like options, becomes a positional
            // argument.
            return new CmdLine(parser.parse(options, args,true),this);
        }
        
        @Nonnull
        public String format(){
            StringWriter stringWriter = new StringWriter();
            PrintWriter pw = new PrintWriter(stringWriter);
            HelpFormatter formatter = new HelpFormatter();
            var syntaxBuilder = new StringBuilder();
            syntaxBuilder.append(appName);
            // The " [options]" marker is added only when at least one option is registered.
            if(!options.getOptions().isEmpty()){
                syntaxBuilder.append(" [options]");
            }
            for(var idx=0;idx<argNames.length;idx++){
                var argName = argNames[idx];
                // Names at or past requiredArgCount are bracketed, so [src, dst] with
                // requiredArgCount 1 and some options gives "app [options] src [dst]".
                if(idx>=requiredArgCount){
                    syntaxBuilder.append(" [").append(argName).append("]");
                }else{
                    syntaxBuilder.append(" ").append(argName);
                }
            }
            var syntax = syntaxBuilder.toString();
            // autoUsage is false, so the usage line printed is exactly the built syntax string
            // rather than one generated from the options.
            formatter.printHelp(pw, width, syntax, header, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, footer, false);        
            return stringWriter.toString();
        }
        
        @Nonnull
        public String getAppName() {
            return appName;
        }

        public void setAppName(@Nonnull String appName) {
            this.appName = appName;
        }

        @Nullable
        public String getHeader() {
            return header;
        }

        public void setHeader(@Nullable String header) {
            this.header = header;
        }

        @Nullable
        public String getFooter() {
            return footer;
        }

        public void setFooter(@Nullable String footer) {
            this.footer = footer;
        }

        @Nonnull
        public String[] getArgNames() {
            // The internal array is returned, so a caller writing into it changes the definition.
            return argNames;
        }

        public void setArgNames(@Nonnull String[] argNames) {
            this.argNames = argNames;
        }
        
        public int getRequiredArgCount() {
            return requiredArgCount;
        }

        public void setRequiredArgCount(int requiredArgCount) {
            this.requiredArgCount = requiredArgCount;
        }

        @Nonnull
        public String getHelpOptionName() {
            return helpOptionName;
        }

        public void setHelpOptionName(@Nonnull String helpOptionName) {
            this.helpOptionName = helpOptionName;
        }

    }

    
}
