/*
 * Runs DataSet against a live PostgreSQL database. The schema and data are loaded once from a
 * classpath script, then each test opens its own connections through conectar and compares the
 * results. texto flattens a table model into one string, so a whole result can be checked in one
 * assertion. Many assertions open a new DataSet for each call, because EjecutaModelView, rollback
 * and CerrarConexion are expected to leave the DataSet without a connection.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Pruebas de DataSet contra un PostgreSQL real: db.url, db.user y db.password, por defecto el servidor de .ci/run
class DataSetTest
{
    /**
     * Each setting can be overridden with a -D system property; the password defaults to an empty
     * string.
     */
    static final String URL = System.getProperty("db.url", "jdbc:postgresql://localhost:54329/postgres");
    static final String USUARIO = System.getProperty("db.user", "postgres");
    static final String CLAVE = System.getProperty("db.password", "");
    /**
     * The expected full article table in texto format: the header first, then the three rows
     * ordered by cod.
     */
    static final String ARTICULOS = "cod,nombre,precio,unidad;A,Tornillo,1.50,UND;B,Tuerca,0.75,UND;C,Arandela,0.10,KG";

    @BeforeAll
    static void crearEsquema() throws Exception {
        // Runs once before any test; the whole dataset.sql script from the test classpath is sent
        // in a single execute call.
        DataSet ds = conectar(URL);
        byte[] sql = DataSetTest.class.getResourceAsStream("/dataset.sql").readAllBytes();
        ds.getCn().createStatement().execute(new String(sql, StandardCharsets.UTF_8));
        ds.CerrarConexion();
    }

    static DataSet conectar(String url) {
        DataSet ds = new DataSet();
        ds.setDriver("org.postgresql.Driver");
        ds.setUrl(url);
        ds.setUsuario(USUARIO);
        ds.setPassword(CLAVE);
        ds.Conectarse();
        return ds;
    }

    // Columnas y filas de un modelo: "col1,col2;valor,valor;..."
    static String texto(TableModel m) {
        StringJoiner filas = new StringJoiner(";");
        // Starting at -1 makes the first joined line the column names. For example, columns
        // cod,nombre with one row A,Tornillo give "cod,nombre;A,Tornillo", and a null cell prints
        // as "null".
        for (int f = -1; f < m.getRowCount(); f++) {
            StringJoiner fila = new StringJoiner(",");
            for (int c = 0; c < m.getColumnCount(); c++) {
                fila.add(f < 0 ? m.getColumnName(c) : String.valueOf(m.getValueAt(f, c)));
            }
            filas.add(fila.toString());
        }
        return filas.toString();
    }

    /**
     * Copies the values into an ArrayList, because the methods under test take ArrayList and
     * List.of gives an immutable list; List.of also rejects null values.
     */
    static ArrayList<Object> lista(Object... valores) {
        return new ArrayList<>(List.of(valores));
    }

    @Test
    void conectaYCierra() throws Exception {
        DataSet ds = conectar(URL);
        // The regex keeps the text after the last slash, up to any '?'. The default URL gives
        // "postgres", which States() is expected to return.
        assertEquals(URL.replaceAll(".*/([^/?]*).*", "$1"), ds.States());
        assertFalse(ds.isClosed());
        assertSame(ds.getCn(), ds.getConecion());
        DataSet otro = new DataSet();
        // otro shares ds's Connection. Closing through ds is expected to close that shared
        // Connection, so otro reports it closed, while ds drops its reference.
        otro.setConeccion(ds.getCn());
        ds.CerrarConexion();
        assertNull(ds.getCn());
        assertTrue(otro.isClosed());
        DataSet ultimo = conectar(URL);
        // The Connection is captured first because getCn() returns null after destroy().
        Connection cn = ultimo.getCn();
        ultimo.destroy();
        assertTrue(cn.isClosed());
        assertNull(ultimo.getCn());
    }

    @Test
    void driverInexistenteNoConecta() {
        DataSet ds = new DataSet();
        ds.setDriver("no.existe.Driver");
        ds.setUrl(URL);
        // The test declares no checked exceptions. A driver class that cannot be loaded must
        // therefore leave getCn() null instead of throwing a checked exception.
        ds.Conectarse();
        assertNull(ds.getCn());
    }

    @Test
    void refCursorConDosArgumentos() throws Exception {
        String esperado = "cod,nombre,precio,unidad;A,Tornillo,1.50,UND;B,Tuerca,0.75,UND";
        Object[] args = {"A", "B"};
        // Each call gets a fresh DataSet, so no call depends on whether an earlier call closed its
        // connection.
        assertEquals(esperado, texto(conectar(URL).EjecutaSelecPostgre("articulos_cursor", args)));
        assertEquals(esperado, texto(conectar(URL).EjecutaSelec("articulos_cursor", args)));
        assertEquals(esperado, texto(conectar(URL).EjecutaSelectCursor("articulos_cursor", args)));
        assertEquals(esperado, texto(conectar(URL).EjecutaSelecModelPostgre("articulos_cursor", args)));
    }

    @Test
    void refCursorConTresArgumentos() throws Exception {
        String esperado = "cod,nombre,precio,unidad;A,Tornillo,1.50,UND;B,Tuerca,0.75,UND";
        assertEquals(esperado, texto(conectar(URL).EjecutaCursor("articulos_cursor", new Object[]{"A", "C", "0.5"})));
        // EjecutaCursorNew receives the first argument with its SQL quotes already written, while
        // EjecutaCursor gets it bare. Both are expected to return the same rows.
        assertEquals(esperado, texto(conectar(URL).EjecutaCursorNew("articulos_cursor", new Object[]{"'A'", "C", "0.5"})));
    }

    @Test
    void refCursorConListaDeArgumentos() throws Exception {
        String esperado = "cod,nombre,precio,unidad;B,Tuerca,0.75,UND;C,Arandela,0.10,KG";
        // A one-element list starting at "B" is expected to return rows B and C.
        assertEquals(esperado, texto(conectar(URL).EjecutaRefCursor("articulos_cursor", lista("B"))));
        assertEquals(esperado, texto(conectar(URL).RefCursor("articulos_cursor", lista("B"))));
    }

    @Test
    void refCursorResultSetDesdeSuPrimeraFila() throws Exception {
        DataSet ds = conectar(URL);
        ResultSet rs = ds.EjecutaRefCursor_resulset("articulos_cursor", lista("B"));
        // EjecutaRefCursor_resulset fills dataModel with 2 rows and also returns a ResultSet. The
        // loop below expects that ResultSet to still sit before its first row, so it yields B and
        // then C.
        assertEquals(2, ds.dataModel.getRowCount());
        StringJoiner codigos = new StringJoiner(",");
        while (rs.next()) {
            codigos.add(rs.getString("cod"));
        }
        assertEquals("B,C", codigos.toString());
    }

    @Test
    void funcionesQueDevuelvenRecords() throws Exception {
        TableModel kardex = conectar(URL).EjecutaKardex("kardex_saldo", lista("A"));
        assertEquals(1, kardex.getRowCount());
        assertEquals("codarti", kardex.getColumnName(0));
        // The kardex model has at least 26 columns; index 25, the 26th, is tot_saldo, whose value
        // prints as "15.000000".
        assertEquals("tot_saldo", kardex.getColumnName(25));
        assertEquals("15.000000", String.valueOf(kardex.getValueAt(0, 25)));
        ResultSet rs = conectar(URL).ListarDataKardex("kardex", lista("A"));
        assertEquals(24, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals("UND", rs.getString("idunimed"));
        // PostgreSQL requires a column definition list for a function returning record. The list
        // is passed as SQL text, and the type medida is used as it stands.
        assertEquals("cod,nombre,unidad;B,Tuerca,UND;C,Arandela,KG",
                texto(conectar(URL).EjecutaRecord("articulos_record", lista("B"), "cod text, nombre text, unidad medida")));
    }

    @Test
    void recordsConColumnasEnArreglo() {
        DataSet ds = conectar(URL);
        TableModel m = ds.EjecutaRecords("articulos_record", new String[]{"A", ""},
                new Object[]{"cod text", "nombre text", "unidad medida"});
        assertEquals("cod,nombre,unidad;A,Tornillo,UND;B,Tuerca,UND;C,Arandela,KG", texto(m));
        // A single column definition for a three-column record is expected to make EjecutaRecords
        // return null rather than throw.
        assertNull(ds.EjecutaRecords("articulos_record", new String[]{"A", ""}, new Object[]{"cod text"}));
    }

    @Test
    void funcionesQueDevuelvenUnValor() throws Exception {
        DataSet ds = conectar(URL);
        assertEquals("ABC", ds.EjecutaProcedurePostgre("upper", new Object[]{"abc"}));
        // getCadenaSql() exposes the SQL that was built. The argument "abc" is expected to appear
        // quoted and doubly wrapped, as upper(('abc')).
        assertTrue(ds.getCadenaSql().contains("upper(('abc'))"));
        assertEquals("0.75", ds.EjecutaFunctionPostgres("precio_de", new Object[]{"B"}));
        assertEquals("1", ds.EjecutaDeletePostgre("borrar_registro", new Object[]{1, "prueba"}));
        // The count goes from "1" to "0" across two connections, so the first call's delete is
        // already committed when the second call runs.
        assertEquals("0", conectar(URL).EjecutaDeletePostgre("borrar_registro", new Object[]{1, "prueba"}));
    }

    @Test
    void funcionesQueDevuelvenFilas() throws Exception {
        DataSet ds = conectar(URL);
        assertEquals("cod,nombre,precio,unidad;B,Tuerca,0.75,UND;C,Arandela,0.10,KG",
                texto(ds.EjecutaFunctionSelect("articulos_desde", new Object[]{"B"})));
        // The extra clause filters the function's rows, so a start at A keeps only A and B, the
        // rows priced above 0.5.
        assertEquals("cod,nombre,precio,unidad;A,Tornillo,1.50,UND;B,Tuerca,0.75,UND",
                texto(ds.EjecutaFunctionSelectwhere("articulos_desde", new Object[]{"A"}, new Object[]{" where precio > 0.5"})));
    }

    @Test
    void llamadasCall() throws Exception {
        DataSet ds = conectar(URL);
        String esperado = "cod,nombre,precio,unidad;C,Arandela,0.10,KG";
        assertEquals(esperado, texto(ds.EjecutaProcedureDataSet("articulos_desde", new Object[]{"C"})));
        assertEquals(esperado, texto(ds.ExecuteProcedure("articulos_desde", new Object[]{"C"})));
        // The PostgreSQL driver option escapeSyntaxCallMode=callIfNoReturn runs {call} escapes as
        // CALL statements. It is joined with "&" or "?", depending on whether the URL already has
        // a query string.
        DataSet call = conectar(URL + (URL.contains("?") ? "&" : "?") + "escapeSyntaxCallMode=callIfNoReturn");
        assertTrue(call.EjecutaProcedure("registrar", new Object[]{10, "diez"}));
        // select takes a table name plus its clause and returns one row as Object[]. Reading id 10
        // through another connection shows that the procedure's insert was committed.
        assertArrayEquals(new Object[]{10, "diez"}, (Object[]) ds.select("registro where id = 10"));
    }

    @Test
    void tablasYVistasConClausula() throws Exception {
        ResultSet rs = conectar(URL).ListarData("v_articulo", new Object[]{"where cod = 'B'"});
        assertTrue(rs.next());
        assertEquals("Tuerca", rs.getString("nombre"));
        assertFalse(rs.next());
        assertEquals("cod,nombre,precio,unidad;C,Arandela,0.10,KG;B,Tuerca,0.75,UND;A,Tornillo,1.50,UND",
                texto(conectar(URL).EjecutaSelecView("v_articulo", new Object[]{"order by cod desc"})));
        DataSet ds = conectar(URL);
        assertEquals(ARTICULOS, texto(ds.EjecutaModelView("v_articulo", new Object[]{"order by cod"})));
        // EjecutaModelView is expected to close the connection once the model is built.
        // EjecutaModelViewOpen, below, is expected to keep it open, so select can reuse it.
        assertNull(ds.getCn());
        ds = conectar(URL);
        assertEquals(ARTICULOS, texto(ds.EjecutaModelViewOpen("v_articulo", new Object[]{"order by cod"})));
        assertFalse(ds.isClosed());
        // For the ordered A, B, C rows, select is expected to give the C row, which is the last
        // one.
        assertEquals("[C, Arandela, 0.10, KG]", List.of((Object[]) ds.select("v_articulo order by cod")).toString());
    }

    @Test
    void transacciones() throws Exception {
        DataSet ds = conectar(URL);
        ds.Begin();
        ds.Ejecuta("insert into registro values (?, ?)", new Object[]{20, "deshecho"});
        ds.rollback();
        // rollback is expected to close the connection as well, which is why a new DataSet
        // follows.
        assertNull(ds.getCn());
        ds = conectar(URL);
        ds.Begin();
        ds.Ejecuta("insert into registro values (?, ?)", new Object[]{21, "confirmado"});
        assertTrue(ds.commit());
        ds = conectar(URL);
        ds.Begin();
        ds.Ejecuta("insert into registro values (?, ?)", new Object[]{22, "repetido"});
        ds.Ejecuta("insert into registro values (?, ?)", new Object[]{22, "repetido"});
        // The repeated id 22 is expected to make commit return false. The check below confirms
        // that neither 22 row nor the rolled-back 20 was kept.
        assertFalse(ds.commit());
        assertEquals("id,texto;21,confirmado",
                texto(conectar(URL).EjecutaModelViewOpen("registro", new Object[]{"where id in (20, 21, 22)"})));
    }

    @Test
    void ejecutaSentenciaConParametros() throws Exception {
        DataSet ds = conectar(URL);
        assertTrue(ds.Ejecuta("insert into registro values (?, ?)", new Object[]{30, "uno"}));
        assertTrue(ds.Ejecuta("insert into registro values (?, ?)", new Object[]{31, "dos"}));
        // A text value for the numeric id is expected to be reported as false rather than thrown.
        // The two earlier inserts stay visible on the same DataSet.
        assertFalse(ds.Ejecuta("insert into registro values (?, ?)", new Object[]{"treinta", "tres"}));
        assertEquals("id,texto;30,uno;31,dos",
                texto(ds.EjecutaModelViewOpen("registro", new Object[]{"where id >= 30 order by id"})));
    }

    @Test
    void ejecutaSuPropiaCadenaSql() {
        DataSet ds = conectar(URL);
        ds.setCadenaSql("select cod, nombre from articulo where cod <> 'B' order by cod");
        TableModel m = ds.EjecutaDataSet();
        assertEquals("cod,nombre;A,Tornillo;C,Arandela", texto(m));
        // EjecutaDataSet runs the SQL set through setCadenaSql and returns the same model object
        // that getModelo() holds afterwards.
        assertSame(ds.getModelo(), m);
    }

    @Test
    void timerTestCuentaLasFilas() throws Exception {
        // An empty clause lists the whole article table, which has three rows.
        ResultSet rs = conectar(URL).ListarData("articulo", new Object[]{""});
        PrintStream salida = System.out;
        ByteArrayOutputStream impreso = new ByteArrayOutputStream();
        // timerTest prints to System.out, so its output is captured here. The finally block
        // restores the original stream even if timerTest fails.
        System.setOut(new PrintStream(impreso, true));
        try {
            DataSet.timerTest(2, rs);
        } finally {
            System.setOut(salida);
        }
        // The output is expected to report the given fetch size of 2, a count of all 3 rows, and a
        // timing line.
        assertTrue(impreso.toString().contains("FETCH SIZE: 2"));
        assertTrue(impreso.toString().contains("ROWS PROCESSED: 3"));
        assertTrue(impreso.toString().contains("TIME TO EXECUTE: "));
    }
}
