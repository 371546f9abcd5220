import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import javax.sql.DataSource;
import org.springframework.jdbc.core.JdbcTemplate;

class DetectJDBCCheck {
  private JdbcTemplate template; // Noncompliant {{Usage of this object indicates use of JDBC}}
  private DataSource dataSource;

  void query(String url, Connection c, PreparedStatement ps) throws SQLException {
    DriverManager.getConnection(url); // Noncompliant {{This method invocation indicates use of JDBC}}
    ps.setInt(1, 2); // Noncompliant
    c.getAutoCommit();
    JdbcTemplate t = new JdbcTemplate(dataSource); // Noncompliant {{Usage of this object indicates use of JDBC}}
    t.queryForList("select 1"); // Noncompliant
  }
}
