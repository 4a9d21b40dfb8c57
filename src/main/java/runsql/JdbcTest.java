/*
 * Runs a file of SQL statements against one database chosen in a properties file and collects a
 * text log of progress, call outputs, result tables and errors. The constructor does all the work:
 * it loads options through RunOptions, builds the connection settings, then runs each statement in
 * the kind chosen from its leading keyword. For a query, toTable first calls initSz, which fills
 * cells, colWidths and rowCount from rs, and then draws a framed table from those fields.
 * getResultStr returns the finished log, and noErrors decides whether it ends with "OK".
 */
package runsql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

public class JdbcTest {
    /**
     * Log built by the constructor; toTable keeps its own local buffer of the same name and
     * returns it to be appended here.
     */
    private StringBuffer result;
    /**
     * Rows of the current query result; column indexes start at 1 as in JDBC, so index 0 of each
     * row stays unused.
     */
    private String[][] cells;

    /**
     * Latest query result, read by initSz and toTable and closed in the finally block.
     */
    private ResultSet rs;

    /**
     * FullValues and OneLine as read from the properties; only the exact value "yes" turns them
     * on, so a missing key (null) means off.
     */
    private String fullValues;
    private String oneLine;
	/**
	 * Display width of each result column, also indexed from 1.
	 */
	private int[] colWidths;
	private int rowCount;

    /**
     * Cleared by any caught SQL or driver error; only while still true does the constructor append
     * "OK".
     */
    private boolean noErrors;

    JdbcTest(String _dir, String fname) {
        noErrors=true;
        result = new StringBuffer();
        rs = null;

        cells = null;

        fullValues = null;
        oneLine = null;
        //load parameters
        RunOptions opt = new RunOptions(_dir, fname);
        // Settings are read under keys prefixed with the DefaultDB value, e.g. DefaultDB=main
        // gives main.jdbcUrl; with no DefaultDB the prefix becomes the text "null".
        String drvClassName = opt.props.getProperty(opt.props.getProperty("DefaultDB")+".drvClassName");
        String jdbcUrl = opt.props.getProperty(opt.props.getProperty("DefaultDB")+".jdbcUrl");
        String username = opt.props.getProperty(opt.props.getProperty("DefaultDB")+".user");
        String password = opt.props.getProperty(opt.props.getProperty("DefaultDB")+".password");

        fullValues = opt.props.getProperty("FullValues");

        oneLine = opt.props.getProperty("OneLine");

        String[] queries = opt.getQuery();
        result = new StringBuffer();
        Connection con = null;
        Statement stmt = null;
        CallableStatement funcout = null;
        try {
            result.append("Loading driver ...\n");
            Driver drv = (Driver) Class.forName(drvClassName).newInstance();
            result.append("Registering driver ...\n");
            DriverManager.registerDriver(drv);

            result.append("Connecting ...\n");

            // These pairs are passed to the driver as they are, alongside the user and password.
            Properties connProp = new Properties();
            connProp.put("user",username);
            connProp.put("password",password);
            connProp.put("useUnicode","true");
            connProp.put("characterEncoding", "Cp1251");
            connProp.put("ultraDevHack","true");
            con = DriverManager.getConnection( jdbcUrl,connProp);

            result.append("Creating Statement ...\n");
            stmt = con.createStatement();

            String query = null;

            for (int i = 0; i < queries.length; i++) {
                query = queries[i];
                // Returning here still runs the finally block, but skips the "OK" line at the end.
                if (query == null) return;
                result.append("***Executing Query::" + query + "\n");
                // A statement counts as a query only if the first "SELECT" in its upper-cased text
                // starts within the first seven characters, e.g. "  select 1" (index 2); "INSERT
                // INTO t SELECT ..." has its first match later and goes to execute().
                if (query.toUpperCase().indexOf("SELECT") >= 0 &&
                        query.toUpperCase().indexOf("SELECT") <= 6) {
                    rs = stmt.executeQuery(query);
                    result.append(toTable());
                } else {
                    if (query.toUpperCase().indexOf("BEGIN") >= 0 &&
                            query.toUpperCase().indexOf("BEGIN") <= 6) {
                        funcout = con.prepareCall (query);
                        // every '?' placeholder is registered as a VARCHAR out parameter
                        StringTokenizer st = new StringTokenizer(query,"?");
                        // StringTokenizer counts only non-empty pieces, so the count equals the
                        // number of '?' marks only when each mark has text on both sides: "BEGIN ?
                        // := f(?); END;" gives 3 pieces, so 2 out parameters.
                        int ct  = st.countTokens()-1;
                        int x;
                        for (x=0;x<ct;x++) funcout.registerOutParameter (x+1, java.sql.Types.VARCHAR);
                        funcout.execute();
                        // Values are read back in parameter order, each under its own "Output:"
                        // line.
                        for (x=0;x<ct;x++)  result.append("Output:\n"+funcout.getString (x+1)+ "\n");
                        funcout.close();
                    } else {
                        // Any other statement runs without its result being read.
                        stmt.execute(query);
                    }
                }
            }

        } catch (ClassNotFoundException ex) {
            noErrors=false;
            result.append("ClassNotFoundException: " + ex.getMessage());
        } catch (IllegalAccessException ex) {
            noErrors=false;
            result.append("IllegalAccessException: " + ex.getMessage());
        } catch (InstantiationException ex) {
            noErrors=false;
            result.append("InstantiationException: " + ex.getMessage());
        } catch (SQLException ex) {
            noErrors=false;
            result.append("\n--- SQLException caught ---\n");
            // Follows the chain of exceptions so that each chained error adds its own message,
            // state and code.
            while (ex != null) {
                result.append("Message: " + ex.getMessage() + "\n");
                result.append("SQLState: " + ex.getSQLState() + "\n");
                result.append("ErrorCode: " + ex.getErrorCode() + "\n");
                ex = ex.getNextException();
                result.append("\n");
            }
        }  catch (Exception ex) {
            noErrors=false;
            result.append("Exception: " + ex.getMessage());
        } finally {
            // Closes in reverse order of opening; rs and funcout hold only the last SELECT's and BEGIN's.
            try {
              if (rs != null) {
                rs.close();
              }
              if (funcout != null) {
                funcout.close();
              }
              if (stmt != null) {
                stmt.close();
              }
              if (con != null) {
                con.close();
              }
            } catch (SQLException ex) {
                noErrors=false;
                result.append("SQLException: "+ex.getMessage());
            } catch (Exception ex) {
                noErrors=false;
                result.append("Exception: "+ex.getMessage());
            }
        }
        if (noErrors) result.append("OK\n");
    }


