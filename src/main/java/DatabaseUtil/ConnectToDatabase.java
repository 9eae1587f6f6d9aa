/*
 * Pulls attendance rows from a configured SQL Server, Access or MySQL database and turns them into
 * batches of JSON for a bulk import. databaseConnection loads the driver chosen by the
 * databaseType setting and opens a connection. It has constructQuery rewrite the configured query,
 * runs it, and has getAttDataAsList pack the rows into JSON array strings of at most 2000 entries
 * each. When the query names a table between "#" marks with %M and %Y placeholders, the matching
 * tables are first listed into tableNameList. The placeholder then becomes the current month's
 * table, and a UNION with the previous month's table is added if that table exists. The main
 * result set, statement and connection are closed before the list is returned.
 */
package DatabaseUtil;

import zenrirel.ConfigFilter;
import zenrirel.ConfigInfo;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectToDatabase
{

    private static final Logger LOGGER = Logger.getLogger("ConnectToDatabase");
    /**
     * Table names that start with the fixed prefix of the "#" table format, filled by
     * getTableNamesList and searched by getMonthTableName. It is never cleared, so names pile up
     * across calls on the same instance, but duplicates do not change the contains lookups.
     */
    private ArrayList<String> tableNameList = new ArrayList<String>();
    /**
     * "1" (the default) or any unrecognised value selects SQL Server via jTDS, "2" Access via
     * UCanAccess and "3" MySQL. The value also decides how constructQuery limits rows and how
     * table names are listed.
     */
    private String databaseType = ConfigInfo.getConfigValue("databaseType", "1", "1");
    /**
     * Query template: "$1" and "$2" stand for the from and to times, and an optional "#...#" span
     * holds a table name format using %M and %Y.
     */
    private String databaseQuery = ConfigInfo.getConfigValue("dbquery", "", "dontSetDefValue");
    
    /**
     * synchronized serialises calls on one instance, which all share tableNameList. The result is
     * the list of JSON batch strings built by getAttDataAsList.
     */
    public synchronized ArrayList databaseConnection(String ftime, String ttime)
    {
        LOGGER.log(Level.INFO,"\n *** DatabaseConnection called {0} to {1}", new Object[]{ftime,ttime});
        ArrayList<String> list = new ArrayList<String>();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        
        try {
            String databaseConnURL = ConfigInfo.getConfigValue("dburl", "", "dontSetDefValue");
            String databaseUserName = ConfigInfo.getConfigValue("dbuname", "", "dontSetDefValue");
            String databasePassword = ConfigInfo.getConfigValue("dbpword", "", "dontSetDefValue");
            
            String driverClassName = "net.sourceforge.jtds.jdbc.Driver"; //SQL Server
            if(databaseType.equals("2")) {
                driverClassName = "net.ucanaccess.jdbc.UcanaccessDriver"; //Access
            } else if(databaseType.equals("3")) {
                driverClassName = "com.mysql.jdbc.Driver"; //MySql
            }
            LOGGER.log(Level.INFO,"\n *** Driver ClassName {0} ", driverClassName);
            
            // Class.forName loads the driver class so DriverManager can find it; a missing driver
            // ends in the ClassNotFoundException branch with an empty list.
            Class.forName(driverClassName);
            LOGGER.log(Level.INFO,"\n Driver Class Available");
            
            connection = DriverManager.getConnection(databaseConnURL, databaseUserName, databasePassword);
            LOGGER.log(Level.INFO,"\n Connection Obj -> {0}", connection);
            
            statement = connection.createStatement();
            LOGGER.log(Level.INFO,"\n Statement creation successfully done");
            
            // The open statement is passed in because constructQuery may first query
            // information_schema for table names; running the main query on the same statement
            // then closes that earlier result set.
            String query = constructQuery(statement,ftime,ttime);
            LOGGER.log(Level.INFO,"\n Query construction finished {0}", query);
            
            resultSet = statement.executeQuery(query);
            LOGGER.log(Level.INFO,"\n Attendance data fetched in ResultSet");
            
            list = getAttDataAsList(resultSet);
            LOGGER.log(Level.INFO,"\n Converted Attendance data to bulkImport API format");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO,"\n ClassNotFoundException :{0}",ex);
        } catch (SQLException ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO,"\n SQLException :{0}",ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO,"\n Exception in databaseConnection :{0}",ex);
        } finally {
            //closing database connections
            safelyCloseConnections(resultSet, statement, connection);
            LOGGER.log(Level.INFO,"\n Returning list from databaseConnection: {0} ", list);
            // Returning from finally means the caller always gets a list. The list is empty if any
            // step failed.
            return list;
        }
    }
    
    /**
     * Closes in reverse order of opening, each in its own try so a failure on one still lets the
     * others close. Null arguments are skipped, so it also works after a partial setup.
     */
    public static void safelyCloseConnections(ResultSet resultSet, Statement statement, Connection connection) {
        LOGGER.log(Level.SEVERE,"\n safelyCloseConnections");
        try {
            if (resultSet != null) {
                resultSet.close();
                LOGGER.log(Level.SEVERE,"\n ResultSet closed successfully:");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"\n Exception in closing resultSet :",ex);
        }
        try {
            if (statement != null) {
                statement.close();
                LOGGER.log(Level.SEVERE,"\n Statement closed successfully:");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"\n Exception in closing statement :",ex);
        }
        try {
            if (connection != null) {
                connection.close();
                LOGGER.log(Level.SEVERE,"\n Connection closed successfully:");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"\n Exception in closing connection :",ex);
        }
    
        LOGGER.log(Level.SEVERE,"\n safelyCloseConnections end");
    }

    private String constructQuery(Statement statement, String ftime, String ttime) {
        
        // With the default of 10 batches, maxDataCount is 10 * 2000 = 20000, the same number of
        // rows getAttDataAsList reads at most.
        int maxNoOfBatchUpdates = Integer.parseInt(ConfigFilter.getFromConfigProperties("maxNoOfBatchUpdates", "10"));
        int maxDataCount = maxNoOfBatchUpdates * 2000;
        
        StringBuffer dbQuery = new StringBuffer(databaseQuery);
        
        //Limit the fetched rows to maxNoOfBatchUpdates batches of 2000 rows each.
        if(!databaseType.equals("3")) {
            // Inserts after lowercase "select" plus one character, so "select a from t" becomes
            // "select top 20000 a from t"; the search is case-sensitive and expects one space
            // after select.
            dbQuery.insert(dbQuery.indexOf("select") + 7, "top " + maxDataCount + " ");
        } else {
            // MySQL has no TOP, so LIMIT goes at the end, and the parentheses keep each half whole
            // if a UNION is appended later: "(select ... LIMIT 20000) UNION (select ... LIMIT
            // 20000)".
            dbQuery.insert(0, "(");
            dbQuery.append(" LIMIT " + maxDataCount + ")");
        }
        
        // Month table handling runs only when the query has "#", "%M" and "%Y". It comes before
        // the time substitution so that both UNION halves receive the $1 and $2 values.
        if(dbQuery.indexOf("#") != -1 && dbQuery.indexOf("%M") != -1 && dbQuery.indexOf("%Y") != -1){
            getTableNamesList(statement);
            alterQueryIfPrevMonthTableExists(dbQuery);
        }
        // The times are put in quoted exactly as passed, with no formatting here.
        replaceString(dbQuery,"$1", "'" + ftime + "'");
        replaceString(dbQuery,"$2", "'" + ttime + "'");
        return dbQuery.toString();
    }
    
    /**
     * Lists tables whose names start with the fixed prefix of the table format. SQL and IO errors
     * are only logged and leave the list as far as it got; getMonthTableName then finds no match
     * and returns "".
     */
    private void getTableNamesList(Statement statement){
        LOGGER.log(Level.INFO,"\n\n *** getTableNamesList Called");
        try{
            //The table name format is the part of the query between the first two "#"
            StringBuffer tableFormat = new StringBuffer(databaseQuery.substring(databaseQuery.indexOf("#") + 1, databaseQuery.indexOf("#", databaseQuery.indexOf("#") + 1)));
            
            // The prefix ends at whichever placeholder comes first: for "att_%M_%Y" the %M index 4
            // is less than the %Y index 7, so the prefix is "att_".
            int staticNameIndex = tableFormat.lastIndexOf("%M") < tableFormat.lastIndexOf("%Y") ? tableFormat.lastIndexOf("%M") : tableFormat.lastIndexOf("%Y");
            //Fixed prefix of the format, before the month/year placeholders
            String staticTableName = tableFormat.substring(0, staticNameIndex);
            
            if(databaseType.equals("2")){
                //For Access
                String databaseConnURL = ConfigInfo.getConfigValue("dburl", "", "dontSetDefValue");
                
                Database db = null;
                if(databaseConnURL.indexOf(";") == -1){
                    db = DatabaseBuilder.open(new File(databaseConnURL.substring(databaseConnURL.indexOf("//")+2)));
                } else {
                    db = DatabaseBuilder.open(new File(databaseConnURL.substring(databaseConnURL.indexOf("//")+2, databaseConnURL.indexOf(";"))));
                }
                
                // Jackcess reads the table names straight from the Access file instead of through
                // an information_schema query.
                for(String tableName : db.getTableNames()){
                    if (tableName.startsWith(staticTableName)){
                        tableNameList.add(tableName);
                    }
                }
                db.close();
            } else {
                //For SqlServer MySql
                String query = "select distinct TABLE_NAME FROM information_schema.TABLES Where TABLE_NAME like '" + staticTableName + "%'";
                LOGGER.log(Level.INFO,"\n\n *** getTableNamesList tableList get query : {0}", query);
                // This result set belongs to the shared statement and is closed when
                // databaseConnection runs its main query on that statement.
                ResultSet resultSet = statement.executeQuery(query);

                while(resultSet.next()){
                    tableNameList.add(resultSet.getString("TABLE_NAME"));
                }
            }
        } catch (SQLException ex){
            LOGGER.log(Level.INFO,"\n\n *** SQLException in getTableNamesList {0}",ex);
        } catch (IOException ex) {
            LOGGER.log(Level.INFO,"\n\n *** IOException in getTableNamesList {0}",ex);
        }
    }
    
    /**
     * Both names are built from the "#" format in the original template, not from dbQuery. "#2" is
     * replaced before "#" because the "#" pass would otherwise also match the "#2" markers.
     */
    private void alterQueryIfPrevMonthTableExists(StringBuffer dbQuery){
        String curMonthTableName = getMonthTableName(new StringBuffer(databaseQuery.substring(databaseQuery.indexOf("#") + 1, databaseQuery.indexOf("#", databaseQuery.indexOf("#") + 1))), 0);
        String prevMonthTableName = getMonthTableName(new StringBuffer(databaseQuery.substring(databaseQuery.indexOf("#") + 1, databaseQuery.indexOf("#", databaseQuery.indexOf("#") + 1))), -1);
        
        if(!prevMonthTableName.equals("")) {
            //Append a copy of the query, marked with "#2", for the previous month's table
            StringBuffer copyDBQuery = new StringBuffer(dbQuery);
            replaceString(copyDBQuery, "#", "#2");
            dbQuery.append(" UNION ").append(copyDBQuery);
            replaceStringByIndex(dbQuery, "#2", prevMonthTableName);
        }
        // Replaces the "#...#" span with the current month's name; if no table matched, the span
        // is replaced by an empty string.
        replaceStringByIndex(dbQuery, "#", curMonthTableName);
    }
    
    /**
     * The base time comes from ConfigInfo.getDelaySysDate() and is shifted by monthOffset;
     * Calendar.add moves back into the prior year when going one month back from January. Returns
     * the first of four spellings found in tableNameList, or "".
     */
    private String getMonthTableName(StringBuffer tableFormat, int monthOffset){
        String tableName = "";
        
        //Try the month with and without a leading zero and the year in four and two digits
        String copyTableFormat = tableFormat.toString();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(new Date(ConfigInfo.getDelaySysDate()).getTime());
        calendar.add(Calendar.MONTH, monthOffset);
        
        // i=1 tries the plain month with a four-digit year, i=2 a two-digit month with a
        // four-digit year, i=3 the plain month with the year modulo 100, i=4 a two-digit month
        // with the year modulo 100. For month 3 this gives "3", "03", "3", "03". Calendar.MONTH
        // counts from zero, hence the +1.
        for(int i = 1; i < 5; i++){
            replaceString(tableFormat, "%M", i % 2 == 0 ? returnNumInTwoDigit(calendar.get(Calendar.MONTH) + 1) : "" + (calendar.get(Calendar.MONTH) + 1));
            replaceString(tableFormat, "%Y", i < 3 ? "" + calendar.get(Calendar.YEAR) : "" + calendar.get(Calendar.YEAR) % 100);
            
            if(tableNameList.contains(tableFormat.toString())){
                tableName = tableFormat.toString();
                break;
            } 
            // replaceString edits the buffer in place, so the unreplaced format is restored before
            // the next try.
            tableFormat = new StringBuffer(copyTableFormat);
        }
        return tableName;
    }
    
    /**
     * Each pass replaces the first marker through its next occurrence, inclusive, so "a #x# b"
     * with "#" and "T" becomes "a T b". Markers must come in pairs. The search restarts from the
     * start after each replacement because the lengths shift.
     */
    public static void replaceStringByIndex(StringBuffer sb, String toFind, String toReplace) {
        //Replaces each span from toFind up to and including its next occurrence with toReplace
        int index = sb.indexOf(toFind); 
        while (index != -1){ 
            sb.replace(index, sb.indexOf(toFind, index+1) + toFind.length(), toReplace);
            index = sb.indexOf(toFind); 
        }
    }
    
    /**
     * Replaces every occurrence, resuming the search toReplace.length characters after the match
     * start. For "#" to "#2" the search resumes on the "2", so the inserted "#" is not matched
     * again and the loop ends.
     */
    public static void replaceString(StringBuffer sb, String toReplace, String replacement) {
        int index = sb.indexOf(toReplace); 
        while (index != -1) { 
            sb.replace(index, index + toReplace.length(), replacement);           
            index = sb.indexOf(toReplace, index + toReplace.length()); 
        }
    }
    
    /**
     * Pads 1 to 9 with a leading zero, so 3 gives "03" and 12 stays "12".
     */
    private static String returnNumInTwoDigit(int number){
        return number <= 9 ? "0" + number : "" + number;
    }
    
    /**
     * Reads up to maxNoOfBatchUpdates batches of up to 2000 rows, adding each batch as one JSON
     * array string. When rows run out, i is set to the limit so the outer loop stops after adding
     * the current batch. So zero rows, or a count that is an exact multiple of 2000 below the
     * limit, ends with an empty "[]" batch.
     */
    private static ArrayList getAttDataAsList(ResultSet resultSet) throws SQLException {
        ArrayList<String> list = new ArrayList<String>();
        int i = 0,j = 0,count = 0;
        String targetURL = ConfigFilter.getFromConfigProperties("targetURL");
        // A targetURL containing "bulkImportRawEntry" sends each time as "entry"; otherwise the
        // boolean isCheckIn column picks "checkIn" or "checkOut".
        Boolean isRawEntryAPI = targetURL.indexOf("bulkImportRawEntry") != -1;
        
        LOGGER.log(Level.INFO,"\n *** getAttDataAsList isRawEntryAPI {0}", isRawEntryAPI);
        int maxNoOfBatchUpdates = Integer.parseInt(ConfigFilter.getFromConfigProperties("maxNoOfBatchUpdates", "10"));
        
        for (i = 0;i < maxNoOfBatchUpdates; i++) {
            JSONArray out = new JSONArray();
            for (j = 0; j < 2000; j++) {
                try {
                    if (!resultSet.next()) {
                        i=maxNoOfBatchUpdates;
                        break;
                    }
                    // count includes rows skipped for a blank employeeId, so the logged total is
                    // rows read, not entries sent.
                    count++;
                    // A null employeeId or eventTime throws a NullPointerException, which the
                    // generic catch logs, and that row is skipped.
                    String employeeId = resultSet.getString("employeeId").trim();
                    if (!employeeId.equals("")) {
                        String eventTime = resultSet.getString("eventTime").trim();

                        JSONObject info = new JSONObject(); 
                        info.put("empId", employeeId);
                        
                        if(isRawEntryAPI) {
                            info.put("entry", eventTime.trim()); 
                        } else {
                            Boolean isIn = resultSet.getBoolean("isCheckIn");
                            if(isIn) {
                                info.put("checkIn", eventTime.trim());
                            } else {
                                info.put("checkOut", eventTime.trim());
                            }
                        }
                        
                        // The location column is optional: a query without it raises SQLException
                        // here, which is caught so the row is still sent. A null value leaves the
                        // key out.
                        try{
                            String location = resultSet.getString("location");
                            if(location != null){
                                info.put("location", location);
                            }
                        } catch(SQLException se){
                            LOGGER.log(Level.INFO,"\n *** SQLException while fetching location in getAttDataAsList ");
                        }
                        out.put(info);
                    }
                } catch (SQLException ex) {
                    throw ex;
                } catch (JSONException ex) {
                    LOGGER.log(Level.INFO,"\n *** JSONException in getAttDataAsList{0}",ex);
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO,"\n *** Exception in getAttDataAsList{0}",ex);
                }
            }
            list.add(out.toString());
        }
        LOGGER.log(Level.INFO,"\n *** Total entries count " + count);
        return list;
    }
}
