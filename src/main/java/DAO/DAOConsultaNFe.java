/*
 * Stores and reads NF-e summaries and a single-row config table in a database whose location is
 * passed in at construction. Every method opens its own connection through ConnectionFactory using
 * that location and closes it before returning. getVersao first creates any missing tables and
 * seeds t_config, and atualizaVersao builds on it to migrate older schemas. gravaResumoXML calls
 * getNFeByKey per record so keys already stored are skipped. getListaNFe and gravaResumoXML share
 * one date unit: dt_emissao is written and compared as epoch milliseconds.
 */
package DAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import model.RetornoConsultaDestinatario;

public class DAOConsultaNFe {

   /*
     * Conexão com a base de dados.
    */
   static Connection connection;
   
   /**
    * Schema version this code expects; a new t_config row is seeded with it, and atualizaVersao
    * migrates up to it.
    */
   private int versaoAtual = 2;
   
   /**
    * Database location handed to ConnectionFactory.getConnection on every call.
    */
   private String local;
   
   /**
    * Construtor da classe que recebe o local da base de dados.
    * @param local 
    */
   public DAOConsultaNFe(String local){
      this.local = local;
      
   }
   
   /**
    * Returns true when at least one row has this chave, false when none does or the query fails.
    * It assigns the static connection field, which getListaNFe also assigns.
    */
   public boolean getNFeByKey(String key){
      ResultSet rs = null;
      PreparedStatement stmt = null;
      try {
         connection = new ConnectionFactory().getConnection(local);
         stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?;");
         stmt.setString(1, String.valueOf(key));
         rs = stmt.executeQuery();
         // Only existence matters, so no column is read and both resources are closed before
         // returning.
         if(rs.next()) {
         
            stmt.close();
            connection.close();

            return true;
         }
      } catch (SQLException e) {
         e.printStackTrace();
      }
      // Reached when no row matched or the query threw; the matching path has already closed both.
      try {
         stmt.close();
         connection.close();
      } catch (SQLException e) {
         e.printStackTrace();
      }
      return false;
   }
   
