/*
 * Pairs a severity with a MessageFormat pattern and prints it to a stream, prefixed by the level's
 * name, when the severity is within the global level. Lower numbers are more severe.
 */
package MITI.util.text;

import MITI.util.log.MIRLogger;

import java.io.PrintStream;
import java.text.MessageFormat;

public class MessageLiteral
{
    static public final int ERROR = 0;
    static public final int WARNING = 1;
    static public final int INFO = 2;
    static public final int DEBUG = 3;
    /**
     * LEVELS is indexed by the constants above, so its order must stay in step with them.
     */
    static public final String[] LEVELS = {"ERROR", "WARNING", "INFO", "DEBUG"};

    private int level;
    private String pattern;

    public MessageLiteral(int level, String pattern)
    {
        this.level = level;
        this.pattern = pattern;
    }

    public void log(Object... args)
    {
        log(MIRLogger.getLogger(), null, args);
    }

    public void log(PrintStream logger, Throwable t, Object... args)
    {
        //write only what is within the global level
        if (level > MIRLogger.getGlobalLevel())
            return;
        logger.println(LEVELS[level] + ": " + MessageFormat.format(pattern, args));
        if (t != null)
            t.printStackTrace(logger);
    }
}