    public String getResultStr () {
        return result.toString();
    }

    /**
     * Reads the whole result set into cells and sizes each column. A width starts at the column
     * name's length, grows to a value's length minus 2 when FullValues is "yes", and is at least 4
     * when the column holds a null. E.g. column NAME (4) with value "Johnson" (7): with "yes" it
     * becomes 5, otherwise it stays 4 and toTable cuts the value.
     */
    private void initSz(){
        ResultSetMetaData resultSetMetaData = null;
        int rowIndex=0;
        try {
            rowCount = 0;
            resultSetMetaData = rs.getMetaData();
            int columnCount = resultSetMetaData.getColumnCount();
            colWidths = new int[columnCount+1];
            // cells starts with one row and doubles whenever it fills up.
            cells= new String[1][columnCount+1];
            for (int i = 1; i<columnCount+1; i++) {
                 colWidths[i]=resultSetMetaData.getColumnName(i).length();
            }
            while (rs.next()){
                // Arrays.copyOf pads the new slots with null rows, which the next line fills in;
                // lengths go 1, 2, 4, 8 as rows arrive.
                if (rowIndex == cells.length) cells = java.util.Arrays.copyOf(cells, rowIndex * 2);
                if (cells[rowIndex] == null) cells[rowIndex] = new String[columnCount+1];
                for (int i=1; i<columnCount+1; i++) {
                    if (rs.getString(i)!=null) {
                        if ("yes".equals(fullValues)) {
                            if (colWidths[i]<=rs.getString(i).length()-2) colWidths[i]=rs.getString(i).length()-2;
                        }
                        cells[rowIndex][i]=rs.getString(i);
                    } else {
                        if (colWidths[i]<=4) colWidths[i]=4;
                    }
                }
                rowIndex++;
            }
            // rowCount is set only after the loop ends, so an error while reading leaves it at 0.
            rowCount=rowIndex;
        } catch (SQLException ex) {
            noErrors=false;
            result.append("SQLException: "+ex.getMessage());
        } catch (Exception ex) {
            result.append("Exception: "+ex.getMessage());
        }

    }

