/*
 * Carries one person's registration details as six mutable strings: phone number, given names,
 * surnames, email, ciudadela and password. Each getter returns its field as last set, or null
 * before the setter is called, and no setter checks or converts its value.
 */
package distribuidos;

public class Registro {
    /**
     * Field names start with a capital letter, so each setter's parameter shadows its field and
     * needs this to assign it.
     */
    private String Celular;
    private String Nombres;
    private String Apellidos;
    private String Email;
    private String Ciudadela;
    private String Contraseña;

    public String getCelular() {
        return Celular;
    }

    public void setCelular(String Celular) {
        this.Celular = Celular;
    }

    public String getNombres() {
        return Nombres;
    }

    public void setNombres(String Nombres) {
        this.Nombres = Nombres;
    }

    public String getApellidos() {
        return Apellidos;
    }

    public void setApellidos(String Apellidos) {
        this.Apellidos = Apellidos;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getCiudadela() {
        return Ciudadela;
    }

    public void setCiudadela(String Ciudadela) {
        this.Ciudadela = Ciudadela;
    }

    public String getContraseña() {
        return Contraseña;
    }

    public void setContraseña(String Contraseña) {
        this.Contraseña = Contraseña;
    }
}
