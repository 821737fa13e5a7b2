/*
 * Runs the DAO through one full cycle on the SQLite file named by the first argument. The schema
 * is brought up to date before anything is written. Summaries are then stored, one key is marked
 * as manifested and an NSU is saved, and only after that are rows read back. resumo builds each
 * summary and imprime prints what getListaNFe returns.
 */
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import DAO.DAOConsultaNFe;
import model.RetornoConsultaDestinatario;

/**
 * Example caller: opens the database file named by its argument, stores a few NF-e summaries,
 * marks one as manifested, saves a NSU and prints what the library returns.
 */
public class Exemplo {

   public static void main(String[] args) throws ParseException, SQLException {
      // Without an argument this throws ArrayIndexOutOfBoundsException before any file is opened.
      DAOConsultaNFe dao = new DAOConsultaNFe(args[0]);
      dao.atualizaVersao();

      List<RetornoConsultaDestinatario> lista = new ArrayList<RetornoConsultaDestinatario>();
      lista.add(resumo("35200111111111000111550010000000011000000011", "Fornecedor A", "10/01/2020"));
      lista.add(resumo("35200222222222000122550010000000021000000021", "Fornecedor B", "20/02/2020"));
      // This repeats the first key. The tests expect gravaResumoXML to skip keys it already has,
      // so this adds no second row.
      lista.add(resumo("35200111111111000111550010000000011000000011", "Fornecedor A", "10/01/2020"));
      dao.gravaResumoXML(lista);
      dao.atualizaStatus(Arrays.asList("35200222222222000122550010000000021000000021"));
      dao.setUltimoNSU("000000000000042");

      SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
      System.out.println("Todas:");
      imprime(dao.getListaNFe("", null, null));
      System.out.println("De 01/02/2020 a 29/02/2020:");
      // The tests treat both bounds as inclusive, so only Fornecedor B, issued 20/02/2020, falls
      // in this range.
      imprime(dao.getListaNFe("", formato.parse("01/02/2020"), formato.parse("29/02/2020")));
      System.out.println("Ultimo NSU: " + dao.getUltimoNSU());
   }

   private static RetornoConsultaDestinatario resumo(String chave, String nome, String data) {
      RetornoConsultaDestinatario resumo = new RetornoConsultaDestinatario();
      resumo.setChave(chave);
      // This takes characters 6 to 19 of the key, for example 11111111000111 for the first one.
      resumo.setCNPJ(chave.substring(6, 20));
      resumo.setNome(nome);
      resumo.setValor("150.00");
      resumo.setDataEmissao(data);
      return resumo;
   }

   private static void imprime(List<RetornoConsultaDestinatario> lista) {
      for (RetornoConsultaDestinatario nfe : lista) {
         System.out.println("  " + nfe.getChave() + " " + nfe.getCNPJ() + " " + nfe.getNome() + " "
                 + nfe.getValor() + " " + nfe.getDataEmissao() + " manifestada=" + nfe.getSituacaoManifesto());
      }
   }

}
