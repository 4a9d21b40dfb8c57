/*
 * Stand-in for an Oracle database server, which these machines lack. It accepts jdbc:plsql:<rest>
 * and hands the connection on to H2 (jdbc:h2:<rest>); only prepareCall is its own: execute runs
 * the statements of an anonymous BEGIN ... END block in their order on H2, each "? := expression"
 * setting the next output to the value H2 computes for the expression.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class PlsqlDriver implements Driver {
    private static final String PREFIX = "jdbc:plsql:";

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("prepareCall")) return block(h2, (String) args[0]);
                    try {
                        return method.invoke(h2, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static CallableStatement block(Connection h2, String sql) {
        List<String> outputs = new ArrayList<>();
        return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Registration is ignored: getString returns whatever string H2 gives for
                        // the expression, whatever type was registered.
                        case "registerOutParameter":
                        case "close":
                            return null;
                        case "execute":
                            execute(h2, sql, outputs);
                            return false;
                        case "getString":
                            // Index i is the i-th "? :=" in block order, with other placeholders
                            // not counted. An index past them throws IndexOutOfBoundsException,
                            // not SQLException.
                            return outputs.get((Integer) args[0] - 1);
                        default:
                            throw new SQLFeatureNotSupportedException(method.getName());
                    }
                });
    }

    private static void execute(Connection h2, String sql, List<String> outputs) throws SQLException {
        String upper = sql.toUpperCase();
        String body = sql.substring(upper.indexOf("BEGIN") + 5, upper.lastIndexOf("END"));
        try (Statement stmt = h2.createStatement()) {
            // Splitting at every semicolon also splits one inside a string literal or a nested
            // block, which Oracle's PL/SQL parser would not.
            for (String part : body.split(";")) {
                part = part.trim();
                if (part.startsWith("?")) {
                    try (ResultSet rs = stmt.executeQuery("select "
                            + part.substring(part.indexOf(":=") + 2) + " from dual")) {
                        rs.next();
                        outputs.add(rs.getString(1));
                    }
                } else if (!part.isEmpty()) {
                    stmt.execute(part);
                }
            }
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
