/*
 * Stand-in for a database server that cannot run here (SQL Server, Oracle): the common part of the
 * stand-in JDBC drivers. A server keeps its state in an HSQLDB database in its own folder under the
 * folder the system property "stub.db.dir" names (default: mailexpress-stub-db in the temp folder);
 * the server's own tables live in HSQLDB schema SYS, each database or user schema in a schema of
 * its name. Connections are HSQLDB connections behind proxies: the stand-in logs the user in, runs
 * the admin statements its server knows and hands every other statement to HSQLDB, rewritten where
 * the server's catalog names or functions differ.
 */
package com.seltavio.stubs.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StandInServer implements Driver {

    /** One statement the server carries out itself, on the groups of its pattern. */
    protected interface Action {
        void run(Session pSession, Matcher pMatcher) throws SQLException;
    }

    /** A logged-in connection: the HSQLDB connection and the login it runs as. */
    protected static final class Session {
        public final Connection hsql;
        public String login;

        Session(Connection pHsql) {
            this.hsql = pHsql;
        }
    }

    private final String urlPrefix;
    private final String folderName;
    private final String syntaxMode;
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    private final List<Action> actions = new ArrayList<Action>();

    /**
     * @param pUrlPrefix the start of the URLs this driver accepts
     * @param pFolderName the folder of this server's state
     * @param pSyntaxMode the HSQLDB syntax mode closest to the server, e.g. sql.syntax_mss
     */
    protected StandInServer(String pUrlPrefix, String pFolderName, String pSyntaxMode) {
        this.urlPrefix = pUrlPrefix;
        this.folderName = pFolderName;
        this.syntaxMode = pSyntaxMode;
    }

    /** Makes the server's own tables and first login in a new state database. */
    protected abstract void bootstrap(Connection pState) throws SQLException;

    /** Checks the credentials and readies the session; fails as the server fails a bad logon. */
    protected abstract void logon(Session pSession, String pUrl, Properties pInfo) throws SQLException;

    /** Returns the statement rewritten for HSQLDB, or null when it has been carried out. */
    protected abstract String rewrite(Session pSession, String pSql) throws SQLException;

    /** The query listing the server's catalogs, or null when HSQLDB's list serves. */
    protected String catalogsQuery() {
        return null;
    }

    /** The HSQLDB schema that a schema named in a table lookup stands for. */
    protected String tableSchema(Session pSession, String pSchema) throws SQLException {
        return pSchema;
    }

    /** Registers a statement the server carries out itself. */
    protected final void statement(String pRegex, Action pAction) {
        patterns.add(Pattern.compile("\\s*" + pRegex + "\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
        actions.add(pAction);
    }

    /** Carries out pSql when it is one of the registered statements, else returns it rewritten. */
    protected final String translate(Session pSession, String pSql) throws SQLException {
        for (int i = 0; i < patterns.size(); i++) {
            Matcher _matcher = patterns.get(i).matcher(pSql);
            if (_matcher.matches()) {
                actions.get(i).run(pSession, _matcher);
                // the server's statements are DDL, which commits (as in Oracle, and in HSQLDB)
                if (!pSession.hsql.getAutoCommit()) {
                    pSession.hsql.commit();
                }
                return null;
            }
        }
        return rewrite(pSession, pSql);
    }

    /** Registers a driver with DriverManager, as a driver class does when it is loaded. */
    protected static void register(Driver pDriver) {
        try {
            DriverManager.registerDriver(pDriver);
        } catch (SQLException pE) {
            throw new ExceptionInInitializerError(pE);
        }
    }

    protected static String setting(String pKey, String pDefault) {
        return System.getProperty(pKey, pDefault);
    }

    /** Runs pSql with the parameters on the state database; returns the update count. */
    protected static int update(Connection pConnection, String pSql, Object... pParams) throws SQLException {
        PreparedStatement _statement = pConnection.prepareStatement(pSql);
        try {
            for (int i = 0; i < pParams.length; i++) {
                _statement.setObject(i + 1, pParams[i]);
            }
            return _statement.executeUpdate();
        } finally {
            _statement.close();
        }
    }

    /** Returns the first column of the first row of pSql, or null when there is no row. */
    protected static Object value(Connection pConnection, String pSql, Object... pParams) throws SQLException {
        PreparedStatement _statement = pConnection.prepareStatement(pSql);
        try {
            for (int i = 0; i < pParams.length; i++) {
                _statement.setObject(i + 1, pParams[i]);
            }
            ResultSet _resultSet = _statement.executeQuery();
            return _resultSet.next() ? _resultSet.getObject(1) : null;
        } finally {
            _statement.close();
        }
    }

    /** Runs a statement that takes no values, such as DDL on a quoted name. */
    protected static void execute(Connection pConnection, String pSql) throws SQLException {
        Statement _statement = pConnection.createStatement();
        try {
            _statement.execute(pSql);
        } finally {
            _statement.close();
        }
    }

    /** Quotes a name for HSQLDB. */
    protected static String quote(String pName) {
        return "\"" + pName.replace("\"", "\"\"") + "\"";
    }

    /** A salted SHA-256 hash of a password, as salt:hash in hex. */
    protected static String hash(String pPassword) {
        byte[] _salt = new byte[8];
        new SecureRandom().nextBytes(_salt);
        return hash(hex(_salt), pPassword);
    }

    protected static boolean passwordMatches(String pPassword, String pStored) {
        return pStored != null && pPassword != null && pStored.equals(hash(pStored.substring(0, pStored.indexOf(':')), pPassword));
    }

    private static String hash(String pSalt, String pPassword) {
        try {
            MessageDigest _digest = MessageDigest.getInstance("SHA-256");
            return pSalt + ":" + hex(_digest.digest((pSalt + pPassword).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException pE) {
            throw new IllegalStateException(pE);
        }
    }

    private static String hex(byte[] pBytes) {
        StringBuilder _sb = new StringBuilder();
        for (byte _b : pBytes) {
            _sb.append(String.format("%02x", _b));
        }
        return _sb.toString();
    }

    @Override
    public boolean acceptsURL(String pUrl) {
        return pUrl != null && pUrl.startsWith(urlPrefix);
    }

    @Override
    public Connection connect(String pUrl, Properties pInfo) throws SQLException {
        if (!acceptsURL(pUrl)) {
            return null;
        }
        Session _session = new Session(openState());
        try {
            logon(_session, pUrl, pInfo);
        } catch (SQLException pE) {
            _session.hsql.close();
            throw pE;
        }
        return connection(_session);
    }

    /** Opens the state database, making it on first use. */
    private Connection openState() throws SQLException {
        File _root = new File(setting("stub.db.dir", new File(System.getProperty("java.io.tmpdir"), "mailexpress-stub-db").getPath()));
        String _url = "jdbc:hsqldb:file:" + new File(new File(_root, folderName), "state").getAbsolutePath() + ";shutdown=true;" + syntaxMode + "=true";
        Connection _connection = DriverManager.getConnection(_url, "SA", "");
        if (!_connection.getMetaData().getSchemas(null, "SYS").next()) {
            InputStream _in = getClass().getResourceAsStream("/com/seltavio/stubs/jdbc/" + folderName + ".sql");
            try {
                Scanner _scanner = new Scanner(_in, "UTF-8").useDelimiter(";\\s*\n");
                while (_scanner.hasNext()) {
                    execute(_connection, _scanner.next());
                }
                _in.close();
            } catch (IOException pE) {
                throw new SQLException(pE);
            }
            bootstrap(_connection);
        }
        return _connection;
    }

    private Connection connection(final Session pSession) {
        final Connection[] _self = new Connection[1];
        _self[0] = proxy(Connection.class, (pMethod, pArgs) -> {
            String _name = pMethod.getName();
            if (_name.equals("createStatement")) {
                return statement(pSession, (Statement) call(pSession.hsql, pMethod, pArgs));
            } else if (_name.equals("prepareStatement") || _name.equals("prepareCall")) {
                pArgs[0] = translate(pSession, (String) pArgs[0]);
                if (pArgs[0] == null) {
                    throw new SQLException("The stand-in carries out this statement only unprepared.");
                }
            } else if (_name.equals("getMetaData")) {
                return metaData(pSession, _self[0]);
            }
            return call(pSession.hsql, pMethod, pArgs);
        });
        return _self[0];
    }

    private Statement statement(final Session pSession, final Statement pStatement) {
        return proxy(Statement.class, (pMethod, pArgs) -> {
            String _name = pMethod.getName();
            // Only the execute calls are translated. SQL given to addBatch reaches HSQLDB as
            // written, with no admin statement carried out and no rewrite, whereas a real driver
            // sends batched statements to the server like any others.
            if (_name.startsWith("execute") && pArgs != null && pArgs[0] instanceof String) {
                pArgs[0] = translate(pSession, (String) pArgs[0]);
                if (pArgs[0] == null) {
                    if (_name.equals("executeQuery")) {
                        throw new SQLException("The statement returns no result set.");
                    }
                    return _name.equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
                }
            }
            return call(pStatement, pMethod, pArgs);
        });
    }

    private DatabaseMetaData metaData(final Session pSession, final Connection pConnection) throws SQLException {
        final DatabaseMetaData _metaData = pSession.hsql.getMetaData();
        return proxy(DatabaseMetaData.class, (pMethod, pArgs) -> {
            String _name = pMethod.getName();
            if (_name.equals("getUserName")) {
                return pSession.login;
            } else if (_name.equals("getConnection")) {
                return pConnection;
            } else if (_name.equals("getCatalogs") && catalogsQuery() != null) {
                Statement _statement = pSession.hsql.createStatement();
                _statement.closeOnCompletion();
                return _statement.executeQuery(catalogsQuery());
            } else if (_name.equals("getTables")) {
                pArgs[1] = tableSchema(pSession, (String) pArgs[1]);
            }
            return call(_metaData, pMethod, pArgs);
        });
    }

    private interface Handler {
        Object invoke(Method pMethod, Object[] pArgs) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> pType, Handler pHandler) {
        return (T) Proxy.newProxyInstance(StandInServer.class.getClassLoader(), new Class<?>[] { pType },
                (pProxy, pMethod, pArgs) -> pHandler.invoke(pMethod, pArgs));
    }

    private static Object call(Object pTarget, Method pMethod, Object[] pArgs) throws Throwable {
        try {
            return pMethod.invoke(pTarget, pArgs);
        } catch (InvocationTargetException pE) {
            throw pE.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
