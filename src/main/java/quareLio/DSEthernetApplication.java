/*
 * Console entry point for the DiskSense firmware: it reads the version once when the class loads,
 * then runs a loop on standard input that starts and stops the device services. RunServer wraps
 * System.in and System.out, stores the writer in __MainWriter and calls Start once before reading
 * commands. Start and Stop write to that writer, so they can only run after RunServer has created
 * it. Start clears the temp folder, prepares GPIO, wires a DSEthernetRouter and a DrivesMediator
 * into UnitCore and launches Server. Stop shuts UnitCore and Server down, and __IsStarted decides
 * which of the start and stop commands are acted on.
 */
package quareLio;

import DalmeTix.GPIO.GPIOMediator;

import Common.TalvodorLogger;
import Common.CommonConstants;
import Common.Helper;

import Communication.NetworkHelper;
import Communication.Tcp.TcpCommunicationException;

import MeltaNix.DrivesMediator;
import MeltaNix.UnitCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Objects;

import server.Server;

public class DSEthernetApplication 
{
    private static final String STOP_COMMAND = "stop";
    private static final String START_COMMAND = "start";
    private static final String EXIT_COMMAND = "exit";
    
    /**
     * Set only by the static block; Start passes it to Server and RunServer prints it in the
     * banner.
     */
    private static String __Version;
    
    /**
     * Set at the end of a successful UnitCore setup in Start and cleared by Stop.
     */
    private boolean __IsStarted;
    /**
     * Null until RunServer assigns it.
     */
    private BufferedWriter __MainWriter;
    
    
    static
    {
        // A missing file leaves the not-found message in __Version. That message has no dots, so
        // the check at the end rejects it and class initialisation fails.
        String applicationPath = GetApplicationPath();
        File file = new File(applicationPath + "/" + CommonConstants.VERSION_FILE_NAME);
        if (!file.exists())
        {
            String message = "Version file is not found!"; 
            TalvodorLogger.WriteCritical(message);
            __Version = message;
        }
        else
        {
            try (FileReader reader = new FileReader(file))
            {
                // The whole file is read in one call; a trailing newline stays part of the
                // version, so "1.4.2\n" still splits into three parts.
                char[] buffer = new char[(int)file.length()];
                reader.read(buffer, 0, buffer.length);
                __Version = new String(buffer);
            }
            catch (IOException ex)
            {
                TalvodorLogger.WriteCritical(ex);
            }
        }
        
        // Also catches a read failure, which leaves __Version null. For example, "1.4" gives two
        // parts and throws.
        if (__Version == null || __Version.split("[.]").length != 3)
        {
            throw new UnsupportedOperationException("Version must contain 3 numbers!");
        }
    }    
    
    /**
     * Writes info message to stream and log file
     * @param message 
     */    
    private void WriteInfoMessage(String message)
    {
        // Console failures are swallowed so the message still reaches the log, including when
        // __MainWriter is still null.
        try
        {
            WriteToConsole(__MainWriter, message);
        }
        catch (Throwable ignore)
        {
            //ignore
        }
        TalvodorLogger.WriteInfo(message);
    }

    private void WriteToConsole(BufferedWriter mainWriter, String message) throws IOException 
    {
        mainWriter.write(message + "\n");
        mainWriter.flush();
    }
    
    private void ClearTempFolder() 
    {
        File folder = new File(CommonConstants.WORKING_FOLDER);
        if (!folder.exists())
        {
            // mkdir creates one directory level and its result is not checked.
            folder.mkdir();
        }
        
        folder = new File(CommonConstants.TEMP_FOLDER);
        if (!folder.exists())
        {
            folder.mkdir();
        }
        else
        {
            // An existing temp folder is emptied rather than recreated, so each Start begins
            // without leftover files.
            Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
        }
    }    
    
    /**
     * Runs the disk sense server.
     * @throws IOException 
     */
    private void RunServer() throws IOException 
    {
        String command = "";    
        InputStreamReader inputReader = new InputStreamReader(System.in);
        BufferedReader bufferedReader = new BufferedReader(inputReader);       

        OutputStreamWriter outputWriter = new OutputStreamWriter(System.out);
        __MainWriter = new BufferedWriter(outputWriter);             
        
        __MainWriter.write("DiskSense ][, Firmware " + __Version + "\n");
        __MainWriter.write("Initializing DiskSense...\n");
        __MainWriter.flush();
        
        try
        {
            // A failure here is printed but not fatal; startup goes on.
            NvmeKernelModule.Load();
        }
        catch (Throwable e)
        {
            // getMessage can be null, so toString is the fallback text.
            __MainWriter.write(Objects.toString(e.getMessage(), e.toString()));
            __MainWriter.flush();
        }
        
        try
        {
            Start();
            while (!command.equals(EXIT_COMMAND))
            {
                command = bufferedReader.readLine();
                // readLine returns null once input has ended. The loop then sleeps five seconds
                // and polls again instead of leaving, so only "exit" or a thrown error ends it.
                if (command == null)
                {
                    command = "";
                    Helper.ThreadSleep(5000L);
                    continue;
                }
                
                // Repeated start commands while running, or stop commands while stopped, are
                // ignored.
                if (command.equals(START_COMMAND) && !__IsStarted)
                {
                    try
                    {
                        Start();
                    }
                    catch (TcpCommunicationException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                        __MainWriter.write(ex.getMessage());
                    }
                }
                else if (command.equals(STOP_COMMAND) && __IsStarted)
                {
                    Stop();
                }
            }
        }
        catch (Throwable e)
        {
            __MainWriter.write(Objects.toString(e.getMessage(), e.toString()));
            TalvodorLogger.WriteError(e);
        }
        finally
        {
            // Always runs, even when Start threw during the first call. The process then exits
            // with status 0, so RunServer never returns normally.
            if (__IsStarted)
            {
                Stop();
            }
            __MainWriter.flush();
            bufferedReader.close();
            __MainWriter.close();
            System.exit(0);
        }
    }
    
