/*
 * Wraps one JDBC connection and runs SQL and database functions through it, returning results as
 * ScrollableTableModel, ListTableModel, ModelClass, a raw ResultSet or a single string. Connection
 * settings are filled from the licence by setDatos, and Conectarse then opens cn. Every query
 * method reads cn, and most overwrite the shared rs, Model or dataModel fields. Many methods use a
 * two-step cursor pattern: call a function with autocommit off, read the cursor name it returns,
 * then run fetch all on that name in the same transaction. Several methods close cn when done, so
 * Conectarse or setConeccion must supply a connection again before the next query.
 */
package database;

import Components.ILicenceInformation;
import Components.LicenceManager;

import Lib.DataBase.ScrollableTableModel;

import TableModel.ListTableModel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sistema.ModelClass;

/**
 * Holds one connection plus the latest statement, result set and models as instance state, so
 * getResultSet, getModelo and getCn report whatever the most recent call left there, and calls on
 * one instance from several threads would interleave those fields.
 */
public class DataSet 
{
    //Variables de Conexion
    private String    pUsuario  = null;   
    /**
     * Password, URL and driver class name read by Conectarse on the postgres branch; getTem
     * replaces these and pUsuario from the licence when one is available.
     */
    private String    pPassword = null;
    private String    pUrl        = null;
    private String    pDriver     = null;
    /**
     * The single shared connection; CerrarConexion, destroy and rollback null it after closing,
     * while the methods that only call cn.close leave it non-null but closed.
     */
    private Connection cn  = null;
    /**
     * Licence data, loaded by getTem on first need and reused on later calls.
     */
    ILicenceInformation informacion;
    /**
     * Only this value takes the DriverManager path in Conectarse; any other value builds the
     * connection through SqlConnectionInfo with fixed settings.
     */
    String server="postgres";
 
    /**
     * Returns the catalog name of the open connection, or null when the driver throws
     * SQLException; cn must be set, since a null cn raises an uncaught NullPointerException.
     */
    public String States(){
        String prop=null;
		try {
			prop=cn.getCatalog();
		} catch (SQLException ex) {
			System.err.println("Estado de la Conexion "+ex.getSQLState());
			Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
		}
	
	return prop;
    }
    /**
     * Returns cn as is, which may be null or a connection already closed by one of the cursor
     * methods.
     */
    public Connection getCn() {
        return cn;
    }
    //Informacion de Cursores
    private ScrollableTableModel   Model  = null;
    /**
     * Last result set stored by a query method; each such call replaces it, and some methods close
     * it before returning.
     */
    private ResultSet 		   rs   = null;
    /**
     * Callable statement from the {call ...} methods, kept so CerrarConexion and destroy can close
     * it.
     */
    private CallableStatement          cs   = null;
    /**
     * Last ListTableModel built; the cursor methods return it unchanged when cn is null, so a
     * caller can receive the model of an earlier query.
     */
    ListTableModel dataModel = null ;
    /**
     * SQL text that EjecutaDataSet runs; the two Postgre function helpers also store their
     * rendered statement here.
     */
    private String CadenaSql;
    
    /**
     * Statement kept by EjecutaFunctionPostgres so its result set stays readable; CerrarConexion
     * closes it.
     */
    PreparedStatement pstFun;
  
