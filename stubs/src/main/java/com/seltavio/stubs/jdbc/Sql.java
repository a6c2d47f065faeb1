/*
 * Stand-in for the server's own query tool (sqlcmd, SQL*Plus): runs each statement given after the
 * URL, user and password through JDBC and prints the rows of any result, one tab-separated line each.
 * Usage: java com.seltavio.stubs.jdbc.Sql URL USER PASSWORD STATEMENT...
 */
package com.seltavio.stubs.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Sql {

    private Sql() {
    }

    public static void main(String[] pArgs) throws SQLException {
        Connection _connection = DriverManager.getConnection(pArgs[0], pArgs[1], pArgs[2]);
        try {
            for (int i = 3; i < pArgs.length; i++) {
                Statement _statement = _connection.createStatement();
                if (_statement.execute(pArgs[i])) {
                    ResultSet _resultSet = _statement.getResultSet();
                    int _columns = _resultSet.getMetaData().getColumnCount();
                    while (_resultSet.next()) {
                        StringBuilder _line = new StringBuilder();
                        for (int c = 1; c <= _columns; c++) {
                            _line.append(c > 1 ? "\t" : "").append(_resultSet.getString(c));
                        }
                        System.out.println(_line);
                    }
                }
                _statement.close();
            }
        } finally {
            _connection.close();
        }
    }
}
