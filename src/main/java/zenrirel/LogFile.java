/*
 * Holds one shared logger, named LogFile, for other classes to use.
 */
package zenrirel;

import java.util.logging.Logger;

public class LogFile {

    public static final Logger LOGGER = Logger.getLogger("LogFile");
}
