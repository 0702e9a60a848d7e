/*
 * Gives the service its MySQL access: registering residents and visitors, recording invitations,
 * checking logins and listing ciudadelas and user records. Each public method opens its own
 * connection into the shared field cnx, runs prepared statements and closes it before returning,
 * so the methods need no call order, but one instance must not run two methods at once because
 * they overwrite the same cnx. Ciudadela names from requests become ciudadelas.id by scanning that
 * table. Write methods report success as a boolean and turn exceptions into false, while read
 * methods build delimited strings and throw on failure.
 */
package distribuidos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mindrot.jbcrypt.BCrypt;

public class BaseDatos {
        /**
         * Each method assigns a new connection here on entry, so nothing carries over from a
         * previous call.
         */
        private  Connection cnx = null; 
        /**
         * URL, user and password passed to DriverManager.getConnection by every method.
         */
        String base = "jdbc:mysql://localhost/qr_app";
        String usuarioA = "root";
        String clave = "CHANGE_ME";
        
        
	/**
	 * Registers a resident under the ciudadela named in registro. Returns false without inserting
	 * when the same celular already exists in that same ciudadela, so one phone can be registered
	 * once per ciudadela but in several ciudadelas. Any exception is printed, the connection
	 * closed, and false returned.
	 */
	public boolean registrarResidente(Registro registro){
            try {     
                // Loads the MySQL driver class so DriverManager can resolve the jdbc:mysql URL.
                Class.forName("com.mysql.jdbc.Driver"); 
                cnx = DriverManager.getConnection( base, usuarioA, clave );     
                cnx.createStatement();
                

                PreparedStatement consulta;
                // Full scan mapping the ciudadela name to its id; with no matching name, id stays
                // "" and that empty string is bound as id_ciudadela in the insert, and with
                // duplicate names the last matching row wins.
                consulta =  cnx.prepareStatement("SELECT * FROM `ciudadelas`");  
                ResultSet  resultado = consulta.executeQuery();
                String id="";
                while(resultado.next() ){
                     if(resultado.getString("ciudadelas").equals(registro.getCiudadela()))
                         id=resultado.getString("id");
                }
                String comando="";
                // Duplicate check joins on the ciudadela name, so the same celular in another
                // ciudadela does not block the insert.
                consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=? and b.ciudadelas=?");  
                consulta.setString(1, registro.getCelular());
                consulta.setString(2, registro.getCiudadela());
                resultado = consulta.executeQuery();
                if(resultado.next() ){
                    cnx.close();
                    return false;
                }
                    // New residents start with status 'P', invitacion and especial 'N', and the
                    // database's now() as registration time.
                    comando="INSERT INTO `info_residentes` (`id`, `nombres`, `apellidos`, `correo`, `status`, `invitacion`,`especial`, `contrasena`, `id_ciudadela`, `fecha_registro`) VALUES "+
                        "(?, ?, ?, ?,'P','N','N', ?, ?, now())";
                    consulta = cnx.prepareStatement(comando);
                    consulta.setString(1, registro.getCelular());
                    consulta.setString(2, registro.getNombres());
                    consulta.setString(3, registro.getApellidos());
                    consulta.setString(4, registro.getEmail());
                    // Stored as received; consulta later verifies logins with BCrypt.checkpw
                    // against this column.
                    consulta.setString(5, registro.getContraseña());
                    consulta.setString(6, id);
                    consulta.executeUpdate();
                
                    cnx.close();
                    return true;
                   
            } catch (Exception ex){
                System.out.println(ex);
                try { if(cnx!=null) cnx.close(); } catch (Exception e) {}
                return false;
            }
	}
	
        /**
         * Registers a visitor keyed by celular, with no ciudadela. Returns false if that id
         * already exists or on any exception, which unlike the resident path is not printed.
         */
        public boolean registrarVisitante(Registro registro){
            try {     
                Class.forName("com.mysql.jdbc.Driver"); 
                cnx = DriverManager.getConnection( base, usuarioA, clave );     
                cnx.createStatement();
                

                PreparedStatement consulta;
                consulta =  cnx.prepareStatement("select a.* from `info_visitantes` as a where a.id=?");
                consulta.setString(1, registro.getCelular());
                ResultSet  resultado = consulta.executeQuery();
                String comando="";
                if(resultado.next() ){
                    cnx.close();
                    return false;
                }
                    comando="INSERT INTO `info_visitantes` (`id`, `nombres`, `apellidos`,`contrasena`) VALUES "+
                        "(?, ?, ?, ?)";
                    consulta = cnx.prepareStatement(comando);
                    consulta.setString(1, registro.getCelular());
                    consulta.setString(2, registro.getNombres());
                    consulta.setString(3, registro.getApellidos());
                    consulta.setString(4, registro.getContraseña());
                    consulta.executeUpdate();
                
                    cnx.close();
                    return true;
                   
            } catch (Exception ex){
                try { if(cnx!=null) cnx.close(); } catch (Exception e) {}
                return false;
            }
	}
	
