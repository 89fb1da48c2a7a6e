package MITI.util.log;

import MITI.util.text.MessageLiteral;

import java.io.PrintStream;
import java.util.Arrays;

public class MIRLogger
{
    static public int getGlobalLevel()
    {
        //the level is named by a system property, INFO when unset or unknown
        int level = Arrays.asList(MessageLiteral.LEVELS).indexOf(
                        System.getProperty("mir.log.level", "INFO"));
        return level < 0 ? MessageLiteral.INFO : level;
    }

    static public PrintStream getLogger()
    {
        return System.err;
    }
}