   /**
    * Filters by chave and emission date, where an empty key and null dates each mean "no filter".
    * key itself must not be null, because isEmpty is called on it. A failed query leaves rs null,
    * so an empty list is returned.
    */
   public List<RetornoConsultaDestinatario> getListaNFe(String key, Date data, Date dataFim){
      List<RetornoConsultaDestinatario> listaNFe = new ArrayList<RetornoConsultaDestinatario>();
      ResultSet rs = null;
      PreparedStatement stmt = null;
      // The eight conditions are mutually exclusive over (key empty or not, data null or not,
      // dataFim null or not), so exactly one query runs.
      if(!key.isEmpty() && data!=null && dataFim !=null ){
         connection = new ConnectionFactory().getConnection(local);
         try {
            // Dates are written as epoch milliseconds, the unit gravaResumoXML stores. For
            // example, data of 1000 ms and dataFim of 2000 ms give "between '1000' and '2000'",
            // and both ends are included.
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=? and dt_emissao between '"+data.getTime() + "' and '"+dataFim.getTime()+"';");
            stmt.setString(1, key);
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      if(!key.isEmpty() && data!=null && dataFim == null ){
         connection = new ConnectionFactory().getConnection(local);
         try {
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=? and dt_emissao >= '"+data.getTime() + "';");
            stmt.setString(1, key);
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }

      }
      if(!key.isEmpty() && data==null && dataFim != null ){
         connection = new ConnectionFactory().getConnection(local);
         try {
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=? and dt_emissao <= '"+dataFim.getTime() + "';");
            stmt.setString(1, key);
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      if(!key.isEmpty() && data==null && dataFim == null ){
         connection = new ConnectionFactory().getConnection(local);
         try {
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?;");
            stmt.setString(1, key);
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      // Same date filters as above, but with no key parameter to bind.
      if(key.isEmpty() && data!=null && dataFim != null ){
         try {
            connection = new ConnectionFactory().getConnection(local);
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao between '"+data.getTime() + "' and '"+dataFim.getTime()+"';");
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      if(key.isEmpty() && data!=null && dataFim == null ){
         try {
            connection = new ConnectionFactory().getConnection(local);
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao >= '"+data.getTime() + "';");
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      if(key.isEmpty() && data==null && dataFim != null ){
         try {
            connection = new ConnectionFactory().getConnection(local);
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao <= '"+dataFim.getTime() + "';");
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      if(key.isEmpty() && data==null && dataFim == null ){
         try {
            connection = new ConnectionFactory().getConnection(local);
            stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario;");
            rs = stmt.executeQuery();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
      // Converts each row into a RetornoConsultaDestinatario, turning the stored date back into
      // dd/MM/yyyy text.
      try {
         while(rs != null && rs.next()){
               RetornoConsultaDestinatario consulta = new RetornoConsultaDestinatario();
               consulta.setChave(rs.getString("chave"));
               consulta.setCNPJ(rs.getString("cnpj"));
               consulta.setNome(rs.getString("nome"));
               Date dt_emissao = rs.getDate("dt_emissao");
               Format formatter = new SimpleDateFormat("dd/MM/yyyy"); 
               String dataEmissão = formatter.format(dt_emissao);
               consulta.setDataEmissao(dataEmissão);
               consulta.setValor(rs.getString("valor"));
               // Only the text "1" marks the note as manifested; gravaResumoXML and atualizaStatus
               // write 1 or 0.
               consulta.setSituacaoManifesto(rs.getString("manifesto").equals("1"));
               listaNFe.add(consulta);
         }
      } catch (SQLException e) {
         e.printStackTrace();
      }
      // stmt is null when the query failed while being prepared, hence the check.
      try {
         if(stmt != null) stmt.close();
         connection.close();
      } catch (SQLException e) {
         e.printStackTrace();
      }
      
      return listaNFe;
   }

   /**
    * Returns the stored schema version. On an empty t_config, it inserts a row with versaoAtual
    * and an NSU of fifteen zeros and returns versaoAtual. On SQLException, it shows a dialog and
    * returns whatever was assigned, which is 0 if the failure came first.
    */
   public int getVersao() {
      int versao = 0;
      // Creates the tables if they are missing, so t_config exists before it is counted.
      CriaTabelas();
      try {
         ResultSet rs = null;
         Statement stmt = null;
         
         Connection connection = new ConnectionFactory().getConnection(local);
         stmt = connection.createStatement();
         rs = stmt.executeQuery("SELECT COUNT(versao) FROM t_config;");
         if (rs.getInt(1) == 0 ) {
            stmt.executeUpdate("INSERT INTO t_config(versao, ultimoNSU) VALUES( "+versaoAtual+", \"000000000000000\");");
            versao = versaoAtual;
         }else{
            // Column 1 is versao, following the column order in CriaTabelas.
            rs = stmt.executeQuery("SELECT * FROM t_config;");
            versao = rs.getInt(1);
         }
         stmt.close();
         connection.close();
      } catch (SQLException eSql) {
         JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
         eSql.printStackTrace();
      }
      return versao;
   }
   
   /**
    * Reads column 2 of t_config, which is ultimoNSU. SQLException is passed to the caller instead
    * of being shown in a dialog.
    */
   public String getUltimoNSU() throws SQLException{
      ResultSet rs = null;
      Statement stmt = null;
      Connection connection = new ConnectionFactory().getConnection(local);
      stmt = connection.createStatement();
      rs = stmt.executeQuery("SELECT * FROM t_config;");
      String ultimoNSU = rs.getString(2);
      stmt.close();
      connection.close();
      
      return ultimoNSU;
      
   }
   
   /**
    * Cria as tabelas do banco de dados sqlite.
    */
   private void CriaTabelas() {
      // CREATE TABLE IF NOT EXISTS makes repeated calls harmless; only a failure shows the error
      // dialog.
      try {
         Connection connection = new ConnectionFactory().getConnection(local);
         Statement stmt_ = null;
         stmt_ = connection
                 .createStatement();
         
         String sql = "CREATE TABLE IF NOT EXISTS t_consulta_nfe_destinatario( ID INTEGER PRIMARY KEY AUTOINCREMENT , "
                 + "chave VARCHAR(50) NOT NULL, "
                 + "nome VARCHAR(250) NOT NULL, "
                 + "cnpj VARCHAR(20) NOT NULL, "
                 + "valor VARCHAR(50) NOT NULL, "
                 + "dt_emissao datetime NOT NULL,"
                 + "manifesto boolean NOT NULL);";
         
         // executa create table
         stmt_.executeUpdate(sql);
         
         // The order (versao, then ultimoNSU) is what getVersao and getUltimoNSU rely on when they
         // read by column index.
         sql = "CREATE TABLE IF NOT EXISTS t_config(versao NUMERIC NOT NULL,"
                 + "ultimoNSU VARCHAR(15) NOT NULL);";
         
         stmt_.executeUpdate(sql);
         
         stmt_.close();
         connection.close();
         
      } catch (SQLException e) {
         JOptionPane.showMessageDialog(null, "Erro ao criar base de dados!");
         e.printStackTrace();
      }
      
   }
   
   /**
    * Metodo para setar a versão.
    *
    * @param versaoAtual
    */
   public void setVersao(int versaoAtual) {
      try {
         Statement stmt = null;
         
         Connection connection = new ConnectionFactory().getConnection(local);
         stmt = connection.createStatement();
         
         // With no WHERE clause, this updates every row; getVersao seeds only one.
         stmt.executeUpdate("UPDATE t_config SET versao = " + versaoAtual + ";");
         stmt.close();
         connection.close();
      } catch (SQLException eSql) {
         JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
         eSql.printStackTrace();
      }
   }
   
   /**
    * Replaces ultimoNSU on every t_config row, which is the value getUltimoNSU returns.
    */
   public void setUltimoNSU(String nsu) throws SQLException{
      PreparedStatement stmt = null;
      Connection connection = new ConnectionFactory().getConnection(local);
      stmt = connection.prepareStatement("UPDATE t_config SET ultimoNSU = ?;");
      stmt.setString(1, String.valueOf(nsu));
      stmt.executeUpdate();
      stmt.close();
      connection.close();
   }
   
   /**
    * Inserts only records whose chave is not stored yet. Each key is checked through getNFeByKey
    * on its own connection. dt_emissao is parsed from dd/MM/yyyy to epoch milliseconds, the unit
    * getListaNFe compares against. A date that fails to parse throws ParseException and ends the
    * loop; rows already inserted stay, and the statement and connection are closed.
    */
   public void gravaResumoXML(List<RetornoConsultaDestinatario> listaConsulta) throws ParseException, SQLException{
      boolean existe = false;
      Connection connect = new ConnectionFactory().getConnection(local);
      // One prepared insert is reused, and each new record overwrites all six parameters before
      // executing.
      PreparedStatement stmt = connect.prepareStatement("insert into t_consulta_nfe_destinatario(chave, nome, cnpj, valor, dt_emissao, manifesto) values(?, ?, ?, ?, ?, ?)");   
      try {
         for(RetornoConsultaDestinatario consulta : listaConsulta ){
            // getNFeByKey opens and closes its own connection while connect stays open.
            existe = getNFeByKey(consulta.getChave());
            if(!existe){
               DateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
               Date date = formater.parse(consulta.getDataEmissao());
               stmt.setString(1, String.valueOf(consulta.getChave()));
               stmt.setString(2, String.valueOf(consulta.getNome()));
               stmt.setString(3, String.valueOf(consulta.getCNPJ()));
               stmt.setString(4, String.valueOf(consulta.getValor()));
               // Stored as milliseconds, so getListaNFe can compare it against Date.getTime
               // values.
               stmt.setLong(5, date.getTime());
               stmt.setInt(6, consulta.getSituacaoManifesto()?1:0);
               stmt.executeUpdate();
            }
         }
      } finally {
         stmt.close();
         connect.close();
      }
   }
   
   /**
    * Runs the migration steps from the stored version up to versaoAtual, then records versaoAtual.
    * A failing step keeps the stored version, so the next call runs the migration again.
    */
   public void atualizaVersao() {
      int atualizarApartir = getVersao();
      // Version 2 needs no migration; on a new database getVersao seeds versaoAtual, so this
      // returns at once.
      if (versaoAtual == atualizarApartir) {
         return;
      }
      
      try {
         Statement stmt = null;
         Connection connection = new ConnectionFactory().getConnection(local);
         stmt = connection.createStatement();
         
         // Case 0 falls through into case 1, so stored 0 adds ultimoNSU and then manifesto, while
         // stored 1 adds only manifesto. Any other value runs no step but is still overwritten
         // with versaoAtual.
         switch (atualizarApartir) {
            case 0:

               stmt.executeUpdate("ALTER TABLE t_config ADD ultimoNSU VARCHAR(15);");
               stmt.executeUpdate("UPDATE t_config SET ultimoNSU = \"000000000000000\";");
                //então atualizamos ambas.
               
            case 1:
               stmt.executeUpdate("ALTER TABLE t_consulta_nfe_destinatario ADD manifesto boolean DEFAULT 0;");
               break;            
         }
         stmt.close();
         connection.close();
         // Reached only if every step succeeded, because an exception jumps past it to the dialog.
         setVersao(versaoAtual);
      } catch (SQLException e) {
         JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
         e.printStackTrace();
      }
   }
   
   /**
    * Marks every row whose chave is in the list as manifested; an empty list runs no update.
    * SQLException is passed to the caller.
    */
   public void atualizaStatus(List<String> chavesManifestada) throws SQLException{
      PreparedStatement stmt = null;
      Connection connection = new ConnectionFactory().getConnection(local);
      stmt = connection.prepareStatement("UPDATE t_consulta_nfe_destinatario "
                       + "SET manifesto = 1 "
                       + "WHERE chave = ?;");
      // One prepared update is reused and rebound for each key.
      for(String chave : chavesManifestada){
          stmt.setString(1, String.valueOf(chave));
          stmt.executeUpdate();
      }
      stmt.close();
      connection.close();
   }
   
}