    /**
     * Draws the table from the fields filled by initSz: a top border, a header line, then for each
     * row a separator line and a data line, then a bottom border. Every cell is colWidths[i]+2
     * characters wide, matching the header's " name pad ".
     */
    private String toTable(){
       initSz();
        StringBuffer result = new StringBuffer();

        ResultSetMetaData resultSetMetaData = null;
        try {
            resultSetMetaData = rs.getMetaData();
            int columnCount = resultSetMetaData.getColumnCount();
            StringBuffer dd = null;
            // The fill string is repeated colWidths[i] times per column, with a three-character
            // joiner between columns, so the border lines up with the cells below it.
            result.append("\u042a\u0414");

            for (int i = 1; i<columnCount+1; i++) {
                if (i!=1) result.append("\u0414\u0412\u0414");
                for (int x=0; x<colWidths[i]; x++) result.append("\u0414");
            }
            result.append("\u0414\u0457\n\u0456");
            for (int i = 1; i<columnCount+1; i++) {
                dd = new StringBuffer();
                // Pads the name to the column width; initSz never makes a width smaller than the
                // name.
                for (int k=0; k<colWidths[i]-resultSetMetaData.getColumnName(i).length(); k++) {dd.append(" ");}
            result.append(" "+resultSetMetaData.getColumnName(i)+dd.toString()+" "+"\u0456");
            }

            String z = null;
            for (int c=0; c<rowCount; c++) {
                result.append("\n\u0413\u0414");
                 for (int i = 1; i<columnCount+1; i++) {
                     if (i!=1) result.append("\u0414\u0415\u0414");
                     for (int x=0; x<colWidths[i]; x++) result.append("\u0414");
                 }
                 result.append("\u0414\u0491\n\u0456");
                 for (int i = 1; i<columnCount+1; i++) {
                     if (i!=1) result.append("\u0456");
                     dd = new StringBuffer();
                     for (int k=0; k<colWidths[i]; k++) {dd.append(" ");}

                     // Both value branches append spaces and cut at width+2: for width 5, "ab"
                     // becomes "ab" plus five spaces; for width 4, "Johnson" becomes "Johnso".
                     if ((cells[c][i]!=null) && (cells[c][i].length()<resultSetMetaData.getColumnName(i).length())) {
                         // Re-decodes the value's Cp866 bytes as Cp1251, so out.txt holds them as they are.
                         z = new String(cells[c][i].getBytes("Cp866"), "Cp1251");
                         // Each line break is swapped for exactly one space, so the length stays
                         // the same; doing this before or after the cut gives the same width.
                         if ("yes".equals(oneLine)) z = z.replaceAll("\n", " ").replaceAll("\r", " ");

                         result.append((z+dd.toString()+"  ").substring(0,colWidths[i]+2));
                     } else if (cells[c][i]!=null) {
                         z = new String(cells[c][i].getBytes("Cp866"), "Cp1251");
                         z=(z+dd+"  ").substring(0,colWidths[i]+2);
                         if ("yes".equals(oneLine)) z = z.replaceAll("\n", " ").replaceAll("\r", " ");
                         result.append(z);
                     } else {
                         z = "null";
                         // Safe from overrun because initSz makes any column holding a null at
                         // least 4 wide, so "null" plus the padding is always at least width+2
                         // long.
                         z=(z+dd).substring(0,colWidths[i]+2);
                         if ("yes".equals(oneLine)) z = z.replaceAll("\n", " ").replaceAll("\r", " ");
                         result.append(z);
                     }
                 }
                 result.append("\u0456");
            }
            result.append("\n");
            result.append("\u0410\u0414");
            for (int i = 1; i<columnCount+1; i++) {
                if (i!=1) result.append("\u0414\u0411\u0414");
                for (int x=0; x<colWidths[i]; x++) result.append("\u0414");
            }
              result.append("\u0414\u0429\n");
         } catch (Exception ex) {
            result.append("Exception: "+ex.getMessage());
         }
        return result.toString();
    }


}
