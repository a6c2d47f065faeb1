package com.seltavio.mailexpress.server.persistence;

import com.seltavio.common.util.ValidationUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to represent versions for persistent storage. The version
 * is internally represented by a collection of integer segments.
 */
public final class PersistentStorageVersion implements Comparable<PersistentStorageVersion>
{
    /** Maximum length, in characters, for a persistent storage version. */
    public static final int MAX_VERSION_STRING_LENGTH = 255;
    /** The logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentStorageVersion.class);
    /** The name of the resource bundle for this class. */
    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.PersistentStorageVersion";
    /** The resource bundle for this class. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
    /** The name of the table that holds version information. */
    private static final String DATABASE_VERSION_TABLE_NAME = resourceBundle.getString("DatabaseVersionTableName");
    /** The name of the column that holds version information in the version table. */
    private static final String DATABASE_VERSION_COLUMN_NAME = resourceBundle.getString("DatabaseVersionColumnName");
    /** SQL Statement used to select version information from the version table. */
    private static final String DATABASE_VERSION_SELECT_STATEMENT = resourceBundle.getString("DatabaseVersionSelectStatement");
    /** SQL Statement used to insert version information into the version table. */
    private static final String DATABASE_VERSION_INSERT_STATEMENT = resourceBundle.getString("DatabaseVersionInsertStatement");
    /** SQL statement used to update version information in the version table. */
    private static final String DATABASE_VERSION_UPDATE_STATEMENT = resourceBundle.getString("DatabaseVersionUpdateStatement");
    /** SQL statement used to drop the version table. */
    private static final String DATABASE_VERSION_TABLE_DROP_STATEMENT = resourceBundle.getString("DatabaseVersionTableDropStatement");
    /** Resource key of the SQL statement used to create the version table. */
    private static final String DATABASE_VERSION_TABLE_CREATE_STATEMENT = "DatabaseVersionTableCreateStatement";

    /** The segments of the version. */
    private int[] segments;


    /** Creates a new PersistentStorageVersion instance. */
    public PersistentStorageVersion()
    {
        // The default state is the single segment 0, the value isInitialized treats as
        // uninitialized.
        segments = new int[1];
        segments[0] = 0;
    }


    /**
     * Creates a new PersistentStorageVersion instance.
     *
     * @param pVersion
     *     The version to be used to initialize this version object.
     */
    public PersistentStorageVersion(Integer pVersion)
    {
        // Integer 3 becomes "3", a one-segment version; a null argument throws
        // NullPointerException.
        setVersion(pVersion.toString());
    }


    /**
     * Creates a new PersistentStorageVersion instance.
     *
     * @param pVersion
     *     The version to be used to initialize this version object.
     */
    public PersistentStorageVersion(Double pVersion)
    {
        // Double.toString decides the segments: 1.5 gives "1.5" and so [1, 5], while 2.0 gives [2,
        // 0], and 1.10 gives "1.1", the same as 1.1.
        setVersion(pVersion.toString());
    }


    /**
     * Creates a new PersistentStorageVersion instance.
     *
     * @param pString
     *     The string that represents the intended version.
     */
    public PersistentStorageVersion(String pString)
    {
        setVersion(pString);
    }


    /**
     * Creates a new PersistentStorageVersion instance.
     *
     * @param pVersion
     *     The version to be used to initialize this version object.
     */
    public PersistentStorageVersion(PersistentStorageVersion pVersion)
    {
        setVersion(pVersion);
    }


    /**
     * Returns true if this version does not represent the uninitialized state.
     *
     * @return
     *     True if this version does not represent the uninitialized state.
     */
    public boolean isInitialized()
    {
        // Only an exact one-segment 0 counts as uninitialized, because equals compares arrays;
        // "0.0" has two segments and so reads as initialized even though compareTo calls it equal
        // to "0".
        return !fromString("0").equals(this);
    }


    /**
     * Sets the version that this object should represent.
     *
     * @param pVersion
     *     The version to be used to initialize this version object.
     */
    public void setVersion(Integer pVersion)
    {
        initialize(pVersion.toString());
    }


    /**
     * Sets the version that this object should represent.
     *
     * @param pVersion
     *     The version to be used to initialize this version object.
     */
    public void setVersion(Double pVersion)
    {
        initialize(pVersion.toString());
    }


    /**
     * Sets the version that this object should represent.
     *
     * @param pString
     *     The string that represents the intended version.
     */
    public void setVersion(String pString)
    {
        initialize(pString);
    }


