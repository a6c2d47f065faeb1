/*
 * Stand-in for Microsoft's SQL Server JDBC driver and the SQL Server behind it (see
 * com.seltavio.stubs.jdbc.StandInServer). It accepts
 * jdbc:sqlserver://[host][:port][;name=value|name={value}]... (databaseName, integratedSecurity, user, password are read; host, port and instance name the one
 * server this is). Logins, databases with their collation and snapshot settings, database users and
 * role members are rows of its own tables, shown through the sys catalog views. Settings, read when
 * the server's state is first made: stub.sqlserver.admin / stub.sqlserver.adminPassword (the first
 * login, a sysadmin; default sa / sa) and stub.sqlserver.collation (the server collation, default
 * SQL_Latin1_General_CP1_CI_AS). Integrated security logs in the Windows login named as the
 * user.name system property. Unlike a real server, a login whose database is missing is let in with
 * db_name() naming it, in a session that can hold no tables.
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seltavio.stubs.jdbc.StandInServer;

public class SQLServerDriver extends StandInServer {

    private static final String NAME = "(\\[(?:[^\\]]|\\]\\])+\\]|\\w+)";
    private static final String TEXT = "N?'((?:[^']|'')*)'";
    private static final Pattern USE = Pattern.compile("\\s*USE\\s+" + NAME + "\\s*;?(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern URL_PROPERTY = Pattern.compile(";\\s*(\\w+)\\s*=\\s*(\\{(?:[^}]|\\}\\})*\\}|[^;]*)");
    private static final String FAILED_LOGON = "S0001";

    static {
        register(new SQLServerDriver());
    }

    public SQLServerDriver() {
        super("jdbc:sqlserver:", "sqlserver", "sql.syntax_mss");
        adminStatement("CREATE\\s+LOGIN\\s+" + NAME + "\\s+WITH\\s+PASSWORD\\s*=\\s*" + TEXT + ".*",
                (pSession, pMatcher) -> createLogin(pSession.hsql, name(pMatcher.group(1)), text(pMatcher.group(2))));
        // Unlike SQL Server, which refuses a name that is no Windows account, this stub accepts
        // any name here. It also gives the login random SID bytes rather than the Windows
        // account's SID.
        adminStatement("CREATE\\s+LOGIN\\s+" + NAME + "\\s+FROM\\s+WINDOWS.*",
                (pSession, pMatcher) -> createLogin(pSession.hsql, name(pMatcher.group(1)), null));
        adminStatement("ALTER\\s+LOGIN\\s+" + NAME + "\\s+WITH\\s+DEFAULT_DATABASE\\s*=\\s*" + NAME, (pSession, pMatcher) -> found(
                update(pSession.hsql, "UPDATE SYS.SYSLOGINS SET DBNAME = ? WHERE NAME = ?", name(pMatcher.group(2)), name(pMatcher.group(1))),
                "login", pMatcher.group(1)));
        adminStatement("CREATE\\s+DATABASE\\s+" + NAME + "(?:\\s+COLLATE\\s+(\\w+))?",
                (pSession, pMatcher) -> createDatabase(pSession.hsql, name(pMatcher.group(1)), pMatcher.group(2), pSession.login));
        adminStatement("ALTER\\s+DATABASE\\s+" + NAME + "\\s+COLLATE\\s+(\\w+)", (pSession, pMatcher) -> found(
                update(pSession.hsql, "UPDATE SYS.DATABASES SET COLLATION_NAME = ? WHERE NAME = ?", pMatcher.group(2), name(pMatcher.group(1))),
                "database", pMatcher.group(1)));
        adminStatement("ALTER\\s+DATABASE\\s+" + NAME + "\\s+SET\\s+(ALLOW_SNAPSHOT_ISOLATION|READ_COMMITTED_SNAPSHOT)\\s+(ON|OFF)",
                (pSession, pMatcher) -> found(update(pSession.hsql, "UPDATE SYS.DATABASES SET "
                        + (pMatcher.group(2).equalsIgnoreCase("ALLOW_SNAPSHOT_ISOLATION") ? "SNAPSHOT_ISOLATION_STATE" : "IS_READ_COMMITTED_SNAPSHOT_ON")
                        + " = ? WHERE NAME = ?", pMatcher.group(3).equalsIgnoreCase("ON") ? 1 : 0, name(pMatcher.group(1))),
                        "database", pMatcher.group(1)));
        adminStatement("DROP\\s+DATABASE\\s+" + NAME, (pSession, pMatcher) -> {
            String _database = name(pMatcher.group(1));
            // Excluding master makes dropping it fail with "Cannot find the database 'master'"
            // (15151). SQL Server instead refuses with error 3708, saying master is a system
            // database.
            found(update(pSession.hsql, "DELETE FROM SYS.DATABASES WHERE NAME = ? AND NAME <> 'master'", _database), "database", _database);
            execute(pSession.hsql, "DROP SCHEMA " + quote(_database) + " CASCADE");
        });
        adminStatement("CREATE\\s+USER\\s+" + NAME + "\\s+FOR\\s+LOGIN\\s+" + NAME + "(?:\\s+WITH\\s+DEFAULT_SCHEMA\\s*=\\s*" + NAME + ")?",
                (pSession, pMatcher) -> found(update(pSession.hsql, "INSERT INTO SYS.DB_PRINCIPALS SELECT s.DB, (SELECT MAX(PRINCIPAL_ID) + 1"
                        + " FROM SYS.DB_PRINCIPALS p WHERE p.DB = s.DB AND PRINCIPAL_ID < 16384), CAST(? AS VARCHAR(128)), CASE ISNTNAME WHEN 1"
                        + " THEN 'U' ELSE 'S' END, SID, CAST(? AS VARCHAR(128)) FROM SYS.SESSION_STATE s, SYS.SYSLOGINS l WHERE l.NAME = ?",
                        name(pMatcher.group(1)), pMatcher.group(3) == null ? "dbo" : name(pMatcher.group(3)), name(pMatcher.group(2))),
                        "login", pMatcher.group(2)));
        adminStatement("ALTER\\s+USER\\s+" + NAME + "\\s+WITH\\s+DEFAULT_SCHEMA\\s*=\\s*" + NAME, (pSession, pMatcher) -> found(
                update(pSession.hsql, "UPDATE SYS.DB_PRINCIPALS SET DEFAULT_SCHEMA_NAME = ? WHERE NAME = ? AND DB = (SELECT DB FROM"
                        + " SYS.SESSION_STATE)", name(pMatcher.group(2)), name(pMatcher.group(1))), "user", pMatcher.group(1)));
        adminStatement("EXEC(?:UTE)?\\s+sp_addrolemember\\s+" + TEXT + "\\s*,\\s*" + TEXT, (pSession, pMatcher) -> update(pSession.hsql,
                "INSERT INTO SYS.DB_ROLE_MEMBERS SELECT DB, (SELECT PRINCIPAL_ID FROM SYS.DATABASE_PRINCIPALS WHERE NAME = ? AND TYPE = 'R'),"
                        + " (SELECT PRINCIPAL_ID FROM SYS.DATABASE_PRINCIPALS WHERE NAME = ?) FROM SYS.SESSION_STATE",
                text(pMatcher.group(1)), text(pMatcher.group(2))));
    }

    /** A statement only a sysadmin may run; others are refused as a real server refuses them. */
    private void adminStatement(String pRegex, Action pAction) {
        // Only sysadmin logins pass here. SQL Server also lets logins and users holding the
        // specific permission run these statements: dbcreator members may create databases, and a
        // database's db_owner members may create users and add role members.
        statement(pRegex, (pSession, pMatcher) -> {
            if (!Integer.valueOf(1).equals(value(pSession.hsql, "SELECT SYSADMIN FROM SYS.SYSLOGINS WHERE NAME = ?", pSession.login))) {
                throw new SQLException("User does not have permission to perform this action.", "42000", 15247);
            }
            pAction.run(pSession, pMatcher);
        });
    }

    private static void found(int pCount, String pKind, String pName) throws SQLException {
        if (pCount == 0) {
            throw new SQLException("Cannot find the " + pKind + " '" + pName + "', because it does not exist or you do not have permission.",
                    "42000", 15151);
        }
    }

    /** [a]]b] is the name a]b. */
    private static String name(String pName) {
        return pName.startsWith("[") ? pName.substring(1, pName.length() - 1).replace("]]", "]") : pName;
    }

    private static String text(String pText) {
        return pText.replace("''", "'");
    }

    private static void createLogin(Connection pState, String pName, String pPassword) throws SQLException {
        // Every login gets the bytes of a random UUID string (36 bytes) as its SID, unlike the
        // 16-byte SIDs SQL Server generates for SQL logins.
        update(pState, "INSERT INTO SYS.SYSLOGINS (NAME, SID, PASSWORD, ISNTNAME) VALUES (?, ?, ?, ?)", pName,
                UUID.randomUUID().toString().getBytes(), pPassword == null ? null : hash(pPassword), pPassword == null ? 1 : 0);
    }

    /** The database, its dbo user (owned by pOwner's login) and its db_owner role; then its schema. */
    private static void createDatabase(Connection pState, String pName, String pCollation, String pOwner) throws SQLException {
        update(pState, "INSERT INTO SYS.DATABASES (NAME, OWNER_SID, COLLATION_NAME) SELECT CAST(? AS VARCHAR(128)), SID,"
                + " COALESCE(CAST(? AS VARCHAR(128)), (SELECT VALUE FROM"
                + " SYS.SERVER_PROPERTIES WHERE NAME = 'Collation')) FROM SYS.SYSLOGINS WHERE NAME = ?", pName, pCollation, pOwner);
        update(pState, "INSERT INTO SYS.DB_PRINCIPALS SELECT NAME, 1, 'dbo', 'S', OWNER_SID, 'dbo' FROM SYS.DATABASES WHERE NAME = ?", pName);
        update(pState, "INSERT INTO SYS.DB_PRINCIPALS VALUES (?, 16384, 'db_owner', 'R', NULL, NULL)", pName);
        execute(pState, "CREATE SCHEMA " + quote(pName));
    }

    @Override
    protected void bootstrap(Connection pState) throws SQLException {
        String _admin = setting("stub.sqlserver.admin", "sa");
        update(pState, "INSERT INTO SYS.SERVER_PROPERTIES VALUES ('Collation', ?)", setting("stub.sqlserver.collation", "SQL_Latin1_General_CP1_CI_AS"));
        createLogin(pState, _admin, setting("stub.sqlserver.adminPassword", "sa"));
        update(pState, "UPDATE SYS.SYSLOGINS SET SYSADMIN = 1 WHERE NAME = ?", _admin);
        createDatabase(pState, "master", null, _admin);
    }

    @Override
    protected void logon(Session pSession, String pUrl, Properties pInfo) throws SQLException {
        Properties _properties = new Properties();
        _properties.putAll(pInfo);
        Matcher _matcher = URL_PROPERTY.matcher(pUrl);
        while (_matcher.find()) {
            String _value = _matcher.group(2).trim();
            _properties.setProperty(_matcher.group(1).toLowerCase(), _value.startsWith("{")
                    ? _value.substring(1, _value.length() - 1).replace("}}", "}") : _value);
        }
        boolean _windows = "true".equalsIgnoreCase(_properties.getProperty("integratedsecurity"));
        String _login = _windows ? System.getProperty("user.name") : _properties.getProperty("user");
        String _stored = (String) value(pSession.hsql, "SELECT COALESCE(PASSWORD, '') FROM SYS.SYSLOGINS WHERE NAME = ? AND ISNTNAME = ?",
                _login, _windows ? 1 : 0);
        if (_stored == null || !(_windows || passwordMatches(_properties.getProperty("password"), _stored))) {
            throw new SQLException("Login failed for user '" + _login + "'.", FAILED_LOGON, 18456);
        }
        pSession.login = _login;
        update(pSession.hsql, "INSERT INTO SYS.SESSION_STATE VALUES (NULL, ?)", _login);
        String _database = _properties.getProperty("databasename");
        use(pSession, _database != null ? _database
                : (String) value(pSession.hsql, "SELECT DBNAME FROM SYS.SYSLOGINS WHERE NAME = ?", _login), true);
    }

    /** Makes pDatabase the session's database, if the login may use it. */
    private static void use(Session pSession, String pDatabase, boolean pLogon) throws SQLException {
        if (value(pSession.hsql, "SELECT NAME FROM SYS.DATABASES WHERE NAME = ?", pDatabase) == null) {
            if (!pLogon) {
                throw new SQLException("Database '" + pDatabase + "' does not exist. Make sure that the name is entered correctly.", "42000", 911);
            }
            execute(pSession.hsql, "SET SCHEMA INFORMATION_SCHEMA");
        } else if (value(pSession.hsql, "SELECT 1 FROM SYS.DB_PRINCIPALS p, SYS.SYSLOGINS l WHERE p.DB = ? AND p.SID = l.SID AND l.NAME = ?"
                + " UNION SELECT 1 FROM SYS.SYSLOGINS WHERE NAME = ? AND SYSADMIN = 1", pDatabase, pSession.login, pSession.login) == null) {
            throw new SQLException("Cannot open database \"" + pDatabase + "\" requested by the login. The login failed.", FAILED_LOGON,
                    pLogon ? 4060 : 916);
        } else {
            execute(pSession.hsql, "SET SCHEMA " + quote(pDatabase));
        }
        update(pSession.hsql, "UPDATE SYS.SESSION_STATE SET DB = ?", pDatabase);
    }

    @Override
    protected String rewrite(Session pSession, String pSql) throws SQLException {
        Matcher _use = USE.matcher(pSql);
        if (_use.matches()) {
            use(pSession, name(_use.group(1)), false);
            return _use.group(2).trim().isEmpty() ? null : translate(pSession, _use.group(2));
        }
        // [names] become "names" outside string literals
        StringBuilder _sql = new StringBuilder();
        boolean _inText = false;
        for (int i = 0; i < pSql.length(); i++) {
            char _c = pSql.charAt(i);
            if (_c == '\'') {
                _inText = !_inText;
            } else if (_c == '[' && !_inText) {
                int _end = pSql.indexOf(']', i);
                while (_end >= 0 && pSql.startsWith("]]", _end)) {
                    _end = pSql.indexOf(']', _end + 2);
                }
                if (_end > 0) {
                    _sql.append(quote(name(pSql.substring(i, _end + 1))));
                    i = _end;
                    continue;
                }
            }
            _sql.append(_c);
        }
        return _sql.toString()
                .replaceAll("(?i)\\bmaster\\.dbo\\.", "SYS.")
                .replaceAll("(?i)\\bsysname\\b", "VARCHAR(128)")
                .replaceAll("(?i)\\bdb_name\\s*\\(\\s*\\)", "(SELECT DB FROM SYS.SESSION_STATE)")
                .replaceAll("(?i)\\bSCHEMA_NAME\\s*\\(\\s*\\)", "(SELECT p.DEFAULT_SCHEMA_NAME FROM SYS.DATABASE_PRINCIPALS p,"
                        + " SYS.SYSLOGINS l, SYS.SESSION_STATE s WHERE p.SID = l.SID AND l.NAME = s.LOGIN)")
                .replaceAll("(?i)\\bSERVERPROPERTY\\s*\\(\\s*'(\\w+)'\\s*\\)", "(SELECT VALUE FROM SYS.SERVER_PROPERTIES WHERE NAME = '$1')");
    }

    @Override
    protected String catalogsQuery() {
        return "SELECT NAME AS TABLE_CAT FROM SYS.DATABASES ORDER BY NAME";
    }

    /** A database's tables, whatever their schema, are in the HSQLDB schema of the database. */
    @Override
    protected String tableSchema(Session pSession, String pSchema) throws SQLException {
        return pSchema == null ? null : pSession.hsql.getSchema();
    }
}
