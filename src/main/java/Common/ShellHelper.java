/*
 * Runs external commands and gathers their exit code and output into a ShellResult. A command goes
 * one of three ways: through bash -c, straight to ProcessBuilder as an argument list, or through
 * Runtime.exec with a runner prefix. Every path drains stdout and stderr fully before it waits for
 * the exit code. Interruption and I/O failure are logged and turned into a result rather than
 * thrown.
 */
package Common;

import com.google.common.util.concurrent.Futures;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.FutureTask;

public class ShellHelper {
    
    /**
     * Standard output and standard error stay on separate pipes here, since the builder's error
     * redirection is left off.
     */
    private static Process GetShellProcess(String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(command);
                
        return builder.start();
    }
    
    /**
     * Reads until the end of the stream and puts NEW_LINE after every line, so line endings come
     * out in one form and a last line without a terminator still gets one; an empty stream gives
     * an empty string.
     */
    private static String ExhaustStream(BufferedReader reader) throws IOException {        
        StringBuilder sb = new StringBuilder();
        String line;
        
        while ((line = reader.readLine()) != null) {
            sb.append(line).append(CommonConstants.NEW_LINE);
        }
        
        return sb.toString();
    }
    
            
    /**
     * stderr is drained on a separate thread while stdout is read on this one, so neither pipe can
     * fill up and stall the child. A failure of the stderr task comes back as IOException from
     * getChecked. The combined output is all of stdout followed by all of stderr, not their real
     * interleaving, and the exit code already in res is carried over.
     */
    private static ShellResult SetShellResultStringOutputs(Process p, ShellResult res) throws IOException {
         try (BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                 BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                FutureTask<String> stdErrTask = new FutureTask<>(() -> ExhaustStream(stdErrReader));
                new Thread(stdErrTask).start();
                String stdOut = ExhaustStream(stdOutReader);
                String stdErr = Futures.getChecked(stdErrTask, IOException.class);
                
                return res.clone(res.ExitCode(), stdOut + stdErr, stdOut, stdErr);
            }
    }
     
    public static ShellResult RunShellCommandFullWithLog(String command) {
        ShellResult res = RunShellCommandFull(command);
        // Logs the exit code line first, then the combined output as a separate entry.
        TalvodorLogger.Write(String.format("command: \"%s\", exit code: %d", command, res.ExitCode()));
        TalvodorLogger.Write(res.Output());
        
        return res;
    }
    
    public static ShellResult RunShellCommandFull(String command) {
        if (command == null || command.length() == 0) {
            throw new IllegalArgumentException("command");
        }
        
        // bash -c lets the command use pipes, redirection and process substitution, which
        // GetLinuxCpuInfo relies on.
        return RunCommandFull("/bin/bash", "-c", command);
    }
    
    //The program and its arguments as they are, with no shell to split or expand them
    public static ShellResult RunCommandFull(String... command) {
        ShellResult result = new ShellResult();
        Process p;
        
        //Try to create and run process with needed command
        try {
            p = GetShellProcess(command);
          
            //Read strings from the process streams first, so the process can't block on a full pipe
            result = SetShellResultStringOutputs(p, result);
          
            //Wait for command finish and get its exit code
            try {
                result = result.withExitCode(p.waitFor());
            } catch (InterruptedException ex) {
                // Kills the child, restores the interrupt flag so callers can still see it, and
                // reports -1 as the exit code.
                p.destroy();
                Thread.currentThread().interrupt();
                result = result.withExitCode(-1);
                TalvodorLogger.WriteError("ShellHelper.RunShellCommand: " + String.join(" ", command) + " - " + ex.toString());
            }
        } catch (IOException ex) {
            result = result.withExitCode(-1);
            TalvodorLogger.WriteCritical("Running of " + String.join(" ", command) + " was unsuccessful: " + ex.toString());
        }
        
        return result;
    }
    
    public static String RunShellCommand(String command) {
        return RunShellCommandFull(command).Output();
    }
    
    public static String RunShellCommandStdOut(String command) {
        return RunShellCommandFull(command).StdOut();
    }
      
    public static ShellResult RunScript(String runner, String command) {        
        if (command == null || command.length() == 0) {
            throw new IllegalArgumentException("command");
        }
        
        ShellResult result = new ShellResult();
        Process p;
        
        //Try to create and run the needed process
        try {
            // Runtime.exec with one string splits it on whitespace with no shell, so a quoted
            // argument containing spaces is broken apart.
            p = Runtime.getRuntime().exec(runner + " " + command);
          
            //Read strings from the process streams first, so the process can't block on a full pipe
            result = SetShellResultStringOutputs(p, result);
          
            //Wait until the process is finished, then get its exit code
            try {
                result = result.withExitCode(p.waitFor());
            } catch (InterruptedException ex) {
                p.destroy();
                Thread.currentThread().interrupt();
                result = result.withExitCode(-1);
                TalvodorLogger.WriteError("ShellHelper.RunScript: " + command + " - " + ex.toString());
            }
        } catch (IOException ex) {
            TalvodorLogger.WriteCritical("Running of " + command + " was unsuccessful: " + ex.toString());
        }
        
        return result;
    }
    
    public static ShellResult RunShScript(String command) {
        return RunScript("/bin/sh", command);
    }
    
    public static ShellResult RunPythonScript(String command) {        
        return RunScript("/usr/bin/python", command);
    }   
}
