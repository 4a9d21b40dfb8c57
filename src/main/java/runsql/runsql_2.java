/*
 * Command-line entry point: takes the properties directory and the SQL file name, runs JdbcTest on
 * them, and writes the resulting log to out.txt in the working directory, encoded as Cp1251. With
 * fewer than two arguments it only prints usage lines.
 */
package runsql;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class   runsql_2 {

     public static void main(String[] args) {
        if (args.length>1) {
            JdbcTest db = new JdbcTest(args[0],args[1]);
            toFile(db.getResultStr());
        } else {
            System.out.println("1-st parameter must be directory where properties file is located!");
            System.out.println("2-nd parameter must be filename to be executed!");
        }
    }
    private static void toFile(String _str) {
        OutputStream os = null;
        try {
            os = new FileOutputStream ("out.txt");
            try {
                // Characters that Cp1251 cannot represent are replaced by the charset's default
                // replacement byte.
                os.write(_str.getBytes("Cp1251"));
                os.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
