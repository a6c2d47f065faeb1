/*
 * Moves licensing data out of GeneralConfig into a new License table in one database upgrade.
 * performUpgrade first decrypts the stored systemGUID with the old crux read from
 * AbstractSingleton and re-encrypts it with a new CryptHelper. It then creates and seeds the
 * License table with a MAIL_EXPRESS row carrying that helper's crux, runs the setup statements,
 * copies licenseType and licenseState as enum names, writes the re-encrypted GUID, and drops the
 * old GeneralConfig columns. The order matters: systemGUID, licenseType and licenseState are all
 * read from GeneralConfig before the dropColumns set runs.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.common.CryptHelper;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupLicenseTable extends AbstractDatabaseUpgrader {
    private static final Logger LOG = LoggerFactory.getLogger(SetupLicenseTable.class);

    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.SetupLicenseTable";
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    public SetupLicenseTable() {
        super(resourceBundle);
    }

    @Override
    boolean performUpgrade() throws SQLException {
        // Save the current system GUID for later use...
        CryptHelper _cruxHelper = new CryptHelper();
        // Runs first, while systemGUID and the old crux can still be read; the result is held in
        // memory until step 5 writes it.
        String _reEncryptedSystemGUID = reEncrypt(_cruxHelper);

        // 1.) Create the license table & seed data
        executeStatementSet(resourceBundle, "createLicenseTable", true);
        // The seeded row stores the crux of the same helper that re-encrypted the GUID, so the
        // stored GUID and the stored crux match.
        insertLicense(1, "MAIL_EXPRESS", _cruxHelper.getCrux());

        // 2.) Run the license table setup statements
        executeStatementSet(resourceBundle, "setupLicenseTable", true);

        // 3.) Convert Integers for licenseType enum to string.
        // 4.) Convert Integers for licenseState enum to string.
        convertEnumsInDB();

        // 5.) Update the newly created license item.
        updateLicenseItem(getStatementString(), _reEncryptedSystemGUID);

        // 6.) Drop the rest of the columns from GeneralConfig
        executeStatementSet(resourceBundle, "dropColumns", true);

        return true;
    }

    /**
     * Wraps one insert between the "insertSetup" and "insertCleanup" statement sets; cleanup sits
     * in the finally block, so it runs even when the insert throws. The version column is fixed at
     * 0.
     */
    private void insertLicense(int pIdentifier, String pLicenseModuleType, String pCrux) throws SQLException {
        executeStatementSet(resourceBundle, "insertSetup", true);

        PreparedStatement _statement = null;
        String _statementString = "INSERT INTO License (identifier, createdDate, modifiedDate, version, licenseModuleType, crux) VALUES (?,?,?,0,?,?)";

        try {
            _statement = getConnection().prepareStatement(_statementString);
            _statement.setInt(1, pIdentifier);
            // One value taken from the current time is used for both createdDate and modifiedDate,
            // so the two always match.
            java.sql.Date _sqlDate = new java.sql.Date(System.currentTimeMillis());
            _statement.setDate(2, _sqlDate);
            _statement.setDate(3, _sqlDate);
            _statement.setString(4, pLicenseModuleType);
            _statement.setString(5, pCrux);

            LOG.debug("Executing statement: " + _statementString);
            _statement.executeUpdate();
        } finally {
            try {
                _statement.close();
            } catch (Exception pE) {}
            executeStatementSet(resourceBundle, "insertCleanup", true);
        }
    }

    private String getStatementString() {
        // Targets only the MAIL_EXPRESS row, which insertLicense seeds with identifier 1.
        return "UPDATE License SET systemGUID = ? WHERE licenseModuleType = 'MAIL_EXPRESS'";
    }

    private void updateLicenseItem(String pStatementString, String pValue) throws SQLException {
        PreparedStatement _statement = null;

        try {
            _statement = getConnection().prepareStatement(pStatementString);
            _statement.setString(1, pValue);

            LOG.debug("Executing statement: " + pStatementString);
            _statement.executeUpdate();
        } finally {
            try {
                _statement.close();
            } catch (Exception pE) {}
        }
    }

    /**
     * Decrypts systemGUID with a CryptHelper built from the old crux, then re-encrypts the plain
     * value with the given helper. Both calls pass the same second argument, so only the key
     * changes.
     */
    private String reEncrypt(CryptHelper pCruxHelper) throws SQLException {
        String _statement = "";
        String _originalSystemGUID = getGeneralConfigItem("systemGUID");
        LOG.debug("_originalSystemGUID: " + _originalSystemGUID);

        // Only the first row is used; executeStatement returns null when no row matches.
        _statement = "SELECT crux FROM AbstractSingleton WHERE kind = 'GeneralConfig'";
        String _crux = executeStatement(_statement);

        LOG.debug("_crux read.");

        String _unEncryptedKey = new CryptHelper(_crux).decrypt(_originalSystemGUID, "TrialExpirationDate");
        LOG.debug("_unEncryptedKey decrypted.");

        return pCruxHelper.encrypt(_unEncryptedKey, "TrialExpirationDate");
    }

    /**
     * Turns stored ordinals into enum names, e.g. a licenseType of 2 produces UPDATE License SET
     * licenseType = 'SerialTrial'. A null column goes through "-1" to the default branch, which
     * writes SQL null; any other non-numeric text makes parseInt throw NumberFormatException.
     */
    private void convertEnumsInDB() throws SQLException {
        // We should be able to reuse this StringBuilder instance...
        StringBuilder _statement = new StringBuilder();
        _statement.append("UPDATE License SET licenseType = ");
        String _query = "SELECT licenseType from GeneralConfig";
        String _result = executeStatement(_query);

        // licenseType has four named values, 0 to 3; any other number also maps to null.
        switch (Integer.parseInt(_result == null ? "-1" : _result)) {
            case 0:
                _statement.append("'Uninitialized'");
                break;
            case 1:
                _statement.append("'AutoTrial'");
                break;
            case 2:
                _statement.append("'SerialTrial'");
                break;
            case 3:
                _statement.append("'Full'");
                break;
            default:
                _statement.append("null");
                LOG.debug("LicenseType is null.");
                break;
        }

        // The update has no WHERE clause, so it sets the value on every License row.
        executeStatement(_statement.toString(), true);

        // reset/empty the string builder
        _statement.delete(0, _statement.length());

        _statement.append("UPDATE License SET licenseState = ");
        _query = "SELECT licenseState from GeneralConfig";
        _result = executeStatement(_query);

        // licenseState has five named values, 0 to 4; anything else, including a null column,
        // becomes null.
        switch (Integer.parseInt(_result == null ? "-1" : _result)) {
            case 0:
                _statement.append("'Uninitialized'");
                break;
            case 1:
                _statement.append("'Invalid'");
                break;
            case 2:
                _statement.append("'Unlicensed'");
                break;
            case 3:
                _statement.append("'Expired'");
                break;
            case 4:
                _statement.append("'Licensed'");
                break;
            default:
                _statement.append("null");
                LOG.debug("LicenseState is null.");
                break;
        }

        executeStatement(_statement.toString(), true);
    }

    /**
     * Executes a statement on the database, and returns a String representation of the result. This method assumes that
     * the statement has a return value.
     *
     * @param pStatement The statement to be executed.
     *
     * @return A String representation of the results of the statement.
     *
     * @throws SQLException
     */
    private String executeStatement(String pStatement) throws SQLException {
        // Returns column 1 of the first row as a string, or null when the query returns no rows;
        // any further rows are ignored.
        Statement _statement = null;
        ResultSet _rs = null;

        try {
            _statement = getConnection().createStatement();

            LOG.debug("Executing statement: " + pStatement);
            _rs = _statement.executeQuery(pStatement);

            if (_rs.next()) {
                return _rs.getString(1);
            }
        } finally {
            try {
                _statement.close();
                _rs.close();
            } catch (Exception pE) {}
        }

        return null;
    }

    private String getGeneralConfigItem(String pItem) throws SQLException {
        Statement _statement = null;
        ResultSet _rs = null;
        // The item is placed straight into the SQL text, so pItem must be a column name of
        // GeneralConfig.
        String _statementString = "SELECT " + pItem + " from GeneralConfig";

        try {
            _statement = getConnection().createStatement();

            LOG.debug("Executing statement: " + _statementString);
            _rs = _statement.executeQuery(_statementString);

            if (_rs.next()) {
                LOG.debug("Result for " + pItem + " " + _rs.getString(1));
                // Same result as executeStatement, but the value is also logged.
                return _rs.getString(1);
            }
        } finally {
            try {
                _statement.close();
                _rs.close();
            } catch (Exception pE) {}
        }

        return null;
    }

}
