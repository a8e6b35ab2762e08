/*
 * Opens and holds one SQLite JDBC connection with auto-commit off, so each table class that shares
 * it must commit its own writes. The password variant stores the SHA-512 hex digest of the
 * password under the "Hash" setting for a new database. For an existing database it compares that
 * digest with the stored one, closing the connection and throwing on a mismatch. Calling connect
 * again closes any connection already held.
 */
package com.melmefen.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.codec.digest.DigestUtils;

public class DBConnection
{
    static final String PROVIDER = "org.sqlite.JDBC";
    static final String DBPATH = "jdbc:sqlite:";
    final boolean AUTOCOMMIT = false;

    private Connection c = null;


    public DBConnection()
    {
        this.c = null;
    }


    public DBConnection(String path) throws ClassNotFoundException, SQLException
    {
        this.c = null;
        connect(path);
    }


    public Connection connect(String path) throws ClassNotFoundException, SQLException
    {
        if (this.c != null) {
            close();
        }

        Class.forName(PROVIDER);
        c = DriverManager.getConnection(DBPATH+path);
        c.setAutoCommit(AUTOCOMMIT);

        return c;
    }


    public Connection connect(String path, String password, boolean isNew) throws Exception
    {
        if (this.c != null) {
            close();
        }

        Class.forName(PROVIDER);
        c = DriverManager.getConnection(DBPATH+path);
        c.setAutoCommit(AUTOCOMMIT);

        DBTableSettings tblSettings = new DBTableSettings(this);

        String hash = DigestUtils.sha512Hex(password);

        if (isNew) {
            tblSettings.set("Hash", hash);
        } else {
            String dbHash = tblSettings.get("Hash");

            if (hash.matches(dbHash) == false) {
                close();
                throw new IllegalArgumentException("Password incorrect");
            }
        }

        return c;
    }


    public Connection get()
    {
        return c;
    }


    /**
     * Requires an open connection; clearing c lets a later connect open afresh.
     */
    public void close() throws SQLException
    {
        c.close();
        c = null;
    }
}
