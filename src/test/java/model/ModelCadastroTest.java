/*
 * Pins getCnpjSemMascara. Only dots, slashes and dashes are removed, while spaces and underscores
 * stay, as the second check shows.
 */
package model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModelCadastroTest {

   @Test
   public void getCnpjSemMascaraTiraSoPontoTracoEBarra() {
      ModelCadastro cadastro = new ModelCadastro("Matriz", "12.345.678/0001-90", "SP", "C:/xml", "Empresa", 1, 2);
      assertEquals("12345678000190", cadastro.getCnpjSemMascara());
      cadastro.setCnpj(" 12.345 678/0001_90 ");
      assertEquals(" 12345 6780001_90 ", cadastro.getCnpjSemMascara());
   }

}
