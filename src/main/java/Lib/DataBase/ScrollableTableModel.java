/*
 * Shows a JDBC ResultSet as a Swing table without copying any rows. Column labels are read once
 * from the metadata in the constructor. Every row count or cell read then moves the one shared
 * cursor, so the ResultSet must be scrollable and must stay open while the model is in use.
 */
package Lib.DataBase;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

// Modelo de tabla sobre un ResultSet desplazable: cada valor se lee moviendo el cursor a su fila
public class ScrollableTableModel extends AbstractTableModel
{
    private final ResultSet rs;
    private final String[] columnas;

    public ScrollableTableModel(ResultSet rs) throws SQLException {
        this.rs = rs;
        ResultSetMetaData md = rs.getMetaData();
        columnas = new String[md.getColumnCount()];
        for (int i = 0; i < columnas.length; i++) {
            columnas[i] = md.getColumnLabel(i + 1);
        }
    }

    public int getRowCount() {
        try {
            // The row count is the 1-based number of the last row. An empty result gives 0, and an
            // SQL error is logged and also reported as 0.
            rs.last();
            return rs.getRow();
        } catch (SQLException ex) {
            Logger.getLogger(ScrollableTableModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }

    public int getColumnCount() { return columnas.length; }

    public String getColumnName(int columna) { return columnas[columna]; }

    public Object getValueAt(int fila, int columna) {
        try {
            // Swing counts rows and columns from 0 and JDBC counts from 1, so cell (0, 0) reads
            // row 1, column 1. If the read fails, the error is logged and the cell shows null.
            rs.absolute(fila + 1);
            return rs.getObject(columna + 1);
        } catch (SQLException ex) {
            Logger.getLogger(ScrollableTableModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
