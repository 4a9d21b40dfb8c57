package runsql;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class RunOptions {
    public Properties gameProp;
    private String propFileName = "runsql.prop";


    private String[] query;

    /**
     * The SQL is read first; gameProp stays null until PropInit runs.
     */
    RunOptions(String _dir, String fname) {
	    //init SQL from filename
        SqlFromFile(fname);
        //init property
        PropInit(_dir);
   }


    void PropInit(String _dir) {
        gameProp = new Properties();
        try {
            // The directory is joined as-is, so it must end with a separator, e.g. "conf/" gives
            // conf/runsql.prop.
            gameProp.load(new FileInputStream(_dir+propFileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
           e.printStackTrace();
       }
    }

    void SqlFromFile(String fName) {
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        try
        {
            in = new BufferedReader(new FileReader(fName));
            String s;
            while ((s = in.readLine()) != null) {
                // Lines are joined without separators, so a break between two words merges them.
                sb.append(s);
            }
            setQuery(sb.toString());
        }
        catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public String[] getQuery() {
        return query;
    }

    public void setQuery(String _query) {
        // Queries are split on every '/', including one inside a literal.
        query = _query.split("/");
    }
}
