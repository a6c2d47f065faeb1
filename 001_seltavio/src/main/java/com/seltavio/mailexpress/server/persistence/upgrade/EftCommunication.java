/*
 * Database upgrader that runs three phases in order: the "Pre" statement set, then each "Update"
 * statement from the bundle, then the "Post" set. Every Update statement gets one parameter bound
 * to the eft.permitted system property, defaulting to "0" when the property is unset. Each
 * statement is committed on its own.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EftCommunication extends AbstractDatabaseUpgrader {

    private static final Logger LOG = LoggerFactory.getLogger(EftCommunication.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.seltavio.mailexpress.server.persistence.upgrade.EftCommunication");

    public EftCommunication() {
        super(BUNDLE);
    }

    @Override
    boolean performUpgrade() throws SQLException {
        // The Update statements are read before the Pre set runs, but they are executed only after
        // it.
        List<String> _statements = getValueSet(BUNDLE, "Update");
        LOG.info("Preparing column.");
        executeTypedStatementSet(BUNDLE, "Pre", true);
        LOG.info("Updating column.");
        update(_statements);
        LOG.info("Finalizing column.");
        executeTypedStatementSet(BUNDLE, "Post", true);
        return true;
    }

    private void update(List<String> pSql) throws SQLException {
        // Passed as a string exactly as given on the command line; no check limits it to "0" or
        // "1".
        String _permitted = System.getProperty("eft.permitted", "0");
        LOG.info("EFT Server communication permitted?[{}]", _permitted);

        Connection _connection = getConnection();
        for (String _sql : pSql) {
            LOG.info("Update Cmd: {}", _sql);
            PreparedStatement _stmt = _connection.prepareStatement(_sql);
            try {
                // Binds only parameter 1, so every Update statement needs a first placeholder, and
                // any further placeholder stays unbound.
                _stmt.setString(1, _permitted);
                _stmt.executeUpdate();
                // Commits after each statement, so if a later statement throws, the earlier ones
                // stay applied; the finally block still closes the statement.
                _connection.commit();
            } finally {
                _stmt.close();
            }
        }
    }
}
