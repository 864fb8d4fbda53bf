/*
 * Holds the immutable outcome of a shell command: exit code, combined output, and separate
 * standard output and error text. Instances are built only through the private constructor,
 * reached via the no-argument default, clone or withExitCode, so existing results are never
 * changed.
 */
package Common;

public class ShellResult {
    private final int __ExitCode;
    private final String __Output;
    private final String __StdOut;
    private final String __StdErr;
    
    private ShellResult(int exitCode, String output, String stdOut, String stdErr) {        
        this.__Output = output;
        this.__StdOut = stdOut;
        this.__StdErr = stdErr;
        this.__ExitCode = exitCode;
    }
    
    //Default/empty result (with zero exit code)
    public ShellResult() {        
        this(0, "", "", "");
    }
    
    /**
     * Unlike Object.clone, this ignores the current fields and builds a new result from all four
     * arguments.
     */
    public ShellResult clone(int exitCode, String output, String stdOut, String stdErr) {
        return new ShellResult(exitCode, output, stdOut, stdErr);
    }

    /**
     * Keeps the three texts and replaces only the code, so a default result given 1 has empty
     * strings and exit code 1.
     */
    public ShellResult withExitCode(int exitCode) {
        return new ShellResult(exitCode, this.Output(), this.StdOut(), this.StdErr());
    }
    
    public String Output() {
        return this.__Output;
    }
    
    public String TrimmedOutput() {
        return this.__Output.trim();
    }
    
    public String StdOut() {
        return this.__StdOut;
    }
    
    public String StdErr() {
        return this.__StdErr;
    }
    
    public int ExitCode() {
        return this.__ExitCode;
    }
}
