/*
 * Handles excellink links by running a PowerShell script located from the launcher's install
 * folder and showing its output in a Swing window. accept maps the link's scheme and host to an
 * OperationType and stores it in a field, validate then checks that type's required parameters,
 * and handle runs the script through ProcessFrame. Install and uninstall show the output window
 * while they run; other operations run hidden, and a failure brings the window up and waits for
 * the user.
 */
package com.misalia.launcher.handler;

import com.misalia.launcher.caption.Captions;
import com.misalia.launcher.log.LogHelper;

import java.awt.BorderLayout;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public final class ExcelLinkHandler implements IHandler
{
    @Override
    public void handle(HandlerArg arg)
    {
        ProcessFrame processFrame = new ProcessFrame(arg);
        // After a failed run the log window stays open until the user closes it.
        if (!processFrame.process())
        {
            processFrame.waitClosing();
        }
    }

    /**
     * Set as a side effect of accept and read by validate, so accept must be called on the same
     * instance first; validate throws if it is null.
     */
    private OperationType type;

    @Override
    public boolean accept(HandlerArg arg)
    {
        this.type = OperationType.fromHandlerArg(arg);

        return this.type != null;
    }

    @Override
    public void validate(HandlerArg arg)
    {
        if (this.type == null)
        {
            throw new UnsupportedOperationException("Unsupported HandlerArg: " + arg.getScheme());
        }

        // Each key in the type's requirements must be present; a callback link lacking state, for
        // example, fails here with a message naming state and the full link.
        for (String key : this.type.requirements())
        {
            String value = arg.getParameter(key);
            if (value == null)
            {
                throw new RuntimeException(Captions.getMessage("msg.invalid.url.parameter", key, arg.getOrigin()));
            }
        }
    }

    /**
     * Each constant pairs the host part of an excellink link with a log and title text and the
     * parameter keys it needs; UNINSTALL needs none.
     */
    enum OperationType
    {
        INSTALL("install", "Excel-Link Install", List.of("url")),
        UNINSTALL("uninstall", "Excel-Link Uninstall", new ArrayList<>()),
        CALLBACK("callback", "Excel-Link Callback", List.of("url", "state", "code", "scope")),
        FILE_OPEN("open", "Excel-Link File Open", List.of("url", "file"));

        private static final String EXCEL_LINK_SCHEME = "excellink";

        private final String operation;
        private final String desc;
        private final List<String> requirements;

        private OperationType(String operation, String desc, List<String> requirements)
        {
            this.operation = operation;
            this.desc = desc;
            this.requirements = requirements;
        }

        public String operation()
        {
            return this.operation;
        }

        public String desc()
        {
            return this.desc;
        }

        public List<String> requirements()
        {
            return this.requirements;
        }

        public static OperationType fromHandlerArg(HandlerArg arg)
        {
            if (!arg.getScheme().equals(EXCEL_LINK_SCHEME))
            {
                return null;
            }

            for (OperationType type : OperationType.values())
            {
                if (type.operation().equals(arg.getHost()))
                {
                    return type;
                }
            }

            return null;
        }
    }

    static class ProcessFrame extends JFrame
    {
        private static final String EXCEL_LINK_COMMAND = "excellink.ps1";
        private static final String POWER_SHELL = "powershell.exe";
        private final LogHelper logger = LogHelper.getInstance();
        private final TextArea txtLog = new TextArea();
        private final HandlerArg arg;

        public ProcessFrame(HandlerArg arg)
        {
            this.arg = arg;

            setup();
        }

        private void setup()
        {
            setSize(800, 400);
            // Closing the window ends the whole JVM.
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            setLayout(new BorderLayout());
            setLocationRelativeTo(null);

            txtLog.setEditable(false);
            add(txtLog, BorderLayout.CENTER);
        }

        public boolean process()
        {
            OperationType operationType = OperationType.fromHandlerArg(this.arg);

            String stepName = operationType.desc();
            logger.started(stepName);

            setTitle("Processing " + stepName + "...");

            // Only install and uninstall show progress; other operations stay hidden unless they
            // fail.
            switch (operationType)
            {
                case INSTALL:
                case UNINSTALL:
                    setVisible(true);
                    break;
                default:
                    setVisible(false);
                    break;
            }

            // powershell.exe is first looked up by name; the full path under SystemRoot is the
            // fallback when that name cannot be started.
            List<String> powerShellList = List.of(
                    POWER_SHELL,
                    System.getenv("SystemRoot") + "\\System32\\WindowsPowerShell\\v1.0\\" + POWER_SHELL);

            boolean result = true;

            for (int i = 0; i < powerShellList.size(); i++)
            {
                String powerShellExe = powerShellList.get(i);
                try
                {
                    // The AllSigned policy lets only signed scripts run; the script gets the whole
                    // original link, wrapped in quotes, as its -Url argument.
                    ProcessBuilder processBuilder = new ProcessBuilder(
                            powerShellExe,
                            "-ExecutionPolicy", "AllSigned",
                            "-File", getExcelLinkScriptPath(),
                            "-Url", "\"" + arg.getOrigin() + "\"");
                    Process process = processBuilder.start();

                    if (OperationType.INSTALL == operationType)
                    {
                        // Answer the script's prompt with "A".
                        OutputStream os = process.getOutputStream();
                        os.write("A".getBytes());
                        os.flush();
                        // Closing stdin tells the script that no more input follows.
                        os.close();
                    }

                    // Output is drained by background threads, so waitFor below is not held up by
                    // a full pipe buffer.
                    transferCommandLogToUI(process);

                    process.waitFor();
                    if (process.exitValue() != 0)
                    {
                        throw new Exception("Failed processing Excel-Link request.");
                    }

                    // A visible window means install or uninstall: the user gets a success message
                    // and the window is hidden.
                    if (this.isVisible())
                    {
                        logger.showInfo(stepName + " completed successfully.");
                        this.setVisible(false);
                    }

                    logger.finished(stepName);
                    break;
                }
                catch (Exception e)
                {
                    // Only a failure to start the executable, reported as an IOException whose
                    // message begins with "cannot run program", moves on to the next candidate. On
                    // the last candidate, or for any other error such as a non-zero exit code, the
                    // run is logged as failed and false is returned.
                    if (e instanceof IOException && e.getMessage().toLowerCase().startsWith("cannot run program"))
                    {
                        logger.detail(powerShellExe + " not found or not executable");
                        if (i != powerShellList.size() - 1)
                        {
                            continue;
                        }
                    }

                    logger.printStackTrace(e);
                    logger.error(Captions.getMessage("msg.excel.link.executing.failed"));
                    logger.failed(stepName);
                    result = false;
                    break;
                }
            }

            return result;
        }

        private void transferCommandLogToUI(Process process)
        {
            // One thread per stream, standard output and standard error, appends each line to the
            // text area until that stream ends.
            Arrays.asList(process.getInputStream(), process.getErrorStream())
                    .forEach(sourceStream -> new Thread(() ->
                    {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(sourceStream)))
                        {
                            String line;
                            while ((line = reader.readLine()) != null)
                            {
                                txtLog.append(line + "\n");
                            }
                        }
                        catch (Exception e)
                        {
                            logger.fail(e, e.getMessage());
                        }
                    }).start());
        }

        /**
         * Shows the window if it is hidden, then polls once a second while it stays visible; an
         * interrupt also ends the wait.
         */
        private void waitClosing()
        {
            if (!this.isVisible())
            {
                this.setVisible(true);
            }

            while (this.isVisible())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }

        /**
         * Finds the script folder from where this class was loaded. The resource URI is cut before
         * "!/com/", the last three backslash-separated segments are dropped, everything up to
         * "file:\" is removed, and percent escapes are decoded, so "%20" becomes a space. The
         * result is "<dir>\excellink\excellink.ps1" in quotes.
         */
        private String getExcelLinkScriptPath() throws URISyntaxException
        {
            String classPath = ExcelLinkHandler.class.getResource("ExcelLinkHandler.class").toURI().toString();
            String dir = new File(classPath.substring(0, classPath.indexOf("!/com/"))).getAbsolutePath();

            // For example, X:\app\a\b\c becomes X:\app after the three cuts.
            for (int i = 0; i < 3; i++)
            {
                dir = dir.substring(0, dir.lastIndexOf("\\"));
            }

            dir = dir.substring(dir.indexOf("file:\\") + "file:\\".length());

            dir = URLDecoder.decode(dir, StandardCharsets.UTF_8);

            return "\"" + dir + "\\excellink\\" + EXCEL_LINK_COMMAND + "\"";
        }

    }

}
