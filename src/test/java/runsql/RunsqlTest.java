/*
 * Runs SQL scripts end to end through JdbcTest and runsql_2.main against an in-memory H2 database,
 * then checks the text log they produce. Each test writes a fresh temporary folder holding
 * runsql.prop (the H2 defaults plus its own settings) and a script whose statements end with a
 * slash. It then matches the log's framed result tables, error reports and closing OK. Only the
 * main test swaps System.out and reads out.txt from the working directory, so it restores
 * System.out in a finally block.
 */
package runsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunsqlTest {
    /**
     * Settings a test passes are appended after these lines. The override tests show that a later
     * key replaces one set here.
     */
    private static final String H2 = "DefaultDB=db\ndb.drvClassName=org.h2.Driver\ndb.jdbcUrl=jdbc:h2:mem:t\n"
            + "db.user=sa\ndb.password=\nFullValues=no\nOneLine=no\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes runsql.prop (H2 plus the given overrides) and the script; returns the settings folder. */
    private File files(String settings, String script) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "runsql.prop").toPath(), (H2 + settings).getBytes("ISO-8859-1"));
        Files.write(new File(dir, "s.sql").toPath(), script.getBytes("US-ASCII"));
        return dir;
    }

    /** Runs the script with the settings folder given without its separator; the log as out.txt reads. */
    private String run(String settings, String script) throws Exception {
        File dir = files(settings, script);
        String log = new JdbcTest(dir.getPath(), new File(dir, "s.sql").getPath()).getResultStr();
        // Encoding as Cp1251 and decoding as Cp866 yields the same box-drawing and Cyrillic text
        // that out.txt gives when read as Cp866 in the main test.
        return new String(log.getBytes("Cp1251"), "Cp866");
    }

    @Test
    public void selectComesAsFramedTable() throws Exception {
        String log = run("", "create table t (id int, name varchar(20))\n/\n"
                + "insert into t values (1, 'abcdefghij')\n/\ninsert into t values (2, null)\n/\n"
                + "update t set id = 3 where id = 2\n/\nselect id, name from t order by id\n/\n");
        assertTrue(log.contains("***Executing Query::update t set id = 3 where id = 2\n"));
        // With FullValues=no, a cell is cut to its header's width. The header " NAME " is 6 wide,
        // so abcdefghij shows as abcdef, and a null value prints as null padded to 6.
        assertTrue(log.endsWith("***Executing Query::select id, name from t order by id\n"
                + "┌────┬──────┐\n│ ID │ NAME │\n├────┼──────┤\n│1   │abcdef│\n"
                + "├────┼──────┤\n│3   │null  │\n└────┴──────┘\nOK\n"));
    }

    @Test
    public void fullValuesAndOneLine() throws Exception {
        String log = run("FullValues=yes\nOneLine=yes\n", "create table t (id int, name varchar(20))\n/\n"
                + "insert into t values (1, 'abcdefghij')\n/\ninsert into t values (2, 'x' || char(10) || 'y')\n/\n"
                + "select name from t order by id\n/\n");
        // With FullValues=yes the column widens to 10 to fit abcdefghij. OneLine=yes prints the
        // embedded newline as a space.
        assertTrue(log.contains("│abcdefghij│\n├──────────┤\n│x y       │\n"));
    }

    @Test
    public void errorsAreLoggedWithoutOk() throws Exception {
        String log = run("db.drvClassName=no.such.Driver\n", "select 1 from dual\n/\n");
        // When the driver class is missing, the log ends with the exception text and has no OK.
        assertTrue(log.endsWith("ClassNotFoundException: no.such.Driver"));

        log = run("", "create table t (id int)\n/\ninsert into nosuch values (1)\n/\ninsert into t values (1)\n/\n");
        // H2's message, SQLState and error code are all logged. The statement after the failing
        // one is never run, so it is never echoed, and the log has no OK.
        assertTrue(log.contains("--- SQLException caught ---\nMessage: Table \"NOSUCH\" not found"));
        assertTrue(log.contains("SQLState: 42S02\nErrorCode: 42102\n"));
        assertFalse(log.contains("insert into t values"));
        assertFalse(log.contains("OK"));
    }

    @Test
    public void mainWritesOutTxtOrPrintsUsage() throws Exception {
        File out = new File("out.txt");
        // Deleting out.txt first is what lets the check after the usage run prove that run wrote
        // no file.
        out.delete();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With only one argument, main prints usage to System.out instead of running anything.
            runsql_2.main(new String[] {"conf/"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().startsWith("1-st parameter must be directory"));
        assertTrue(printed.toString().contains("2-nd parameter must be filename"));
        assertFalse(out.exists());

        File dir = files("", "select 'abc' as name from dual\n/\n");
        // Unlike run, this passes the directory with a trailing separator.
        runsql_2.main(new String[] {dir.getPath() + File.separator, new File(dir, "s.sql").getPath()});
        String written = new String(Files.readAllBytes(out.toPath()), "Cp866");
        assertTrue(written.endsWith("│ NAME │\n├──────┤\n│abc   │\n└──────┘\nOK\n"));
    }

    @Test
    public void beginBlockOutputsThroughStandIn() throws Exception {
        String log = run("db.drvClassName=standin.PlsqlDriver\ndb.jdbcUrl=jdbc:plsql:mem:t;MODE=Oracle\n",
                "create table t (id int)\n/\ninsert into t values (1)\n/\n"
                + "begin ? := upper('abc'); insert into t values (2); ? := (select count(*) from t); end;\n/\n"
                + "select id from t order by id\n/\n");
        // Each "? :=" value is logged under its own Output line in block order. The count is 2
        // because the insert inside the block runs before the count.
        assertTrue(log.contains("Output:\nABC\nOutput:\n2\n"));
        assertTrue(log.endsWith("│1   │\n├────┤\n│2   │\n└────┘\nOK\n"));
    }

    @Test
    public void scriptStatementsEndWhereSlashEndsLine() throws Exception {
        // The "--" comment, 10/2 and 'a/b' all keep their slashes. Only a slash ending a line ends
        // a statement, even after a space, and the trailing blank lines add no statement.
        String log = run("", "create table t (id int, -- note\n name varchar(9))\n/\n"
                + "insert into t values (10/2, 'a/b') /\nselect id,\n name from t\n/\n\n\n");
        assertTrue(log.contains("***Executing Query::insert into t values (10/2, 'a/b')\n"));
        assertTrue(log.endsWith("│5   │a/b   │\n└────┴──────┘\nOK\n"));
    }

    @Test
    public void cellsKeepCyrillicAndEveryRowAndColumn() throws Exception {
        StringBuilder wide = new StringBuilder("select 0 as c0");
        // This builds one select with 1100 columns, c0 through c1099.
        for (int i = 1; i < 1100; i++) wide.append(", ").append(i).append(" as c").append(i);
        String log = run("", "select U&'\\041f\\0440\\0438\\0432\\0435\\0442' as greeting from dual\n/\n"
                + wide + "\n/\nselect x + 0 as item from system_range(1, 1500)\n/\n");
        assertTrue(log.contains(" C1099 │\n├"));
        assertTrue(log.contains("│Привет    │"));
        // A query with n rows draws n lines starting with ├ (one under the header, then one
        // between each pair of rows). That gives 1 + 1 + 1500 for the three queries.
        assertEquals(2 + 1500, log.length() - log.replace("├", "").length());
        // The cell 1500 is padded to 6, the width of " ITEM ".
        assertTrue(log.endsWith("│1500  │\n└──────┘\nOK\n"));
        assertFalse(log.contains("Exception"));
    }
}