        /**
         * Records an invitation request with the resident's celular, the guest's names and email,
         * the current time and the ciudadela id found by the same name scan as registrarResidente.
         * There is no duplicate check, so repeated calls add repeated rows; false comes only from
         * an exception.
         */
        public boolean invitacion(Registro registro){
            try {     
                Class.forName("com.mysql.jdbc.Driver"); 
                cnx = DriverManager.getConnection( base, usuarioA, clave );     
                cnx.createStatement();
                
                PreparedStatement consulta;
                consulta =  cnx.prepareStatement("SELECT * FROM `ciudadelas`");  
                ResultSet  resultado = consulta.executeQuery();
                String id="";
                while(resultado.next() ){
                     if(resultado.getString("ciudadelas").equals(registro.getCiudadela()))
                         id=resultado.getString("id");
                }
                
                String comando="";
                comando="INSERT INTO `info_invitaciones_norm` (`id_residente`, `nombres`, `apellidos`,`correo`,`fecha`,`id_ciudadela`) VALUES "+
                        "(?, ?, ?, ?, now(),?)";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, registro.getCelular());
                consulta.setString(2, registro.getNombres());
                consulta.setString(3, registro.getApellidos());
                consulta.setString(4, registro.getEmail());
                consulta.setString(5, id);
                consulta.executeUpdate();
                cnx.close();
                return true;
                   
            } catch (Exception ex){
                try { if(cnx!=null) cnx.close(); } catch (Exception e) {}
                return false;
            }
	}
        
        /**
         * Creates a dated invitation from the raw request split by Microservicio: [1] resident id,
         * [2] visitor id, [3] nombres, [4] apellidos, [5] correo, [6] start, [7] end, [8]
         * ciudadela name; [0] is the command word. Active ('A') invitations for the same resident,
         * visitor and ciudadela are checked first: expired ones become 'I', an unexpired one
         * aborts with false. Too few fields throw inside the try and also yield false.
         */
        public boolean invitacionR(String [] invitacion){
            try {     
                Class.forName("com.mysql.jdbc.Driver"); 
                cnx = DriverManager.getConnection( base, usuarioA, clave );     
                cnx.createStatement();
                

                PreparedStatement consulta;
                consulta =  cnx.prepareStatement("select a.*, b.* from `info_invitaciones` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.status='A' and a.id_residente =? and a.id_visitante =? and b.ciudadelas =? ");  
                consulta.setString(1, invitacion[1].trim());
                consulta.setString(2, invitacion[2].trim());
                consulta.setString(3, invitacion[8].trim());
                
                ResultSet  resultado = consulta.executeQuery();
                String id="";
                // Text layout the fecha columns are parsed with, here and in invitaciones.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
                while(resultado.next() ){
                       Date date = new Date();
                       // Only the first 19 characters, the length of the pattern, are parsed, so
                       // any fractional-second suffix in the column text is ignored.
                       Date date2 = dateFormat.parse(resultado.getString("fecha_hasta").substring(0, 19));
                       Date date1 = dateFormat.parse(resultado.getString("fecha_inicio").substring(0, 19));
                       
                       String comando="";
                       int valor =date.compareTo(date2);
                       // an active invitation that has not expired yet blocks a new one
                       if(valor<0){
                           cnx.close();
                           return false;
                       }else{
                          // Setting 'I' takes the row out of every later query, since they all
                          // filter on status='A'.
                          comando="UPDATE `info_invitaciones` SET `status` = 'I' WHERE `info_invitaciones`.`id_table`=?";
                          consulta = cnx.prepareStatement(comando);
                          consulta.setString(1, resultado.getString("id_table"));
                          consulta.executeUpdate();
                       }
               }
               // Same name-to-id scan as registrarResidente, here against the trimmed request
               // field [8].
               consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");  
               resultado = consulta.executeQuery();
                while(resultado.next() ){
                     if(resultado.getString("ciudadelas").equals(invitacion[8].trim()) )
                         id=resultado.getString("id");
                }
                
                String comando="";
                comando="INSERT INTO `info_invitaciones` (`id_residente`,`id_visitante`, `nombres`, `apellidos`,`correo`,`fecha_solicitud`,`fecha_inicio`,`fecha_hasta`,`id_ciudadela`) VALUES "+
                        "(?, ?, ?, ?, ?, now(),?, ?, ?)";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, invitacion[1].trim());
                consulta.setString(2, invitacion[2].trim());
                consulta.setString(3, invitacion[3].trim());
                consulta.setString(4, invitacion[4].trim());
                consulta.setString(5, invitacion[5].trim());
                // Start and end go in as the request text and are read back through the yyyy-MM-dd
                // HH:mm:ss pattern by the check above and by invitaciones.
                consulta.setString(6, invitacion[6].trim());
                consulta.setString(7, invitacion[7].trim());
                consulta.setString(8, id);
                consulta.executeUpdate();
                cnx.close();
                return true;
            } catch (Exception ex) {
                    Logger.getLogger(BaseDatos.class.getName()).log(Level.SEVERE, null, ex);
                    try { if(cnx!=null) cnx.close(); } catch (Exception e) {}
                    return false;
             }
	}
        /**
         * Lists the unexpired active invitations for visitor usuario, one record each: ciudadela,
         * inviting resident's full name, the validity window, 'Activa' or 'No Activa', and the
         * resident id, fields separated by ',' and each record ending in ';'. Invitations whose
         * end has passed are set to 'I' instead of listed, so reading also expires rows. On an
         * exception the connection is closed and the exception rethrown.
         */
        public String invitaciones(String usuario ) throws Exception
        {
            String texto = "";
            Class.forName("com.mysql.jdbc.Driver"); 
            cnx = DriverManager.getConnection( base, usuarioA, clave );     
            try {
            cnx.createStatement();
            PreparedStatement consulta;
            // The join to info_residentes on both id and ciudadela supplies the inviting
            // resident's names as nombres1 and apellidos1.
            consulta =  cnx.prepareStatement("select a.*, b.ciudadelas ,c.nombres as 'nombres1',c.apellidos as 'apellidos1' from `info_invitaciones` as a,`ciudadelas` as b ,`info_residentes` as c where b.id = a.id_ciudadela and a.status='A' and c.id_ciudadela=a.id_ciudadela and c.id=a.id_residente and a.id_visitante=?");  
            consulta.setString(1, usuario);
            ResultSet  resultado = consulta.executeQuery();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
            // Day name, day and month plus HH:mm, in the JVM default locale, build the 'desde las'
            // and 'hasta las' texts.
            SimpleDateFormat formatter = new SimpleDateFormat("E dd MMM");
            SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");
            while(resultado.next() ){
                       Date date = new Date();
                       Date date2 = dateFormat.parse(resultado.getString("fecha_hasta").substring(0, 19));
                       Date date1 = dateFormat.parse(resultado.getString("fecha_inicio").substring(0, 19));
                       
                       String fecha = formatter.format(date1)+ " desde las "+formatter1.format(date1);
                       String fecha1 = formatter.format(date2)+ " hasta las "+formatter1.format(date2);
                       String comando="";
                       int valor =date.compareTo(date2);
                       // A start still in the future gives a negative valor1, shown as 'No
                       // Activa'; once the start is reached it shows 'Activa'.
                       int valor1 =date.compareTo(date1);
                       // An invitation ending later than now is listed; one ending at or before
                       // now is marked 'I' and left out of the result.
                       if(valor<0){
                           texto+=resultado.getString("ciudadelas")+",";
                           texto+=resultado.getString("nombres1")+ " " +resultado.getString("apellidos1")+",";
                           texto+= fecha +"-"+fecha1+",";
                           if(valor1<0)texto+="No Activa,";
                           else texto +="Activa,";
                           texto+=resultado.getString("id_residente")+";";
                       }else{
                          comando="UPDATE `info_invitaciones` SET `status` = 'I' WHERE `info_invitaciones`.`id_table`=?";
                          consulta = cnx.prepareStatement(comando);
                          consulta.setString(1, resultado.getString("id_table"));
                          consulta.executeUpdate();
                       }
            }
            cnx.close();
                return texto;
            } catch (Exception ex) {
                cnx.close();
                throw ex;
            }
            
        
        }
        
	/**
	 * Checks a login against residents first and then visitors, using only the first 10 characters
	 * of usuario as the id. Each resident row whose stored hash matches adds '0,id,ciudadela;',
	 * one per ciudadela the id is registered in, and a matching visitor adds '1,id,Visitante;'; ''
	 * means no match. A usuario shorter than 10 characters throws StringIndexOutOfBoundsException
	 * before any connection is opened.
	 */
	public String consulta(String usuario, String contraseña ) throws Exception
	{
            boolean s;
            String texto = "";
            String celular=usuario.substring(0, 10);
            Class.forName("com.mysql.jdbc.Driver"); 
            cnx = DriverManager.getConnection( base, usuarioA, clave );     
            try {
            cnx.createStatement();
            PreparedStatement consulta;
            // Reads every resident row and filters in Java; checkpw runs only for rows whose id
            // equals celular.
            consulta =  cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela ");  
            String acum="2";
            ResultSet  resultado = consulta.executeQuery();
            while(resultado.next() ){
                if(resultado.getString("id").equals(celular)){
                    // BCrypt.checkpw hashes contraseña with the salt held in the stored hash and
                    // compares the results.
                    s=BCrypt.checkpw(contraseña, resultado.getString("contrasena"));
                    if(s==true){
                              texto+="0,";
                              texto+=resultado.getString("id")+",";
                              texto+=resultado.getString("ciudadelas")+";";
                    }
                    
                }
            }
            // Visitors are searched after residents, so an id present in both tables yields both
            // kinds of record, residents first.
            if(acum=="2"){
                consulta =  cnx.prepareStatement("SELECT * FROM `info_visitantes`");  
                resultado = consulta.executeQuery();
                while(resultado.next() ){
                    if(resultado.getString("id").equals(celular)){
                        s=BCrypt.checkpw(contraseña, resultado.getString("contrasena"));
                        if(s==true){
                              acum="1";
                              texto+=acum+",";
                              texto+=resultado.getString("id")+",";
                              texto+="Visitante;";
                            }
                    }
                }
            }
            
            
            cnx.close();
            return texto;
            } catch (Exception ex) {
                cnx.close();
                throw ex;
            }
	
        }
        
        /**
         * Returns every ciudadela name followed by ';', e.g. rows 'Norte' and 'Sur' give
         * 'Norte;Sur;'; an empty table gives ''.
         */
        public String Bciudadela() throws Exception{
            Class.forName("com.mysql.jdbc.Driver"); 
            cnx = DriverManager.getConnection( base, usuarioA, clave );     
            cnx.createStatement();
            PreparedStatement consulta;
            consulta =  cnx.prepareStatement("SELECT * FROM `ciudadelas`");  
            ResultSet  resultado = consulta.executeQuery();
            String ciudadela="";
            while(resultado.next()){
                ciudadela+=resultado.getString("ciudadelas")+";";
            }
            cnx.close();
            return ciudadela;
        }
        
        /**
         * Returns the names of the ciudadelas where a resident with this id is registered, each
         * followed by ';', or '' when no resident has the id; visitors are not consulted.
         */
        public String Busuarios(String cedula ) throws Exception{
            Class.forName("com.mysql.jdbc.Driver"); 
            cnx = DriverManager.getConnection( base, usuarioA, clave );     
            cnx.createStatement();
            PreparedStatement consulta;
            consulta =  cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");    
            consulta.setString(1, cedula);
            ResultSet  resultado = consulta.executeQuery();
            String registro="";
            while(resultado.next() ){
                registro+=resultado.getString("ciudadelas")+";";
            }
            cnx.close();
            return registro;
        }
        
        /**
         * Returns one user record with each field followed by ','. 'Visitante' selects the visitor
         * table and gives id, nombres, apellidos, status and 'Visitante'; any other value is taken
         * as a ciudadela name and gives the resident's id, nombres, apellidos, correo, status,
         * invitacion and ciudadela. No match gives ''.
         */
        public String Busuarios(String cedula,String ciudadela ) throws Exception{
            Class.forName("com.mysql.jdbc.Driver"); 
            cnx = DriverManager.getConnection( base, usuarioA, clave );     
            cnx.createStatement();
            PreparedStatement consulta;
            String registro="";
            if(ciudadela.equals("Visitante")){
              consulta =  cnx.prepareStatement("SELECT a.* from `info_visitantes` as a where a.id=?");    
              consulta.setString(1, cedula);
              ResultSet  resultado = consulta.executeQuery();
              while(resultado.next() ){
                registro+=resultado.getString("id")+",";
                registro+=resultado.getString("nombres")+",";    
                registro+=resultado.getString("apellidos")+",";
                registro+=resultado.getString("status")+",";
                registro+="Visitante,";
              }  
            }else{
                consulta =  cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");    
                consulta.setString(1, cedula);
                ResultSet  resultado = consulta.executeQuery();
                while(resultado.next() ){
                    // Filtered in Java because the same resident id can appear once per ciudadela.
                    if(ciudadela.equals(resultado.getString("ciudadelas"))){
                        registro+=resultado.getString("id")+",";
                        registro+=resultado.getString("nombres")+",";    
                        registro+=resultado.getString("apellidos")+",";
                        registro+=resultado.getString("correo")+",";
                        registro+=resultado.getString("status")+",";
                        registro+=resultado.getString("invitacion")+",";
                        registro+=resultado.getString("ciudadelas")+",";
                    }
         
                }
            }
            cnx.close();
            return registro;
        } 
}
