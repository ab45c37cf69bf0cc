/*
 * Runs end to end through DriverManager. It takes a cluster label from the first argument and
 * connects with a URL whose query pairs carry the endpoint, engine and label. It then recreates a
 * table named after the label, inserts two rows and reads them back ordered by id. Last, it prints
 * the table, column and primary-key metadata from the hive catalog's default schema; print shows
 * at most six columns of each row and closes the result set it was given.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Opens a direct connection to a cluster of the cloud stand-in by its label (first argument),
 * writes and reads a table, and prints the table's metadata.
 */
public class DirectConnectionExample {
  public static void main(String[] args) throws SQLException {
    // With no argument the label is presto340, so the table becomes example_presto340.
    String label = args.length > 0 ? args[0] : "presto340";
    String table = "example_" + label;
    Properties properties = new Properties();
    properties.setProperty("password", "example-api-token");
    String url = "jdbc:alvetor://presto?endpoint=http://localhost:18080&dsi=presto&loglevel=3&cluster_label=" + label;
    try (Connection connection = DriverManager.getConnection(url, properties);
         Statement statement = connection.createStatement()) {
      System.out.println("connected through " + connection.getClass().getName());
      // Dropping first lets the example run again without CREATE failing on a table left by an
      // earlier run.
      statement.executeUpdate("DROP TABLE IF EXISTS " + table);
      statement.executeUpdate("CREATE TABLE " + table + " (id integer, name varchar(20), price decimal(10,2))");
      System.out.println("inserted " + statement.executeUpdate(
          "INSERT INTO " + table + " VALUES (1, 'tea', 2.50), (2, 'coffee', 3.10)") + " rows");
      print("rows", statement.executeQuery("SELECT id, name, price FROM " + table + " ORDER BY id"));
      DatabaseMetaData metaData = connection.getMetaData();
      print("tables", metaData.getTables("hive", "default", table, null));
      print("columns", metaData.getColumns("hive", "default", table, null));
      // getPrimaryKeys may throw SQLFeatureNotSupportedException; catching it lets the example
      // finish, printing the message in place of rows.
      try {
        print("primary keys", metaData.getPrimaryKeys("hive", "default", table));
      } catch (SQLFeatureNotSupportedException e) {
        System.out.println("primary keys: " + e.getMessage());
      }
    }
  }

  private static void print(String title, ResultSet resultSet) throws SQLException {
    System.out.println(title + ":");
    // Capped at six: metadata result sets such as getColumns carry many more columns, and only the
    // first six are shown.
    int columns = Math.min(resultSet.getMetaData().getColumnCount(), 6);
    while (resultSet.next()) {
      StringBuilder row = new StringBuilder(" ");
      for (int column = 1; column <= columns; column++) {
        row.append(' ').append(resultSet.getMetaData().getColumnLabel(column)).append('=')
            .append(resultSet.getString(column));
      }
      System.out.println(row);
    }
    resultSet.close();
  }
}
