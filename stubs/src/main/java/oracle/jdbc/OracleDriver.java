/*
 * Stand-in for Oracle's JDBC driver and the Oracle database behind it (see
 * com.seltavio.stubs.jdbc.StandInServer). It accepts jdbc:oracle:thin:@... URLs, the one database this is. Users
 * (each with a schema of its name) and their system privileges are rows of its own tables, shown
 * through all_users; global_name names the database. A user name is taken as written when quoted,
 * else in upper case, and needs CREATE SESSION to log on. Settings, read when the database's state
 * is first made: stub.oracle.admin / stub.oracle.adminPassword (the first user, who may create users
 * and grant privileges; default SYSTEM / manager) and stub.oracle.globalName (default XE).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import com.seltavio.stubs.jdbc.StandInServer;

public class OracleDriver extends StandInServer {

    private static final String NAME = "(\"[^\"]+\"|\\w+)";

    static {
        register(new OracleDriver());
    }

    public OracleDriver() {
        super("jdbc:oracle:thin:", "oracle", "sql.syntax_ora");
        // Clauses after the password, such as DEFAULT TABLESPACE or QUOTA, are matched and ignored
        // here; Oracle applies them.
        statement("CREATE\\s+USER\\s+" + NAME + "\\s+IDENTIFIED\\s+BY\\s+" + NAME + ".*", (pSession, pMatcher) -> {
            requirePrivilege(pSession, "CREATE USER");
            createUser(pSession.hsql, name(pMatcher.group(1)), unquoted(pMatcher.group(2)));
        });
        statement("GRANT\\s+(.+?)\\s+TO\\s+" + NAME, (pSession, pMatcher) -> {
            // Oracle also lets a holder of a privilege granted WITH ADMIN OPTION grant it; this
            // stub always needs GRANT ANY PRIVILEGE.
            requirePrivilege(pSession, "GRANT ANY PRIVILEGE");
            grant(pSession.hsql, name(pMatcher.group(2)), pMatcher.group(1).split(","));
        });
    }

    private static void requirePrivilege(Session pSession, String pPrivilege) throws SQLException {
        if (value(pSession.hsql, "SELECT 1 FROM SYS.SYS_PRIVS WHERE GRANTEE = ? AND PRIVILEGE = ?", pSession.login, pPrivilege) == null) {
            throw new SQLException("ORA-01031: insufficient privileges", "42000", 1031);
        }
    }

    /** "a" is the name a; b is the name B. */
    private static String name(String pName) {
        return pName.startsWith("\"") ? unquoted(pName) : pName.toUpperCase(Locale.ROOT);
    }

    private static String unquoted(String pName) {
        return pName.startsWith("\"") ? pName.substring(1, pName.length() - 1) : pName;
    }

    private static void createUser(Connection pState, String pName, String pPassword) throws SQLException {
        update(pState, "INSERT INTO SYS.USERS (USERNAME, PASSWORD) VALUES (?, ?)", pName, hash(pPassword));
        execute(pState, "CREATE SCHEMA " + quote(pName));
    }

    private static void grant(Connection pState, String pGrantee, String... pPrivileges) throws SQLException {
        for (String _privilege : pPrivileges) {
            update(pState, "MERGE INTO SYS.SYS_PRIVS USING (VALUES (CAST(? AS VARCHAR(128)), CAST(? AS VARCHAR(40)))) AS v (G, P)"
                    + " ON GRANTEE = v.G AND PRIVILEGE = v.P WHEN NOT MATCHED THEN INSERT VALUES (v.G, v.P)",
                    pGrantee, _privilege.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT));
        }
    }

    @Override
    protected void bootstrap(Connection pState) throws SQLException {
        String _admin = name(setting("stub.oracle.admin", "SYSTEM"));
        update(pState, "INSERT INTO SYS.GLOBAL_NAME VALUES (?)", setting("stub.oracle.globalName", "XE"));
        createUser(pState, _admin, setting("stub.oracle.adminPassword", "manager"));
        grant(pState, _admin, "CREATE SESSION", "CREATE USER", "GRANT ANY PRIVILEGE");
    }

    @Override
    protected void logon(Session pSession, String pUrl, Properties pInfo) throws SQLException {
        String _user = name(pInfo.getProperty("user", ""));
        Object _stored = value(pSession.hsql, "SELECT PASSWORD FROM SYS.USERS WHERE USERNAME = ?", _user);
        if (_stored == null || !passwordMatches(pInfo.getProperty("password"), (String) _stored)) {
            throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
        }
        if (value(pSession.hsql, "SELECT 1 FROM SYS.SYS_PRIVS WHERE GRANTEE = ? AND PRIVILEGE = 'CREATE SESSION'", _user) == null) {
            throw new SQLException("ORA-01045: user " + _user + " lacks CREATE SESSION privilege; logon denied", "42000", 1045);
        }
        pSession.login = _user;
        execute(pSession.hsql, "SET SCHEMA " + quote(_user));
    }

    @Override
    protected String rewrite(Session pSession, String pSql) {
        return pSql.replaceAll("(?i)^\\s*ALTER\\s+SESSION\\s+SET\\s+current_schema\\s*=", "SET SCHEMA ")
                .replaceAll("(?i)\\bSYS_CONTEXT\\s*\\(\\s*'userenv'\\s*,\\s*'current_schema'\\s*\\)", "CURRENT_SCHEMA")
                .replaceAll("(?i)\\bFROM\\s+(all_users|global_name)\\b", "FROM SYS.$1");
    }
}
