package runsql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class RunOptions {
    public Properties props;
    private String propFileName = "runsql.prop";


    private String[] query;

    /**
     * The SQL is read first; props stays null until PropInit runs.
     */
    RunOptions(String _dir, String fname) {
	    //init SQL from filename
        SqlFromFile(fname);
        //init property
        PropInit(_dir);
   }


    void PropInit(String _dir) {
        props = new Properties();
        try {
            // "conf" and "conf/" both give conf/runsql.prop.
            props.load(new FileInputStream(new File(_dir, propFileName)));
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
                sb.append(s).append('\n');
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
        // A query ends where a '/' ends a line (spaces after it aside); a '/' inside a line stays.
        query = _query.trim().split("\\s*/[ \t]*(\n|$)\\s*");
    }
}
