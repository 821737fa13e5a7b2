/*
 * A plain mutable holder with no checks. The DAO takes a list of these to write and returns a list
 * of them when it reads. Every string stays null until it is set.
 */
package model;

/**
 * One NF-e summary addressed to the company: key, issuer CNPJ and name, value, issue date as
 * dd/MM/yyyy, and whether it was manifested.
 */
public class RetornoConsultaDestinatario {

   private String chave;
   private String CNPJ;
   private String nome;
   /**
    * This is kept as text, for example 150.00, and is never parsed here.
    */
   private String valor;
   /**
    * gravaResumoXML parses this as dd/MM/yyyy, and the tests show that a value like 2020-03-02
    * makes it throw ParseException.
    */
   private String dataEmissao;
   /**
    * This defaults to false, so a summary stored without calling setSituacaoManifesto reads back
    * as not manifested.
    */
   private boolean situacaoManifesto;

   public String getChave() {
      return chave;
   }

   public void setChave(String chave) {
      this.chave = chave;
   }

   public String getCNPJ() {
      return CNPJ;
   }

   public void setCNPJ(String cNPJ) {
      CNPJ = cNPJ;
   }

   public String getNome() {
      return nome;
   }

   public void setNome(String nome) {
      this.nome = nome;
   }

   public String getValor() {
      return valor;
   }

   public void setValor(String valor) {
      this.valor = valor;
   }

   public String getDataEmissao() {
      return dataEmissao;
   }

   public void setDataEmissao(String dataEmissao) {
      this.dataEmissao = dataEmissao;
   }

   public boolean getSituacaoManifesto() {
      return situacaoManifesto;
   }

   public void setSituacaoManifesto(boolean situacaoManifesto) {
      this.situacaoManifesto = situacaoManifesto;
   }

}
