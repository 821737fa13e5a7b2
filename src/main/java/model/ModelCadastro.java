/*
 * Holds a branch's registration data for one company: filial, CNPJ, UF, certificate, password,
 * download setting, user and section. The constructor sets everything except ID, which stays 0
 * until setID, and it sets certificado and senha to empty strings. getCnpjSemMascara gives the
 * CNPJ without punctuation.
 */
package model;

public class ModelCadastro {


   /**
    * Not set by the constructor, so it defaults to 0 until setID is called.
    */
   private int ID;
   private String filial;
   private String cnpj;
   private String UF;
   private String certificado;
   private String senha;
   private String download;
   private String empresa;
   private int usuario;
   private int secao;

   public ModelCadastro(String filial, String cnpj, String UF,
           String download, String empresa, int usuario, int secao) {
      this.setFilial(filial);
      this.setCnpj(cnpj);
      this.setUF(UF);
      // Certificate and password start empty rather than null; set them later through their
      // setters.
      this.setCertificado("");
      this.setSenha("");
      this.setDownload(download);
      this.setEmpresa(empresa);
      this.setSecao(secao);
      this.setUsuario(usuario);
   }
   
   public int getID(){
      return ID;
   }

   public void setID(int iD) {
      ID = iD;
   }

   public String getFilial() {
      return filial;
   }

   public void setFilial(String filial) {
      this.filial = filial;
   }

   public String getCnpj() {
      return cnpj;
   }
   
   /**
    * Strips dots, dashes and slashes, so "12.345.678/0001-90" becomes "12345678000190". cnpj must
    * not be null, because replace is called on it.
    */
   public String getCnpjSemMascara(){
      String cnpjSemMascara = cnpj;
      cnpjSemMascara = cnpjSemMascara.replace(".", "");
      cnpjSemMascara = cnpjSemMascara.replace("-", "");
      cnpjSemMascara = cnpjSemMascara.replace("/", "");
      return cnpjSemMascara;
   }

   public void setCnpj(String cnpj) {
      this.cnpj = cnpj;
   }

   public String getUF() {
      return UF;
   }

   public void setUF(String uF) {
      UF = uF;
   }

   public String getCertificado() {
      return certificado;
   }

   public void setCertificado(String certificado) {
      this.certificado = certificado;
   }

   public String getSenha() {
      return senha;
   }

   public void setSenha(String senha) {
      this.senha = senha;
   }

   public String getDownload() {
      return download;
   }

   public void setDownload(String download) {
      this.download = download;
   }

   public String getEmpresa() {
      return empresa;
   }

   public void setEmpresa(String empresa) {
      this.empresa = empresa;
   }

   public int getUsuario() {
      return usuario;
   }

   public void setUsuario(int usuario) {
      this.usuario = usuario;
   }

   public int getSecao() {
      return secao;
   }

   public void setSecao(int secao) {
      this.secao = secao;
   }

}