   //Metodos de Inicializacion de Informacion
    public void  setDriver (String Driver)            {pDriver   = Driver;}
    /**
     * These setters only store values; Conectarse reads them, and setDatos overwrites them from
     * the licence.
     */
    public void  setUrl(String Url)                   {pUrl      = Url;}
    public void setUsuario(String usuario){  pUsuario=usuario;  }
    public void setPassword(String password){ pPassword = password;  }
    /**
     * Replaces the shared connection without closing the previous one, so a connection opened
     * elsewhere can be used by every method here.
     */
    public void setConeccion( Connection c){ cn = c ; }
    // Los datos de conexion se toman de la licencia, no de los parametros
    public void setDatos(String usuario,String password,String Url,String Driver)
    {
        // Conectarse needs the fields that this call fills, or the individual setters, since they
        // start out null.
        getTem();
   }
   /**
    * Loads the licence once and copies URL, driver, user and password from it; if no licence is
    * returned the fields keep their values, and any exception is only logged.
    */
   private void getTem(){
		try {
		if(informacion==null){
			informacion=LicenceManager.GetLicence();  
		}
		if(informacion!=null){
			pUrl=informacion.getUrl() ;  
			pDriver=informacion.getDriver() ; 
			pUsuario=informacion.getUsuario();
			pPassword=informacion.getClave();   
		}
		} catch (Exception ex) {
			Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
   /**
    * Returns the text of the first child of the first element named sTag under eElement, so for
    * <a><b>x</b></a> and sTag b it yields x; a missing tag or an empty element gives a
    * NullPointerException.
    */
   private String getTagValue(String sTag, Element eElement) {
	    NodeList 
	        nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();

	        Node nValue = nlList.item(0); 

	    return nValue.getNodeValue();    
	  }

   /**
    * Opens cn from the fields on the postgres branch, otherwise from SqlConnectionInfo. An
    * SQLException releases everything through CerrarConexion and shows an error dialog, while
    * class-loading failures are only logged and leave cn unchanged.
    */
   public void Conectarse()
   {
	   try
        {
        	if(server.equalsIgnoreCase("postgres")){
                	// Loading the driver class by name runs its static initialiser, which
                	// registers it with DriverManager before getConnection looks for a matching
                	// driver.
                	Class.forName(pDriver).newInstance();
	                
			cn = DriverManager.getConnection(pUrl,pUsuario,	pPassword);
        	}else{
        		SqlConnectionInfo con=new SqlConnectionInfo();
        		con.SetServidor("db-server.example");
        		con.SetBaseDatos("dba_resort");
        		con.SetPuerto(1433);
        		con.SetUsuario("resort");
        		con.SetClave("CHANGE_ME");
        		cn=con.GetSqlConnection();
        	}
           	
	}
	  catch (SQLException ex)
	  {
		   // Releases anything partly opened and nulls cn, so the cn != null checks in later calls
		   // print the connection error instead of running.
		   CerrarConexion();
		    System.out.println("Ahora es la execpcion para el Connection");
                   System.out.println("SQLException: " + ex.getMessage());
                   System.out.println("SQLState: " + ex.getSQLState());
                   System.out.println("VendorError: " + ex.getErrorCode());
                   JOptionPane.showMessageDialog(null,"SQLException333 :"+ ex.getMessage()+"\n"+"SQLState :"+ex.getSQLState()+"\n"+"VendorError : "+ex.getErrorCode(),"Error de conexion :"+ex,JOptionPane.ERROR_MESSAGE);
	  } 
        catch (InstantiationException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
        }
   }
   /**
    * Closes the connection, then the result set and both statements, each in its own try so one
    * failing close does not stop the rest; connection and result set failures are logged,
    * statement failures ignored.
    */
   public void CerrarConexion()
   {
	   if(cn != null)  {try{cn.close();} catch(SQLException e)  { Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, e);}}
       if(rs != null)  {try{rs.close();} catch(SQLException e)  {Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, e);}}
       if(cs != null)  {try{cs.close();} catch(SQLException e)  {}}
       if(pstFun != null)  {try{pstFun.close();} catch(SQLException e)  {}}
       // Nulling after closing makes a second call do nothing and lets the cn checks elsewhere see
       // that no connection is open.
       pstFun=null;
         cn = null;
         rs = null;
         cs = null;
   }