    /**
     * Sets the version that this object should represent.
     *
     * @param pVersion
     *     The version to be used to initialize this version object.
     */
    public void setVersion(PersistentStorageVersion pVersion)
    {
        // A null or empty source resets to the single segment 0 rather than leaving an empty
        // array.
        if (pVersion == null || pVersion.segments.length == 0)
        {
            segments = new int[1];
            segments[0] = 0;
        }
        else
        {
            // The array is copied so later changes to either object cannot affect the other.
            segments = Arrays.copyOf(pVersion.segments, pVersion.segments.length);
        }
    }


    /** {@inheritDoc} */
    @Override
    public int compareTo(PersistentStorageVersion pVersion)
    {
        if (this == pVersion)
        {
            return 0;
        }

        if (pVersion == null)
        {
            return 1;
        }

        // The null-segment branches keep the ordering total; the constructors here never leave
        // segments null.
        if ((segments == null) && (pVersion.segments == null))
        {
            return 0;
        }

        if ((segments == null) && (pVersion.segments != null))
        {
            return -1;
        }

        if ((segments != null) && (pVersion.segments == null))
        {
            return 1;
        }

        if (pVersion.segments == null)
        {
            return 1;
        }

        // Shared leading segments decide first, so 1.10 is greater than 1.9 because 10 > 9
        // numerically.
        int _min = Math.min(segments.length, pVersion.segments.length);

        for (int i = 0; i < _min; i++)
        {
            if (segments[i] < pVersion.segments[i])
            {
                return -1;
            }

            if (segments[i] > pVersion.segments[i])
            {
                return 1;
            }
        }

        if (segments.length == pVersion.segments.length)
        {
            return 0;
        }

        // Missing trailing segments count as zero: 1.2 equals 1.2.0 but is less than 1.2.0.1. This
        // makes compareTo inconsistent with equals, so sorted sets and maps may merge versions
        // that equals keeps apart.
        if (segments.length < pVersion.segments.length)
        {
            for (int i = segments.length; i < pVersion.segments.length; i++)
            {
                if (pVersion.segments[i] != 0)
                {
                    return -1;
                }
            }

            return 0;
        }

        if (segments.length > pVersion.segments.length)
        {
            for (int i = pVersion.segments.length; i < segments.length; i++)
            {
                if (segments[i] != 0)
                {
                    return 1;
                }
            }

            return 0;
        }

        return 0;
    }


    /** {@inheritDoc} */
    @Override
    public boolean equals(Object pOther)
    {
        if (this == pOther)
        {
            return true;
        }

        if (! (pOther instanceof PersistentStorageVersion))
        {
            return false;
        }

        PersistentStorageVersion _other = (PersistentStorageVersion)pOther;

        // Equality needs identical segment counts, unlike compareTo, which pads with zeros.
        return (Arrays.equals(this.segments, _other.segments));
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Hashing the same array as equals keeps equal versions in the same hash bucket.
        return Arrays.hashCode(segments);
    }


    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Segments are joined with dots and no padding, so [1, 2, 0] prints "1.2.0"; this string
        // is what gets stored in the database.
        StringBuilder _sb = new StringBuilder();

        for (int i = 0; i < segments.length; i++)
        {
            if (i > 0)
            {
                _sb.append(".");
            }

            _sb.append(segments[i]);
        }

