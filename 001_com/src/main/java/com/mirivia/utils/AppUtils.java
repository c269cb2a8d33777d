package com.mirivia.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;

import javax.swing.filechooser.FileSystemView;

/**
 * Commonly used methods and attributes used in the application
 *
 */
public final class AppUtils {

    /**
     * Shared with LogSink; setupLogging resets it to the global logger and attaches its handler
     * here, so every log call goes through the handlers added there.
     */
    private static Logger log = Logger.getGlobal();
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
    private static LogSink sink = new LogSink();

    /**
     * Logs an exception
     *
     * @param e the source exception
     */
    public static void logError(Throwable e) {
        sink.logError(e);
    }

    /**
     * Logs information by a log sink
     *
     * @param msgTemplate message that may have tokens to be replaced
     * @param values the values to be used in the token replacement in msgTemplate
     */
    public static void logInfo(String msgTemplate, Object... values) {
        sink.logInfo(msgTemplate, values);
    }

    /**
     * Obtains the path of a config file
     *
     * @param path the relative path of a file
     * @return the file stored in the system preferences for the path, or the
     * path with %HOME replaced by the user's default directory
     * @throws IOException
     */
    public static File resolveFile(String path) throws IOException {
        // The path string itself is the preference key, and a value stored under the system root
        // takes priority over the %HOME substitution below.
        String root = Preferences.systemRoot().get(path, null);
        if (root != null) {
            return new File(root);
        }
        // quoteReplacement stops backslashes and dollar signs in the directory path from being
        // read as replacement syntax. Only the first %HOME is replaced.
        return new File(path.replaceFirst("%HOME",
                Matcher.quoteReplacement(FileSystemView.getFileSystemView().getDefaultDirectory().getCanonicalPath())));
    }

    /**
     * Gets the manifest version of a jar file
     *
     * @param jarFile the source .jar file
     * @return the Manifest-Version attribute, null if the jar file cannot be read
     */
    public static String readJarVersion(File jarFile) {
        try {
            JarFile jar = new JarFile(jarFile);
            Manifest manifest = jar.getManifest();
            return manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Load the logging configuration in a logging folder. If programId is not null then the logs will be stored in files. Log files have a maximum size of 100 KB, the log folder will have a maximum of 20 files.
     *
     * @param logDir the log directory
     * @param programId the prefix of the log file names, or null to log to the console
     * @throws IOException
     */
    public static void setupLogging(String logDir, String programId) throws IOException {
        Level level = Level.ALL;

        log = Logger.getGlobal();
        StreamHandler handler = null;
        if (programId == null) {
            handler = new ConsoleHandler();
        } else {
            File logfolder = new File(logDir, "log");
            if (!logfolder.exists()) {
                logfolder.mkdirs();
            }
            // %g becomes the generation number 0 to 19. Each file rotates after 100000 bytes, and
            // append mode keeps output from earlier runs.
            handler = new FileHandler(new File(logfolder, programId + "%g.log").getCanonicalPath(), 100000, 20, true);
        }
        handler.setFormatter(new SimpleFormatter());
        log.addHandler(handler);
        log.setLevel(level);
        // Resetting the log manager on exit closes the handlers, so buffered records are flushed
        // and the file handler lets go of its files.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public final void run() {
                LogManager.getLogManager().reset();
            }
        });
    }

    /**
     * Loads the text of a resource file
     *
     * @param resourcePath the path of the resource file
     * @return the text loaded
     */
    public static String readResourceText(String resourcePath) {
        StringBuilder sb = new StringBuilder();
        // Text is decoded with the platform default charset. Every line, including the last, ends
        // with the platform line separator. On an I/O error the text read so far is returned.
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(System.lineSeparator());
                }
            }
        } catch (IOException ex) {

        }
        return sb.toString();
    }

    /**
     * Sends every record to the shared logger field, so it follows whatever setupLogging
     * configured.
     */
    public static class LogSink {
        public void logError(Throwable e) {
            // The message is empty; the handler's formatter prints the throwable and its stack
            // trace.
            log.log(Level.SEVERE, "", e);
        }

        public void logInfo(String msgTemplate, Object... values) {
            // Tokens such as {0} are filled from values when the formatter formats the record.
            log.log(Level.INFO, msgTemplate, values);
        }

        LogSink() {
        }
    }
}
