/*
 * Exercises DAOConsultaNFe against a fresh SQLite file for each test. Each test calls getVersao or
 * atualizaVersao first, which creates or migrates the tables, and only then writes or reads. The
 * migration tests first build an older schema with raw SQL through executa. Results are checked
 * through the DAO's own readers, while conta counts rows directly and chaves turns a query into a
 * sorted list of keys.
 */
package DAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.RetornoConsultaDestinatario;

public class DAOConsultaNFeTest {

   /**
    * TemporaryFolder deletes the folder after each test, so no test sees rows left behind by
    * another.
    */
   @Rule
   public TemporaryFolder pasta = new TemporaryFolder();

   private String local;
   private DAOConsultaNFe dao;

   @Before
   public void abreBase() throws Exception {
      // The file already exists but is empty, so the first getVersao call finds no tables.
      local = pasta.newFile("consulta.db").getPath();
      dao = new DAOConsultaNFe(local);
   }

   @Test
   public void getVersaoCriaAsTabelasEUmaLinhaDeConfig() throws SQLException {
      assertEquals(2, dao.getVersao());
      // The second call must not create tables again or add another config row, which the count
      // below confirms.
      assertEquals(2, dao.getVersao());
      assertEquals(1, conta("SELECT COUNT(*) FROM t_config;"));
      assertEquals(0, conta("SELECT COUNT(*) FROM t_consulta_nfe_destinatario;"));
   }

   @Test
   public void atualizaVersaoMigraBaseDaVersao0() throws Exception {
      // This is the version 0 layout: no ultimoNSU column and no manifest column. dt_emissao holds
      // epoch milliseconds taken from data().
      executa("CREATE TABLE t_config(versao NUMERIC NOT NULL);",
              "INSERT INTO t_config(versao) VALUES(0);",
              "CREATE TABLE t_consulta_nfe_destinatario(ID INTEGER PRIMARY KEY AUTOINCREMENT, chave VARCHAR(50) NOT NULL, "
                      + "nome VARCHAR(250) NOT NULL, cnpj VARCHAR(20) NOT NULL, valor VARCHAR(50) NOT NULL, dt_emissao datetime NOT NULL);",
              "INSERT INTO t_consulta_nfe_destinatario(chave, nome, cnpj, valor, dt_emissao) VALUES('A', 'Antigo', '1', '5.00', "
                      + data("10/01/2020").getTime() + ");");
      dao.atualizaVersao();
      assertEquals(2, dao.getVersao());
      // The migration fills a missing NSU with fifteen zeros.
      assertEquals("000000000000000", dao.getUltimoNSU());
      List<RetornoConsultaDestinatario> lista = dao.getListaNFe("", null, null);
      assertEquals(1, lista.size());
      assertEquals("10/01/2020", lista.get(0).getDataEmissao());
      // The row that existed before the migration gets the new manifest flag set to false.
      assertFalse(lista.get(0).getSituacaoManifesto());
   }

   @Test
   public void atualizaVersaoDaVersao1SoAcrescentaManifesto() throws Exception {
      // Version 1 already has ultimoNSU, so the migration must keep the value 000000000000007.
      executa("CREATE TABLE t_config(versao NUMERIC NOT NULL, ultimoNSU VARCHAR(15) NOT NULL);",
              "INSERT INTO t_config VALUES(1, '000000000000007');",
              "CREATE TABLE t_consulta_nfe_destinatario(ID INTEGER PRIMARY KEY AUTOINCREMENT, chave VARCHAR(50) NOT NULL, "
                      + "nome VARCHAR(250) NOT NULL, cnpj VARCHAR(20) NOT NULL, valor VARCHAR(50) NOT NULL, dt_emissao datetime NOT NULL);");
      dao.atualizaVersao();
      assertEquals(2, dao.getVersao());
      assertEquals("000000000000007", dao.getUltimoNSU());
      dao.gravaResumoXML(Arrays.asList(resumo("A", "10/01/2020")));
      // A write after the migration works, which shows the manifest column was added.
      assertEquals(1, dao.getListaNFe("A", null, null).size());
   }

   @Test
   public void ultimoNSUGuardaOValorDado() throws SQLException {
      // getVersao creates the tables. Without this call getUltimoNSU would have no t_config table
      // to read.
      dao.getVersao();
      assertEquals("000000000000000", dao.getUltimoNSU());
      dao.setUltimoNSU("000000000000123");
      assertEquals("000000000000123", dao.getUltimoNSU());
   }