    /**
     * Starts server
     * @throws TcpCommunicationException
     * @throws IOException 
     */
    public void Start() throws TcpCommunicationException, IOException 
    {  
        ClearTempFolder();
        
        GPIOMediator.Instance().DisplayClear();
        GPIOMediator.Instance().DisplayWriteText("Starting");
        
        WriteInfoMessage("Calibrating GPIO current meter...");
        GPIOMediator.Instance().CalibrateCurrentMeter();
                
        WriteInfoMessage("Launching main GPIO tasks...");
        GPIOMediator.Instance().StartMainTasks();
                
        WriteInfoMessage("DSEthernetRouter is initializing...");              
        // The router receives this application and the shared GPIO mediator.
        DSEthernetRouter dseRouter = new DSEthernetRouter(this, GPIOMediator.Instance());        
        DrivesMediator drivesMediator = new DrivesMediator();                         
        
        UnitCore.Instance().Initialize(drivesMediator, dseRouter);               
        
        WriteToConsole(__MainWriter,"Active network link: " + NetworkHelper.GetIP() + ", " + NetworkHelper.FindUsedEthernetDevice());
                
        // When UnitCore could not initialise, the whole process exits here with status 0 instead
        // of throwing.
        if (!UnitCore.Instance().IsInitialized())
        {
            String message = "DiskSense has encountered an initialization error";
            TalvodorLogger.WriteCritical(message);
            WriteToConsole(__MainWriter, message);
            System.exit(0);
        }
        
        // Set before the controller check, so if no controllers are found and the exception below
        // propagates, RunServer's finally block still calls Stop.
        __IsStarted = true;
        
        if (UnitCore.Instance().ControllerCount() > 0)
        {                                
            WriteInfoMessage("DiskSense has started succesfully.");
            try
            {
                // A Server failure is only logged; Start still completes and the application
                // counts as started.
                Server.INSTANCE.Start(__Version);
            }
            catch (Throwable e)
            {
                TalvodorLogger.Write("Self diagnose failed to start", e);
            }
        }        
        else
        {     
            String message = "DiskSense didn't find any SATA controllers.";
            TalvodorLogger.WriteCritical(message);
            WriteToConsole(__MainWriter, message);            
            throw new UnsupportedOperationException(message);
        }        
    }    
    
    /**
     * Stops ethernet application
     * @throws IOException 
     */
    public void Stop() throws IOException 
    {
        // UnitCore is stopped only if it initialised, but Server.Stop is called either way.
        if (UnitCore.Instance().IsInitialized())
        {
            UnitCore.Instance().Stop();
        }

        Server.INSTANCE.Stop();        
        __IsStarted = false;
        String message = "DiskSense has been stopped.";
        TalvodorLogger.WriteInfo(message);
        __MainWriter.write(message + "\n");
        __MainWriter.flush();
    }    
    
    /**
     * Gets firmware version
     * @return return version
     */    
    public static String GetVersion()
    {
        return __Version;
    }
    
    /**
     * Gets application path
     * @return return application path
     */     
    public static String GetApplicationPath()
    {
        // Worked example: "file:/opt/app/ds.jar!/quareLio/DSEthernetApplication.class" loses
        // "file:", is cut after ".jar" to "/opt/app/ds.jar", then cut after the last separator to
        // "/opt/app/". When classes are not packed in a jar, the class's own folder is returned.
        URL loc = DSEthernetApplication.class.getResource("DSEthernetApplication.class");
        try
        {
            // Decoding turns escapes such as %20 back into spaces before the path is trimmed.
            String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
            if (pathString.startsWith("file:"))
                pathString = pathString.substring("file:".length());
            int jarIndex = pathString.indexOf(".jar!");
            if (jarIndex > -1)
            {
                pathString = pathString.substring(0, jarIndex + ".jar".length());
            }
            String sep = System.getProperty("file.separator");
            int pathSepIndex = pathString.lastIndexOf(sep);
            if (pathSepIndex > -1)
            {
                pathString = pathString.substring(0, pathSepIndex + sep.length());
            }
            return pathString;
        }
        catch (UnsupportedEncodingException e)
        {
            TalvodorLogger.WriteError(e);
        }
        // Reached only when decoding fails; the static block would then look for the version file
        // under "/".
        return "";
    }  

    public static void main(String[] args) throws IOException 
    {
        // A single instance owns the console streams and the started flag for the life of the
        // process.
        DSEthernetApplication application = new DSEthernetApplication();
        application.RunServer();
    }    
}
