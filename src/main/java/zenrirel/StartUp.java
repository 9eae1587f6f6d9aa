/*
 * Servlet whose init loads configuration through ConfigInfo.getConfInfo and, when the sync mode is
 * 1, starts the automatic sync through ClientAction.initThread.
 */
package zenrirel;

import action.ClientAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

public class StartUp extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger("StartUp");  
    
    @Override
    public void init(){
        
        LOGGER.log(Level.INFO, "\n\n *** StartUp servlet started." );
        ConfigInfo.getConfInfo();
        
        
        LOGGER.log(Level.INFO, "\n\n *** (1 -> Start Sync 0 -> No Action) Chking for the Automatic mode {0} ",new Object[]{ConfigInfo.getSyncMode()});
        // getConfInfo is called before the mode is read. A failure to start the thread is only
        // logged, so the servlet still initializes.
        if( ConfigInfo.getSyncMode() == 1 ) {
            try{
                LOGGER.log(Level.INFO, " \n\n *** Starting automatic sync on startup");
                new ClientAction().initThread();
            }catch( Exception ex){
                LOGGER.log(Level.INFO, " \n\n *** Exception while trying to start the sync on startup : " + ex);
            }
        }
    }
}