  /**
   * Runs the SQL stored with setCadenaSql as a scroll-insensitive, read-only query and wraps rs in
   * a new Model; on SQLException it logs and returns null, leaving Model as it was.
   */
  public ScrollableTableModel  EjecutaDataSet() {
        try {
            rs = cn.prepareStatement(CadenaSql,ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY).executeQuery();
            Model =  new ScrollableTableModel (rs);
        } catch (SQLException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return Model;
   }
    /**
     * Model is the last ScrollableTableModel from EjecutaDataSet, EjecutaProcedureDataSet,
     * EjecutaSelecPostgre, EjecutaSelecView, EjecutaSelec or ExecuteProcedure.
     */
    public ScrollableTableModel  getModelo() { return Model;}
    /**
     * For methods that close rs before returning, this gives back a closed result set.
     */
    public ResultSet  getResultSet() { return rs;} 
    public Connection getConecion( )  { return cn ;}
    
    /**
     * Builds a JDBC escape call with one placeholder per parameter, binds them in order and wraps
     * the scrollable result. For procedure p and two parameters the text is {call p(?,?)}; a null
     * array gives {call p}, an empty array {call p()}.
     */
    public ScrollableTableModel EjecutaProcedureDataSet(String Procedure,Object[] Parametros) throws SQLException{
        String Proc="{call ";
        if(Parametros==null){   
                         Proc=Proc+Procedure+"}";
                         cs =cn.prepareCall(Proc,ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY);
                   }
            else{           
                    Proc=Proc+Procedure+"(";
                         int l=Parametros.length;
                         // A comma follows every placeholder except the last, so l = 3 gives
                         // ?,?,?.
                         for(int i=1;(i<=l);i++){
                                       Proc=Proc+"?";
                                       if(i<l) Proc=Proc+",";
                          }
                         Proc=Proc+")}";
                         cs =cn.prepareCall(Proc,ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY);
              
                         for(int i=0;(i<l);i++){
                            // JDBC parameter indexes start at 1, so array element i goes to index
                            // i+1.
                            cs.setObject(i+1,Parametros[i]);
                          }
                    }
                        // Both branches end in executeQuery, so the procedure must produce a
                        // result set or JDBC throws SQLException.
                        rs = cs.executeQuery();
          	
                        Model =  new ScrollableTableModel (rs);
         
        return Model;
        }
 
     // La funcion devuelve el nombre de un cursor que luego se lee con fetch all
     public ScrollableTableModel EjecutaSelecPostgre(String Procedure,Object[] Parametros) throws SQLException{
         // Autocommit must be off because the cursor whose name the function returns exists only
         // until the transaction ends, and the fetch below has to run inside that same
         // transaction.
         if(cn!=null){
           cn.setAutoCommit(false);
           // The function must take exactly two arguments; only Parametros[0] and [1] are bound
           // and any further entries are ignored.
           String query="select * from "+Procedure+"(?,?)";
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, Parametros[0]);
           bindLiteral(pst, 2, Parametros[1]);
          System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           String cursor="";
            // If the function returns several rows, the first column of the last row is kept as
            // the cursor name.
            while(rs.next()){
           cursor=rs.getString(1);
           }
            
           // Double quotes make the server use the name exactly as returned instead of folding it
           // to lower case.
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
           // The connection and transaction stay open after this, so the caller can keep working
           // on cn and must end the transaction itself.
           Model =  new ScrollableTableModel (rs);
        }else{System.out.println("Error en la Conexion");}
         // When cn is null only a console message is printed and the previous Model, possibly
         // null, is returned.
         return Model;
     }
     //************ LISTAR DATA *********************/
    public ResultSet ListarData(String  Tabla,Object[] Parametros) throws SQLException{   
   // Parametros[0] is pasted as raw text after the table name, so Tabla clientes with "where id=5"
   // runs select * from clientes  where id=5; an empty suffix reads the whole table.
   String query="select * from "+Tabla+"  "+Parametros[0]+"";
  // The statement is not closed here because closing it would also close the returned result set.
  PreparedStatement da=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
   ResultSet tbl=da.executeQuery();
  System.out.println(query);
   return tbl;
  }
    /**
     * Calls a record-returning function with one placeholder per list element plus a trailing
     * empty-string argument, and declares the output columns in an as clause, which the server
     * needs for functions returning untyped records. For two elements the call reads p(?,?,'') as
     * (codarti text, ...).
     */
    public ResultSet ListarDataKardex(String Procedure,ArrayList Parametros) throws SQLException{
           String query="select * from ";
        query=query+Procedure+"(";
       for(int i=0;i<Parametros.size();i++){
           // Each placeholder carries its own comma, and the trailing '' argument closes the list
           // so the last comma stays valid.
           query=query+"?,";
       }
       // The 24 declared columns, ending with idalmacen, must match the function's record in order
       // and type or the query fails.
       query = query + "'') as (codarti text,\n" +
"\t\t\tdescrip text, \n" +
"\t\t\tgrupo text,\n" +
"\t\t\tlinea text,\n" +
"\t\t\tunidmed text,  \n" +
"\t\t\tcontenido numeric(20,6) ,\n" +
"\t\t\tfecha timestamp, \n" +
"\t\t\ttipodoc text,\n" +
"\t\t\tdocumento text,\n" +
"\t\t\tcliprov text, \n" +
"\t\t\truc text,\n" +
"\t\t\tcant1 numeric(20,6) ,\n" +
"\t\t\tc_unid1 numeric(20,6),\n" +
"\t\t\ttotal1 numeric(20,6) ,\n" +
"\t\t\tcant2 numeric(20,6) ,\n" +
"\t\t\tc_unid2 numeric(20,6),\n" +
"\t\t\ttotal2 numeric(20,6) ,\n" +
"\t\t\tcant3 numeric(20,6) , \n" +
"\t\t\tc_unid3 numeric(20,6), \n" +
"\t\t\ttotal3 numeric(20,6) , \n" +
"\t\t\tmovi TEXT,\n" +
"\t\t\tfila integer,\n" +
"\t\t\tidunimed  char(3),\n" +
"\t\t\tidalmacen integer)";


       PreparedStatement da=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
       for(int i=0;i<Parametros.size();i++){
           // List element i binds to placeholder i+1; the trailing '' is a literal and takes no
           // binding.
           bindLiteral(da, i+1, Parametros.get(i));
       }
       // Unlike the cursor methods, this one leaves autocommit as it is and does not touch rs or
       // dataModel; the statement stays open for the returned result set.
       ResultSet  tbl=da.executeQuery();
       System.out.println(query);
       return tbl;
}

    
    /**
     * Appends Parametros[0] raw after the view name like ListarData, but turns autocommit off
     * first and gives the driver a fetch size hint of 25 rows before executing; the rows are
     * wrapped in Model and cn stays open.
     */
    public ScrollableTableModel  EjecutaSelecView(String Procedure,Object[] Parametros) throws SQLException{
           cn.setAutoCommit(false);
		String query="select * from "+Procedure+"  "+Parametros[0]+"";
                PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                pst.setFetchSize(25);
		System.err.println("Tama\u00f1o de la Memoria"+pst.getFetchSize() );
                pst.execute();
           rs=pst.getResultSet();
                
		Model =  new ScrollableTableModel (rs);
        System.out.println(query);
  return Model;
        }
    
         
     /**
      * Same two-step cursor call as EjecutaSelecPostgre, but the fetched rows become a
      * ListTableModel and cn is closed afterwards; when cn is null it returns the previous
      * dataModel without printing anything.
      */
     public ListTableModel  EjecutaSelectCursor(String Procedure,Object[] Parametros) throws SQLException{
          if(cn!=null){
           cn.setAutoCommit(false);
           String query="select * from "+Procedure+"(?,?)";
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, Parametros[0]);
           bindLiteral(pst, 2, Parametros[1]);
           System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           String cursor="";
            while(rs.next()){
           cursor=rs.getString(1);
           }
            
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
           // The model is built before cn.close so rs can still be read at that point.
           dataModel = ListTableModel.createModelFromResultSet(rs);
           // cn stays non-null after this close, so the instance needs Conectarse or setConeccion
           // before its next query.
           cn.close();
        }
         
