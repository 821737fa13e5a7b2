/*
 * Each call opens a new connection that nothing here closes, so the caller must close it.
 */
package DAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to the SQLite database in the file named by local, through the sqlite-jdbc
 * driver. A failure to open comes out as a RuntimeException carrying the SQLException.
 */
public class ConnectionFactory {

   public Connection getConnection(String local) {
      try {
         // The jdbc:sqlite: prefix makes DriverManager pick the SQLite driver for the file path
         // local.
         return DriverManager.getConnection("jdbc:sqlite:" + local);
      } catch (SQLException e) {
         throw new RuntimeException(e);
      }
   }

}
