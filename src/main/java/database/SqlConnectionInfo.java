/*
 * Holds SQL Server connection settings, set one at a time, and builds the JDBC URL only when a
 * connection is requested. A field that was never set shows up in the URL as null, or as port 0.
 */
package database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// Datos de conexion a SQL Server: arma la URL JDBC y abre la conexion
public class SqlConnectionInfo
{
    private String servidor;
    private String baseDatos;
    private int    puerto;
    private String usuario;
    private String clave;

    public void SetServidor(String servidor) { this.servidor = servidor; }
    public void SetBaseDatos(String baseDatos) { this.baseDatos = baseDatos; }
    public void SetPuerto(int puerto) { this.puerto = puerto; }
    public void SetUsuario(String usuario) { this.usuario = usuario; }
    public void SetClave(String clave) { this.clave = clave; }

    public Connection GetSqlConnection() throws SQLException {
        String url = "jdbc:sqlserver://" + servidor + ":" + puerto + ";databaseName=" + baseDatos;
        return DriverManager.getConnection(url, usuario, clave);
    }
}
