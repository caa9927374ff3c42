package sistema;

import javax.swing.table.DefaultTableModel;

// Modelo de tabla al que se agregan columnas y filas
public class ModelClass extends DefaultTableModel
{
}
