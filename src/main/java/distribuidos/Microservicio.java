/*
 * Implements the Thrift Servidor service by turning each request into calls on a fresh BaseDatos.
 * registro receives one comma-separated string whose first field names the operation and whose
 * other fields are positional arguments; login routes either to the visitor's invitation list or
 * to the credential check. Boolean operations return 'true' or 'false', and failures mostly come
 * back as 'No' or ''.
 */
package distribuidos;

import Thrift.Servidor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;

public class Microservicio implements Servidor.Iface{
    /**
     * The new thread is non-daemon, so the JVM keeps running after main returns until it ends.
     */
    public static void main(String[] args) {
        new Thread(new Comunicacion()).start();
         
    }
    
    @Override
    public String registro(String dato1) {
        BaseDatos base = new BaseDatos();
        String dato=dato1.trim();
        String tipo;
        String cedula;
        String[] parts = dato.split(",");
        tipo=parts[0].trim();
        
        if(tipo.equals("ciudadelas"))
        {
            cedula=parts[1].trim();
            try {
              return base.Busuarios(cedula);
            } catch (Exception ex) {
               return "No";
             }
        }else if(tipo.equals("usuario")){
            cedula=parts[1].trim();
            String ciudadela =parts[2].trim();
            try {
              return base.Busuarios(cedula,ciudadela);
            } catch (Exception ex) {
               return "No";
             }
        }else if(dato.equals("ciudadela")){
            try {
              return base.Bciudadela();
            } catch (Exception ex) {
              System.out.println(ex);
              return "";
             }
        }else if(tipo.equals("invitacion")){
            Registro registro = new Registro();
            // Field order for 'invitacion': celular, nombres, apellidos, email, ciudadela.
            registro.setCelular(parts[1].trim());
            registro.setEmail(parts[4].trim());
            registro.setApellidos(parts[3].trim());
            registro.setNombres(parts[2].trim());
            registro.setCiudadela(parts[5].trim());
            try {
              return base.invitacion(registro)+"";
            } catch (Exception ex) {
              return "No";
             }
        }else if(tipo.equals("invitacionR")){
            try {
              // The whole split array is passed, so invitacionR reads positions 1 to 8 itself.
              return base.invitacionR(parts)+"";
            } catch (Exception ex) {
              return "No";
             }
        }else if(tipo.equals("registro")){
            // Field order for 'registro': nombres, apellidos, email, contraseña, celular,
            // ciudadela.
            Registro registro = new Registro();
            registro.setApellidos(parts[2].trim());
            registro.setCelular(parts[5].trim());
            registro.setCiudadela(parts[6].trim());
            registro.setContraseña(parts[4].trim());
            registro.setEmail(parts[3].trim());
            registro.setNombres(parts[1].trim());
            try {
              return base.registrarResidente(registro)+"";
            } catch (Exception ex) {
              return "No";
             }
        } else if(tipo.equals("registroV")){
            // Field order for 'registroV': nombres, apellidos, celular, contraseña.
            Registro registro = new Registro();
            registro.setCelular(parts[3].trim());
            registro.setApellidos(parts[2].trim());
            registro.setContraseña(parts[4].trim());
            registro.setNombres(parts[1].trim());
            try {
              return base.registrarVisitante(registro)+"";
            } catch (Exception ex) {
              return "No";
             }
            
        }
        return "";
              
    }

    @Override
    public String login(String usuario, String password) throws TException {
       
        BaseDatos base = new BaseDatos();
        // 'Visitante' as the password acts as a selector, returning the invitation list for
        // usuario with no credential check; any other password goes through consulta.
        if(password.equals("Visitante")){
            try {
              return base.invitaciones(usuario);
            } catch (Exception ex) {
              Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
              return "";
             }
        }else{
          try {
              return base.consulta(usuario.trim(),password.trim());
          } catch (Exception ex) {
              Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
              return "";
          }
        }
            
              
    }

   
    
}