   @Test
   public void gravaResumoXMLPulaChavesJaGravadas() throws Exception {
      dao.getVersao();
      RetornoConsultaDestinatario repetida = resumo("A", "11/01/2020");
      repetida.setNome("Outro nome");
      // The third item repeats key A with another name and date, within the same call as the first
      // A.
      dao.gravaResumoXML(Arrays.asList(resumo("A", "10/01/2020"), resumo("B", "20/02/2020"), repetida));
      assertTrue(dao.getNFeByKey("A"));
      assertFalse(dao.getNFeByKey("C"));
      List<RetornoConsultaDestinatario> lista = dao.getListaNFe("A", null, null);
      assertEquals(1, lista.size());
      // The first stored A wins: the name and date of the repeat are discarded, not overwritten.
      assertEquals("Nome A", lista.get(0).getNome());
      assertEquals("10/01/2020", lista.get(0).getDataEmissao());
      try {
         // C is valid, and D's date is not in dd/MM/yyyy form.
         dao.gravaResumoXML(Arrays.asList(resumo("C", "01/03/2020"), resumo("D", "2020-03-02")));
         fail("data fora de dd/MM/yyyy");
      } catch (ParseException e) {
         // C stays stored even though the call failed on D, so items are written one by one and
         // earlier ones are not undone.
         assertTrue(dao.getNFeByKey("C"));
         assertFalse(dao.getNFeByKey("D"));
      }
   }

   @Test
   public void getListaNFeFiltraPorChaveEPorData() throws Exception {
      dao.getVersao();
      RetornoConsultaDestinatario a = resumo("A", "10/01/2020");
      a.setSituacaoManifesto(true);
      dao.gravaResumoXML(Arrays.asList(a, resumo("B", "20/02/2020"), resumo("C", "05/03/2020")));

      RetornoConsultaDestinatario lida = dao.getListaNFe("A", null, null).get(0);
      assertEquals("A", lida.getChave());
      assertEquals("CNPJ A", lida.getCNPJ());
      assertEquals("Nome A", lida.getNome());
      assertEquals("1.50", lida.getValor());
      assertEquals("10/01/2020", lida.getDataEmissao());
      assertTrue(lida.getSituacaoManifesto());

      assertEquals("[A, B, C]", chaves("", null, null));
      // Both bounds are inclusive: A on 10/01 and B on 20/02 are both included.
      assertEquals("[A, B]", chaves("", data("10/01/2020"), data("20/02/2020")));
      // A null end bound leaves the range open, so C on 05/03 is included.
      assertEquals("[B, C]", chaves("", data("20/02/2020"), null));
      assertEquals("[A, B]", chaves("", null, data("20/02/2020")));
      // The same day given as both start and end still matches.
      assertEquals("[B]", chaves("B", data("20/02/2020"), data("20/02/2020")));
      // The key and the dates are combined. A exists but falls before the start, so nothing is
      // returned.
      assertEquals("[]", chaves("A", data("11/01/2020"), data("05/03/2020")));
      assertEquals("[]", chaves("A", data("11/01/2020"), null));
      assertEquals("[C]", chaves("C", null, data("05/03/2020")));
   }

   @Test
   public void atualizaStatusMarcaSoAsChavesDadas() throws Exception {
      dao.getVersao();
      dao.gravaResumoXML(Arrays.asList(resumo("A", "10/01/2020"), resumo("B", "20/02/2020")));
      // X was never stored. The test expects it to be ignored, with no new row.
      dao.atualizaStatus(Arrays.asList("B", "X"));
      List<RetornoConsultaDestinatario> lista = dao.getListaNFe("", null, null);
      // This relies on rows coming back in insertion order, A before B.
      assertFalse(lista.get(0).getSituacaoManifesto());
      assertTrue(lista.get(1).getSituacaoManifesto());
      assertEquals(2, lista.size());
   }

   private RetornoConsultaDestinatario resumo(String chave, String dataEmissao) {
      RetornoConsultaDestinatario resumo = new RetornoConsultaDestinatario();
      resumo.setChave(chave);
      resumo.setCNPJ("CNPJ " + chave);
      resumo.setNome("Nome " + chave);
      resumo.setValor("1.50");
      resumo.setDataEmissao(dataEmissao);
      return resumo;
   }

   /**
    * Sorting removes any dependence on row order, so the toString result can be compared as text,
    * e.g. [A, B].
    */
   private String chaves(String key, Date data, Date dataFim) {
      List<String> chaves = new ArrayList<String>();
      for (RetornoConsultaDestinatario nfe : dao.getListaNFe(key, data, dataFim)) {
         chaves.add(nfe.getChave());
      }
      Collections.sort(chaves);
      return chaves.toString();
   }

   /**
    * Parses to midnight in the default time zone. The same helper produces both the legacy row's
    * milliseconds and the filter bounds.
    */
   private Date data(String ddMMyyyy) throws ParseException {
      return new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy);
   }

   /**
    * Runs each statement in order on its own connection, outside the DAO, to build old schemas.
    */
   private void executa(String... sqls) throws SQLException {
      try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + local);
              Statement stmt = connection.createStatement()) {
         for (String sql : sqls) {
            stmt.executeUpdate(sql);
         }
      }
   }

   /**
    * Returns the first column of the first row, which fits COUNT queries.
    */
   private int conta(String sql) throws SQLException {
      try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + local);
              Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
         rs.next();
         return rs.getInt(1);
      }
   }

}