        return (_sb.toString());
    }


    /**
     * Creates a new PersistentStorageVersion based on the value of pString.
     *
     * @param pString
     *     The string that represents the intended version.
     *
     * @return
     *     A new PersistentStorageVersion based on the value of pString.
     */
    public static PersistentStorageVersion fromString(String pString)
    {
        return new PersistentStorageVersion(pString);
    }


    /**
     * Returns the current database version.
     *
     * @param pConnection
     *     The connection to use to access the version information.
     * @param pSchema
     *     The schema.  This can be null or empty and the default schema will be used in that case.
     *
     * @return
     *     The current database version.  Will not return null.  If the database version has not been initialized, this
     *     method will return the uninitialized version.  Note that this method never returns an invalid version.  In
     *     the event that the version found in the database version table cannot be parsed, an exception is thrown.
     * @throws SQLException
     *     Thrown on error.
     */
    public static PersistentStorageVersion getDatabaseVersion(Connection pConnection, String pSchema) throws SQLException
    {
        // An absent version table reads as version 0, the uninitialized state, not as an error.
        PersistentStorageVersion _version = new PersistentStorageVersion(0);

        if (!DatabaseUtils.tableExists(pConnection, DATABASE_VERSION_TABLE_NAME, pSchema))
        {
            return(_version);
        }

        Statement _statement = null;
        ResultSet _resultSet = null;

        try
        {
            _statement = pConnection.createStatement();
            _resultSet = _statement.executeQuery(DATABASE_VERSION_SELECT_STATEMENT);

            // Only the first row is read; an empty table is an error rather than version 0.
            if (_resultSet.next())
            {
                String _result = _resultSet.getString(DATABASE_VERSION_COLUMN_NAME);

                try
                {
                    // A stored value that cannot be parsed becomes an SQLException, so callers
                    // never receive a partly set version.
                    _version.setVersion(_result);
                }
                catch (Exception pE)
                {
                    LOGGER.error("Failed to parse database version: " + _result, pE);
                    throw new SQLException("Failed to parse database version: " + _result);
                }
            }
            else
            {
                throw new SQLException("Failed to load database version information because there are no rows present in the version table.");
            }
        }
        finally
        {
            try
            {
                // If createStatement or executeQuery failed, these fields may still be null; the
                // empty catch blocks absorb the resulting exceptions along with any close
                // failures.
                _resultSet.close();
            }
            catch (Exception pE)
            {
            }

            try
            {
                _statement.close();
            }
            catch (Exception pE)
            {
            }
        }

        return(_version);
    }


    /**
     * Sets the current database version.  This method is non-atomic.  Another thread could set the version between when
     * this method is called and when its internal SQL statement executes.
     *
     * @param pConnection
     *     The connection to use to access the version information.
     * @param pDBType
     *     The database type being accessed.
     * @param pVersion
     *     The version to set.
     * @param pSchema
     *     The schema.  This can be null or empty and the default schema will be used in that case.
     *
     * @throws SQLException
     *     Thrown on error.
     */
    public static void setDatabaseVersion(Connection pConnection, DBTypeEnum pDBType, PersistentStorageVersion pVersion,
        String pSchema) throws SQLException
    {
        PreparedStatement _preparedStatement = null;

        try
        {
            // An existing table gets an update; otherwise the table is first created with the
            // database-specific statement and then given one inserted row.
            if (DatabaseUtils.tableExists(pConnection, DATABASE_VERSION_TABLE_NAME, pSchema))
            {
                _preparedStatement = pConnection.prepareStatement(DATABASE_VERSION_UPDATE_STATEMENT);
            }
            else
            {
                DatabaseUtils.executeStatement(pConnection,
                    DatabaseUtils.getTypedResource(resourceBundle, pDBType, DATABASE_VERSION_TABLE_CREATE_STATEMENT),
                    false);
                _preparedStatement = pConnection.prepareStatement(DATABASE_VERSION_INSERT_STATEMENT);
            }

            // The version is stored in its dotted string form, the same form getDatabaseVersion
            // parses back.
            _preparedStatement.setString(1, pVersion.toString());
            _preparedStatement.execute();
            pConnection.commit();
        }
        catch (SQLException pSQLE)
        {
            // The rollback runs before rethrowing so that a half-done create or insert is not left
            // pending on the connection.
            pConnection.rollback();
            throw pSQLE;
        }
        finally
        {
            try
            {
                _preparedStatement.close();
            }
            catch (Exception pE)
            {
            }
        }
    }


    /**
     * Clears version information for the Mail Express database.
     *
     * @param pConnection
     *     The connection to use to clear the version information.
     * @param pSchema
     *     The schema.  This can be null or empty and the default schema will be used in that case.
     *
     * @throws SQLException
     *     Thrown on error.
     */
    public static void clearDatabaseVersion(Connection pConnection, String pSchema) throws SQLException
    {
        if (DatabaseUtils.tableExists(pConnection, DATABASE_VERSION_TABLE_NAME, pSchema))
        {
            DatabaseUtils.executeStatement(pConnection, DATABASE_VERSION_TABLE_DROP_STATEMENT, true);
        }
    }


    /** Initializes this object with pVersionString. */
    private void initialize(String pVersionString)
    {
        StringBuilder _sb = new StringBuilder();

        // The version string must be non-null and between 1 and MAX_VERSION_STRING_LENGTH
        // characters; a failure reports its reason through _sb.
        if (!ValidationUtils.validateString(pVersionString, false, true, 1, MAX_VERSION_STRING_LENGTH, _sb,
            "pVersionString"))
        {
            throw new IllegalArgumentException(_sb.toString());
        }

        // StringTokenizer skips empty tokens, so "1..2" gives [1, 2]; a string made only of dots
        // gives a zero-length array.
        StringTokenizer _tokenizer = new StringTokenizer(pVersionString, ".");
        int[] _segments = new int[_tokenizer.countTokens()];

        for (int i = 0; i < _segments.length; i++)
        {
            String _token = _tokenizer.nextToken();
            _token = _token.trim();
            // Each segment is trimmed, so "1. 2" parses; a non-numeric segment throws
            // NumberFormatException and leaves the version as it was.
            _segments[i] = Integer.parseInt(_token);
        }
        this.segments = _segments;
    }
}
