package ejemplo;

import TableModel.ListTableModel;
import database.DataSet;

// Ejemplo: se conecta con la URL, el usuario y la clave dados y muestra lo que devuelven dos funciones de PostgreSQL
public class Ejemplo
{
    public static void main(String[] args) throws Exception {
        DataSet ds = new DataSet();
        ds.setDriver("org.postgresql.Driver");
        ds.setUrl(args[0]);
        ds.setUsuario(args[1]);
        ds.setPassword(args.length > 2 ? args[2] : "");
        ds.Conectarse();
        ListTableModel serie = ds.EjecutaFunctionSelect("generate_series", new Object[]{1, 3});
        for (int fila = 0; fila < serie.getRowCount(); fila++) {
            System.out.println(serie.getColumnName(0) + " = " + serie.getValueAt(fila, 0));
        }
        System.out.println("upper = " + ds.EjecutaProcedurePostgre("upper", new Object[]{"hola"}));
        ds.CerrarConexion();
    }
}