         return dataModel;}
     
     
     
     
     
     
     /**
      * Same cursor steps as EjecutaSelectCursor, then closes the connection, the fetch statement
      * and the result set in that order; when cn is null it prints a message and returns the
      * previous dataModel.
      */
     public ListTableModel  EjecutaSelecModelPostgre(String Procedure,Object[] Parametros) throws SQLException{
         if(cn!=null){
           cn.setAutoCommit(false);
           String query="select * from "+Procedure+"(?,?)";
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, Parametros[0]);
           bindLiteral(pst, 2, Parametros[1]);
           System.out.println(pst);
           pst.execute();
           rs=pst.getResultSet();
           String cursor="";
            while(rs.next()){
           cursor=rs.getString(1);
           }
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
          
           dataModel =    ListTableModel.createModelFromResultSet(rs);
           cn.close();
           pst.close();
           rs.close();
        }else{System.out.println("Error en la Conexion");}
         
         return dataModel;}
     
     
     
     
     /**
      * Three-argument form of the cursor pattern: Parametros[0] to [2] are bound as untyped text,
      * the returned cursor is fetched into dataModel, and cn is closed.
      */
     public ListTableModel  EjecutaCursor(String Procedure,Object[] Parametros) throws SQLException{
          if(cn!=null){
           cn.setAutoCommit(false);
           String query="select * from "+Procedure+"(?,?,?)";
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, Parametros[0]);
           bindLiteral(pst, 2, Parametros[1]);
           bindLiteral(pst, 3, Parametros[2]);
          System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           String cursor="";
            while(rs.next()){
           cursor=rs.getString(1);
           }
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
           dataModel = ListTableModel.createModelFromResultSet(rs);
           cn.close();
        }else{System.out.println("Error en la Conexion");}
         
         return dataModel;}
     
     
       // El primer parametro se pasa sin comillas
       public ListTableModel  EjecutaCursorNew(String Procedure,Object[] Parametros) throws SQLException{
          // Because Parametros[0] is pasted into the SQL, it can carry a typed value or an
          // expression such as 10 or now(), while Parametros[1] and [2] bind to the remaining
          // placeholders, numbered 1 and 2.
          if(cn!=null){
           cn.setAutoCommit(false);
           String query="select * from "+Procedure+"("+Parametros[0]+",?,?)";
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, Parametros[1]);
           bindLiteral(pst, 2, Parametros[2]);
          System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           String cursor="";
            while(rs.next()){
           cursor=rs.getString(1);
           }
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
           dataModel = ListTableModel.createModelFromResultSet(rs);
           cn.close();
        }else{System.out.println("Error en la Conexion");}
         
         return dataModel;}
	
	// TEST DE PERFORMANCE SOBRE LOS TIEMPOS EN MS

	  public static void timerTest(int fetchSize, ResultSet rs)
	  {
	    // Sets the fetch size hint, advances rs to its end counting rows, and prints the count and
	    // the elapsed milliseconds; the rows are consumed, so the caller must reposition rs to
	    // read them again, and any exception is only printed.
	    try {
              int rowCount=0;
	      long startTime=0, stopTime=0, runTime=0;
	      
	      rs.setFetchSize(fetchSize);
	      startTime = System.currentTimeMillis();
	      
	      // Process rows
	      while ( rs.next() )
	        rowCount = rowCount + 1;
	      
	      stopTime = System.currentTimeMillis();
	      // Wall-clock time in milliseconds; a start of 1000 and a stop of 1250 prints 250.
	      runTime = stopTime - startTime;
	      System.out.println("FETCH SIZE: " + rs.getFetchSize());
	      System.out.println("ROWS PROCESSED: " + rowCount);
	      System.out.println("TIME TO EXECUTE: " + runTime);
	      System.out.println();
	      
	    } catch ( Exception e ) {
	      e.printStackTrace();
	    } 
	  }
	
    /**
     * Reads a view or table with Parametros[0] appended raw, copies the rows into dataModel and
     * closes result set, statement and connection. The finally block closes rs and pst again,
     * which JDBC treats as a no-op, and calls CerrarConexion, nulling cn; on SQLException null is
     * returned after the finally block runs.
     */
    public ListTableModel  EjecutaModelView(String Procedure,Object[] Parametros) throws SQLException{     
      PreparedStatement pst =null;
        try {
            
		String query="select * from "+Procedure+"  "+Parametros[0]+"";
                 pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                pst.execute();
           rs=pst.getResultSet();
           dataModel =ListTableModel.createModelFromResultSet(rs);    
           rs.close();
           pst.close();
              cn.close();
          System.out.println(query);
        } catch (SQLException e) {
            System.err.println("Exception  : " +e.getMessage());
            return null;
        }finally{
            if(rs!=null) rs.close();
           if(pst!=null) pst.close();
            CerrarConexion();
             System.err.println("Conexcion liberada ");
        }
       
        return dataModel;
        
        } 
    
    /**
     * Same query as EjecutaModelView, but turns autocommit off and leaves cn, pst and rs open, so
     * the caller keeps using the connection and ends the transaction with commit or rollback.
     */
    public ListTableModel  EjecutaModelViewOpen(String Procedure,Object[] Parametros) throws SQLException{
           cn.setAutoCommit(false);
		String query="select * from "+Procedure+"  "+Parametros[0]+"";
                PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                pst.execute();
           rs=pst.getResultSet();
           dataModel =ListTableModel.createModelFromResultSet(rs);    
            System.out.println(query);
  return dataModel;}
  
    /**
     * Runs select * from Procedure and returns one row as an Object array sized to the column
     * count. Every row overwrites the same array, so it ends with the last row's values, and with
     * no rows every element is null; the local rs leaves the field untouched.
     */
    public Object select(String Procedure) throws SQLException{
    Statement s = cn.createStatement(); 
    ResultSet rs = s.executeQuery("select * from "+Procedure);
    int columnas = rs.getMetaData().getColumnCount();
    Object[] fila = new Object[columnas];
        while(rs.next()){
            for(int i=0;i<columnas;i++){
            fila[i]=rs.getObject(i+1);
            }
        }
    // Closing the statement also closes its result set.
    s.close();
    return fila;
}
    //**Ejecuta Procedimiento ALMACENADO
     public ScrollableTableModel EjecutaSelec(String Procedure,Object[] Parametros) throws SQLException{
         // Same steps as EjecutaSelecPostgre, returning the fetched rows as a new Model and
         // leaving the connection and transaction open.
         if(cn!=null){
           cn.setAutoCommit(false);
           String query="select * from "+Procedure+"(?,?)";
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, Parametros[0]);
           bindLiteral(pst, 2, Parametros[1]);
          System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           String cursor="";
            while(rs.next()){
           cursor=rs.getString(1);
           }
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
           Model =  new ScrollableTableModel (rs);
        }else{System.out.println("Error en la Conexion");}
         return Model;
     }
     
     /**
      * Variable-arity form of the cursor pattern: one untyped placeholder per list element plus a
      * trailing '' argument, so the function is called with one argument more than the list holds.
      * For two values the first query is select * from p(?,?,''); the cursor is fetched into
      * dataModel and cn is closed.
      */
     public ListTableModel  EjecutaRefCursor(String Procedure, ArrayList Parametros) throws SQLException{
         if(cn!=null){
           cn.setAutoCommit(false);
           String query="select * from ";
          query=query+Procedure+"(";
       for(int i=0;i<Parametros.size();i++){
           query=query+"?,";
       }
       query=query+"'')";
               
          
           PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
       for(int i=0;i<Parametros.size();i++){
           bindLiteral(pst, i+1, Parametros.get(i));
       }
          System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           String cursor="";
            while(rs.next()){
           cursor=rs.getString(1);
           }
           query="fetch all from \""+cursor+"\"";
           pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           pst.execute();
           rs=pst.getResultSet();
           dataModel = ListTableModel.createModelFromResultSet(rs);
           cn.close();
        }else{System.out.println("Error en la Conexion");}
         
         return dataModel;}
    /**
     * Runs the same record call as ListarDataKardex with two more declared columns, copies the
     * rows into dataModel, then closes cn and rs. There is no null check on cn, so an open
     * connection is required.
     */
    public ListTableModel    EjecutaKardex(String Procedure, ArrayList Parametros) throws SQLException{
     	cn.setAutoCommit(false);
           String query="select * from ";
        query=query+Procedure+"(";
       for(int i=0;i<Parametros.size();i++){
           query=query+"?,";
       }
       // 26 declared columns, tot_cant and tot_saldo added at the end; order and types must match
       // the function's record.
       query = query + "'') as (codarti text,\n" +
"\t\t\tdescrip text, \n" +
"\t\t\tgrupo text,\n" +
"\t\t\tlinea text,\n" +
"\t\t\tunidmed text,  \n" +
"\t\t\tcontenido numeric(20,6) ,\n" +
"\t\t\tfecha timestamp, \n" +
"\t\t\ttipodoc text,\n" +
"\t\t\tdocumento text,\n" +
"\t\t\tcliprov text, \n" +
"\t\t\truc text,\n" +
"\t\t\tcant1 numeric(20,6) ,\n" +
"\t\t\tc_unid1 numeric(20,6),\n" +
"\t\t\ttotal1 numeric(20,6) ,\n" +
"\t\t\tcant2 numeric(20,6) ,\n" +
"\t\t\tc_unid2 numeric(20,6),\n" +
"\t\t\ttotal2 numeric(20,6) ,\n" +
"\t\t\tcant3 numeric(20,6) , \n" +
"\t\t\tc_unid3 numeric(20,6), \n" +
"\t\t\ttotal3 numeric(20,6) , \n" +
"\t\t\tmovi TEXT,\n" +
"\t\t\tfila integer,\n" +
"\t\t\tidunimed  char(3),\n" +
"\t\t\tidalmacen integer,"+
"tot_cant numeric(20,4),\n"+
"tot_saldo numeric)";
              
       PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
       for(int i=0;i<Parametros.size();i++){
           bindLiteral(pst, i+1, Parametros.get(i));
       }
       pst.execute();
        rs=pst.getResultSet();
        dataModel =ListTableModel.createModelFromResultSet(rs);    
       cn.close();
        rs.close();
         System.out.println(query);
           
        return dataModel;
    }
    
    /**
     * General form of the kardex call: the as clause comes from the caller's columnas text, such
     * as "id integer, nombre text", giving p(?,?,'') as (id integer, nombre text) for two
     * parameters.
     */
    public ListTableModel    EjecutaRecord(String Procedure, ArrayList Parametros,String columnas) throws SQLException{
     	cn.setAutoCommit(false);
           String query="select * from ";
	    	
        query=query+Procedure+"(";
       for(int i=0;i<Parametros.size();i++){
           query=query+"?,";
       }
       
       query=query+"'') as ("+columnas+")";
       System.err.println("Cadena record: "+query);
       PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
       for(int i=0;i<Parametros.size();i++){
           bindLiteral(pst, i+1, Parametros.get(i));
       }
       pst.execute();
        rs=pst.getResultSet();
        dataModel =ListTableModel.createModelFromResultSet(rs);    
       cn.close();
        rs.close();
         System.out.println(query);
           
        return dataModel;
    }
    /**
     * Runs the variable-arity cursor call and returns the fetched result set itself with cn left
     * open. It prints the first column of every row, rewinds with beforeFirst, builds dataModel
     * and rewinds again so the caller starts at the first row; both rewinds need the
     * scroll-insensitive type requested for the fetch. When cn is null the previous rs is
     * returned.
     */
    public ResultSet  EjecutaRefCursor_resulset(String Procedure, ArrayList Parametros) throws SQLException{
        if(cn!=null){
            cn.setAutoCommit(false);
            String query="select * from ";
            query=query+Procedure+"(";
       for(int i=0;i<Parametros.size();i++){
           query=query+"?,";
       }
       query=query+"'')";
            PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
       for(int i=0;i<Parametros.size();i++){
           bindLiteral(pst, i+1, Parametros.get(i));
       }
            System.out.println(pst);
            pst.execute();
            rs=pst.getResultSet();
            String cursor="";
            while(rs.next()){
                cursor=rs.getString(1);
            }
            query="fetch all from \""+cursor+"\"";
            pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
            pst.execute();
            rs=pst.getResultSet();
            rs.getMetaData();
            while(rs.next()){
            System.err.println("...** :"+rs.getString(1));
            }
            rs.beforeFirst();
            dataModel = ListTableModel.createModelFromResultSet(rs);
            rs.beforeFirst();
        }else{System.out.println("Error en la Conexion");}
        
        return rs;
    }
    
    /**
     * Runs the variable-arity cursor call and copies the rows into a new ModelClass, first one
     * column per result column named by its label, then one array per fetched row. The result set
     * and connection are closed afterwards; when cn is null the empty model is returned.
     */
    public ModelClass RefCursor(String Procedure, ArrayList Parametros) throws SQLException{
        ModelClass modelo = new ModelClass();
        if(cn!=null){
            cn.setAutoCommit(false);
            String query="select * from ";
            query=query+Procedure+"(";
       for(int i=0;i<Parametros.size();i++){
           query=query+"?,";
       }
       query=query+"'')";
            PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
       for(int i=0;i<Parametros.size();i++){
           bindLiteral(pst, i+1, Parametros.get(i));
       }
            System.out.println(pst);
            pst.execute();
            rs=pst.getResultSet();
            String cursor="";
            while(rs.next()){
                cursor=rs.getString(1);
            }
            query="fetch all from \""+cursor+"\"";
            pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
            pst.execute();
            rs=pst.getResultSet();
            ResultSetMetaData rsMd = rs.getMetaData();
            int cantidadColumnas = rsMd.getColumnCount();
            for (int i = 1; i <= cantidadColumnas; i++ ) {
            modelo.addColumn(rsMd.getColumnLabel(i));
            }
            while (rs.next()){
            Object [] fila = new Object[cantidadColumnas];
            for (int i=0; i<cantidadColumnas; i++) {
            fila[i] = rs.getObject(i+1); // El indice en rs comienza en 1, no en cero.
            }
            modelo.addRow(fila);
            }
            rs.close();
            cn.close();
        }else{System.out.println("Error en la Conexion");}
        
        return modelo;
    }
    
     /**
      * Runs any SQL text with its placeholders bound in order; true only means no SQLException
      * occurred, even if no row was affected, and an exception is logged and gives false.
      * Parametros must not be null.
      */
     public boolean Ejecuta(String query,Object[] Parametros){
        try {
            PreparedStatement pst=cn.prepareStatement(query);
            for(int i=0;(i<Parametros.length);i++){
                pst.setObject(i+1,Parametros[i]);
            }
            pst.execute();
        } catch (SQLException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
     return true;
}
    // Arma la llamada {call proc(?,...)} con un marcador por parametro
    public boolean EjecutaProcedure(String Procedure,Object[] Parametros) throws SQLException{
      // The result is the negation of execute, so true means the call produced an update count or
      // nothing and false means it produced a result set; errors propagate as SQLException.
      String Proc="{call ";
          if(Parametros==null){   
                         Proc=Proc+Procedure+"}";
                         cs =cn.prepareCall(Proc);
                   }
          else{               Proc=Proc+Procedure+"(";
                         int l=Parametros.length;
                         for(int i=1;(i<=l);i++){
                                       Proc=Proc+"?";
                                       if(i<l) Proc=Proc+",";
                          }
                         Proc=Proc+")}";
                          cs =cn.prepareCall(Proc);
              
                           for(int i=0;(i<l);i++){
                             cs.setObject(i+1,Parametros[i]);
                          }
          }
            return !cs.execute();
        }
    
    /**
     * Calls a function through select * from with placeholders bound by setObject, so values keep
     * their Java types, unlike the bindLiteral calls. Returns the first column of the last row, or
     * null with no rows, and stores the rendered statement in CadenaSql. Autocommit is turned off,
     * so changes stay uncommitted until commit is called.
     */
    public String EjecutaProcedurePostgre(String Procedure,Object[] Parametros) throws SQLException{
         String cad=null;
         cn.setAutoCommit(false);
          String query="select * from ";
          query=query+Procedure+"(";
          int l=Parametros.length;
                         // For l = 2 the query ends p(?,?); for l = 0 it ends p().
                         for(int i=1;(i<=l);i++){
                                       query=query+"?";
                                       if(i<l) query=query+",";
                          }
          query=query+")";
     PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                           for(int i=0;(i<l);i++){
                             pst.setObject(i+1,Parametros[i]);
                             System.out.println(pst);
                          }
           System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           
            while(rs.next()){
           cad=rs.getString(1);
           }
			setCadenaSql(pst.toString());
			System.err.println("cadena : "+pst.toString());
			return cad;
    }
    
    /**
     * Same call and result as EjecutaProcedurePostgre, but leaves autocommit as it is and keeps
     * the statement in pstFun, replacing one stored by an earlier call, so CerrarConexion can
     * close it later.
     */
    public String EjecutaFunctionPostgres(String Procedure,Object[] Parametros) throws SQLException{
         String cad=null;
          String query="select * from ";
          query=query+Procedure+"(";
          int l=Parametros.length;
                         for(int i=1;(i<=l);i++){
                                       query=query+"?";
                                       if(i<l) query=query+",";
                          }
          query=query+")";
     pstFun=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                           for(int i=0;(i<l);i++){
                             pstFun.setObject(i+1,Parametros[i]);
                             System.out.println(pstFun);
                          }
           System.out.println(pstFun);
           pstFun.execute();
          rs=pstFun.getResultSet();
           
            while(rs.next()){
           cad=rs.getString(1);
           }
			setCadenaSql(pstFun.toString());
			return cad;
    }
    
    
    /**
     * Calls a two-argument record function and declares its output from columnas joined with
     * commas, so {"id integer","nombre text"} gives as (id integer,nombre text). The rows go into
     * dataModel; an SQLException is logged and returns null, leaving cn open.
     */
    public ListTableModel EjecutaRecords(String Procedure,String[] params,Object[] columnas){
    try {
            
         cn.setAutoCommit(false);
          String query="select * from ";
          query=query+Procedure+"(?,?) as ";
          query=query+"(";
          int l=columnas.length;
                         for(int i=1;(i<=l);i++){
                                       query=query+columnas[i-1];
                                       if(i<l) query=query+",";
                          }
          query=query+")";        
     PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
           bindLiteral(pst, 1, params[0]);
           bindLiteral(pst, 2, params[1]);
           System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
          dataModel =ListTableModel.createModelFromResultSet(rs);   
           
    } catch (SQLException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
            return dataModel ;
    }
 
    /**
     * Calls a function with typed setObject bindings and returns all its rows as dataModel,
     * leaving cn open with autocommit off.
     */
    public ListTableModel EjecutaFunctionSelect(String Procedure,Object[] Parametros) throws SQLException{
         cn.setAutoCommit(false);
          String query="select * from ";
          query=query+Procedure+"(";
          int l=Parametros.length;
                         for(int i=1;(i<=l);i++){
                                       query=query+"?";
                                       if(i<l) query=query+",";
                          }
          query=query+")";        
     PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                           for(int i=0;(i<l);i++){
                             pst.setObject(i+1,Parametros[i]);
                             System.out.println(pst);
                          }
           pst.execute();
          rs=pst.getResultSet();
          dataModel =ListTableModel.createModelFromResultSet(rs);   
            
            return dataModel ;
    }
    /**
     * Like EjecutaFunctionSelect, but condicion[0] is appended raw after the closing parenthesis,
     * so text such as "where total > 0" filters or orders the function's rows.
     */
    public ListTableModel EjecutaFunctionSelectwhere(String Procedure,Object[] Parametros, Object[] condicion) throws SQLException{
        cn.setAutoCommit(false);
          String query="select * from ";
          query=query+Procedure+"(";
          int l=Parametros.length;
                         for(int i=1;(i<=l);i++){
                                       query=query+"?";
                                       if(i<l) query=query+",";
                          }
          query=query+")"+condicion[0]+"";
     PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
                           for(int i=0;(i<l);i++){
                             pst.setObject(i+1,Parametros[i]);
                             System.out.println(pst);
                          }
           pst.execute();
          rs=pst.getResultSet();
          dataModel =ListTableModel.createModelFromResultSet(rs);   
            
            return dataModel ;
    }
    
     /**
      * Turns autocommit on before the call, so whatever the function changes is committed as soon
      * as it runs and a later rollback cannot undo it; autocommit also stays on for later calls.
      * Returns the first column of the last row, or null if none.
      */
     public String EjecutaDeletePostgre(String Procedure,Object[] Parametros) throws SQLException{
         String cad=null;
         cn.setAutoCommit(true);
          String query="select * from ";
          query=query+Procedure+"(?,?)";
          PreparedStatement pst=cn.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE,   ResultSet.CONCUR_UPDATABLE);
          bindLiteral(pst, 1, Parametros[0]);
          bindLiteral(pst, 2, Parametros[1]);
           System.out.println(pst);
           pst.execute();
          rs=pst.getResultSet();
           while(rs.next()){
           cad=rs.getString(1);
           }
            return cad;
    }
    
   /**
    * Builds the call like EjecutaProcedureDataSet, except that with no parameters the call is
    * prepared with the default result set type instead of scroll-insensitive.
    */
   public ScrollableTableModel  ExecuteProcedure(String Procedure,Object[] Parametros) throws SQLException{
        String Proc="{call ";
          if(Parametros==null){   
                         Proc=Proc+Procedure+"}";
                         cs =cn.prepareCall(Proc);
                   }
          else{               Proc=Proc+Procedure+"(";
                         int l=Parametros.length;
                         for(int i=1;(i<=l);i++){
                                       Proc=Proc+"?";
                                       if(i<l) Proc=Proc+",";
                          }
                         Proc=Proc+")}";
                         cs =cn.prepareCall(Proc,ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY);
              
                         for(int i=0;(i<l);i++){
                             cs.setObject(i+1,Parametros[i]);
                          }
                        
                    }
                       
                        rs = cs.executeQuery();
           Model =  new ScrollableTableModel (rs);
        return Model;
       }
    
     /**
      * Starts a transaction by turning autocommit off; an SQLException, such as one from a closed
      * connection, is ignored.
      */
     public void Begin(){
            try {
                cn.setAutoCommit(false);
            } catch (SQLException e) {
            }
        }
    /**
     * Returns false both for an open connection and when the check itself fails, so false does not
     * prove the connection is usable.
     */
    public boolean isClosed() {
         try {
             return cn.isClosed();
         } catch (SQLException ex) {
             Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
         }
	return false;
    }
    /**
     * Commits the open transaction and reports success; cn stays open, unlike after rollback.
     */
    public boolean commit(){
        try {
            cn.commit();
        } catch (SQLException e) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
        return true;
    }
    /**
     * Rolls back, then closes and nulls cn; if rollback throws, the close is skipped, cn stays set
     * and the exception is ignored.
     */
    public void rollback(){
        try {
            cn.rollback();
            cn.close();cn=null;
        } catch (SQLException e) {
       }
    }
    
    /**
     * Closes cn, rs and cs like CerrarConexion, but ignores every failure and leaves pstFun
     * untouched.
     */
    public void destroy() {
        if(cn != null) {try{cn.close();} catch(SQLException e) {}}
        if(rs != null) {try{rs.close();} catch(SQLException e) {}}
        if(cs != null) {try{cs.close();} catch(SQLException e) {}}
           cn = null;
           rs = null;
           cs = null;
    }

    public String getCadenaSql() {
        return CadenaSql;
    }

    /**
     * EjecutaDataSet runs whatever text is stored here, so this must be called first; the Postgre
     * function helpers also overwrite it.
     */
    public void setCadenaSql(String CadenaSql) {
        this.CadenaSql = CadenaSql;
    }

    // Envia el valor como texto de tipo no especificado, igual que un literal entre comillas
    private static void bindLiteral(PreparedStatement pst, int index, Object value) throws SQLException {
        // String.valueOf turns a Double 12.5 into the text 12.5 and a null element into the
        // four-letter text null, not SQL NULL.
        pst.setObject(index, String.valueOf(value), Types.OTHER);
    }
}
