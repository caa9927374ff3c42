/*
 * Copies a whole ResultSet into an in-memory table model. Column labels come from the metadata
 * first, then each row is read forward with next() into a new Object array. The ResultSet is left
 * after its last row.
 */
package TableModel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.table.DefaultTableModel;

// Modelo de tabla con las columnas y las filas leidas de un ResultSet
public class ListTableModel extends DefaultTableModel
{
    public static ListTableModel createModelFromResultSet(ResultSet rs) throws SQLException {
        ListTableModel modelo = new ListTableModel();
        ResultSetMetaData md = rs.getMetaData();
        int columnas = md.getColumnCount();
        for (int i = 1; i <= columnas; i++) {
            modelo.addColumn(md.getColumnLabel(i));
        }
        while (rs.next()) {
            Object[] fila = new Object[columnas];
            for (int i = 0; i < columnas; i++) {
                // Array slot i holds JDBC column i + 1, because JDBC columns start at 1.
                fila[i] = rs.getObject(i + 1);
            }
            modelo.addRow(fila);
        }
        return modelo;
    }
}
