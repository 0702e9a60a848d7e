/*
 * Tests the service end to end by starting the real Thrift server once on a background thread and
 * sending it text commands and logins over a socket. Before each test, the tables are emptied and
 * reseeded through JDBC, and a new client connection is opened. Helpers insert residents, visitors
 * and invitations with fixed ids and one shared hash. Each test then compares the service's
 * replies, and the rows it wrote, with exact strings built from those values.
 */
package distribuidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Thrift.Servidor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

/** Calls the running service over Thrift, as a client does, against the qr_app database of setup-db.sh. */
public class MicroservicioTest {
    /**
     * Cost 4 is the lowest bcrypt work factor, so the hash is quick to build. It hashes "secreto",
     * which is why logins with that password succeed.
     */
    static final String HASH = BCrypt.hashpw("secreto", BCrypt.gensalt(4));
    static final String RESIDENTE = "0991234567";
    static final String VISITANTE = "0987654321";
    /**
     * One shared instance, so the tests and the server agree on the port.
     */
    static final Comunicacion SERVICIO = new Comunicacion();
    TSocket socket;
    Servidor.Client cliente;

    @BeforeClass
    public static void iniciar() {
        // Runs once for the whole class; serve() blocks, so the server needs its own thread.
        new Thread(SERVICIO).start();
    }

    @Before
    public void conectar() throws Exception {
        // Every test starts from these five empty tables, so rows from one test never reach the
        // next.
        for (String tabla : new String[] {"ciudadelas", "info_residentes", "info_visitantes", "info_invitaciones_norm", "info_invitaciones"})
            sql("DELETE FROM " + tabla);
        // Tests pass Norte as id 1 and Sur as id 2, and the service replies with these names.
        sql("INSERT INTO ciudadelas (id, ciudadelas) VALUES (1, 'Norte'), (2, 'Sur')");
        // The server thread may not be listening yet. Opening is tried up to 51 times, 200 ms
        // apart (about 10 s), and the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                socket = new TSocket("localhost", SERVICIO.puerto);
                socket.open();
                break;
            } catch (Exception ex) {
                if (i == 50) throw ex;
                Thread.sleep(200);
            }
        }
        cliente = new Servidor.Client(new TBinaryProtocol(socket));
    }

    @After
    public void cerrar() {
        socket.close();
    }

    static Connection bd() throws Exception {
        BaseDatos base = new BaseDatos();
        return DriverManager.getConnection(base.base, base.usuarioA, base.clave);
    }

    static PreparedStatement preparar(Connection cnx, String comando, Object... valores) throws Exception {
        PreparedStatement consulta = cnx.prepareStatement(comando);
        // JDBC parameters are numbered from 1, so valores[0] binds to parameter 1.
        for (int i = 0; i < valores.length; i++) consulta.setObject(i + 1, valores[i]);
        return consulta;
    }

    static void sql(String comando, Object... valores) throws Exception {
        try (Connection cnx = bd()) {
            preparar(cnx, comando, valores).executeUpdate();
        }
    }

    /**
     * Joins the first column of every row, each followed by ";". For example, rows Norte and Sur
     * give "Norte;Sur;", and no rows give "".
     */
    static String leer(String consulta, Object... valores) throws Exception {
        try (Connection cnx = bd()) {
            ResultSet resultado = preparar(cnx, consulta, valores).executeQuery();
            String texto = "";
            while (resultado.next()) texto += resultado.getString(1) + ";";
            return texto;
        }
    }

    static int conexiones() throws Exception {
        // Reads the server's count of open client connections and strips the ";" that leer
        // appends. The query's own connection is counted on both sides of any comparison.
        return Integer.parseInt(leer("SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME='THREADS_CONNECTED'").replace(";", ""));
    }

    static void residente(int ciudadela) throws Exception {
        // Positional insert, so values must follow the table's column order; the ciudadela id is
        // the second-to-last value.
        sql("INSERT INTO info_residentes VALUES (?, 'Ana', 'Perez', 'ana@x.ec', 'P', 'N', 'N', ?, ?, now())", RESIDENTE, HASH, ciudadela);
    }

    static void visitante() throws Exception {
        sql("INSERT INTO info_visitantes (id, nombres, apellidos, contrasena) VALUES (?, 'Luis', 'Mora', ?)", VISITANTE, HASH);
    }

    /** An invitation from RESIDENTE to VISITANTE in a ciudadela, from and to so many hours from now. */
    static void invitado(int desde, int hasta, int ciudadela) throws Exception {
        sql("INSERT INTO info_invitaciones (id_residente, id_visitante, fecha_inicio, fecha_hasta, id_ciudadela) VALUES (?, ?, ?, ?, ?)",
            RESIDENTE, VISITANTE, hora(desde), hora(hasta), ciudadela);
    }

    static String hora(int horas) {
        // Second precision and this layout let the expected strings match the datetimes read back
        // with concat_ws.
        return LocalDateTime.now().plusHours(horas).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    String invitacionR(String desde, String hasta) throws Exception {
        // Builds the comma-separated invitacionR command: resident, visitor, names, email, start,
        // end and the ciudadela by name.
        return cliente.registro("invitacionR," + RESIDENTE + "," + VISITANTE + ",Luis,Mora,luis@x.ec," + desde + "," + hasta + ",Norte");
    }

    @Test
    public void listaLasCiudadelas() throws Exception {
        assertEquals("Norte;Sur;", cliente.registro("ciudadela"));
    }

    @Test
    public void listaLasCiudadelasDeUnResidente() throws Exception {
        residente(2);
        assertEquals("Sur;", cliente.registro("ciudadelas," + RESIDENTE));
    }

    @Test
    public void daElRegistroDeUnResidenteYDeUnVisitante() throws Exception {
        residente(1);
        visitante();
        // A resident is found only under a ciudadela they belong to; Sur gives "". A visitor is
        // looked up with Visitante in place of a ciudadela.
        assertEquals(RESIDENTE + ",Ana,Perez,ana@x.ec,P,N,Norte,", cliente.registro("usuario," + RESIDENTE + ",Norte"));
        assertEquals("", cliente.registro("usuario," + RESIDENTE + ",Sur"));
        assertEquals(VISITANTE + ",Luis,Mora,A,Visitante,", cliente.registro("usuario," + VISITANTE + ",Visitante"));
    }

    @Test
    public void registraUnResidenteUnaVezPorCiudadela() throws Exception {
        String registro = "registro,Ana,Perez,ana@x.ec," + HASH + "," + RESIDENTE + ",";
        assertEquals("true", cliente.registro(registro + "Norte"));
        // The count taken here shows that a refused duplicate leaves no extra database connection
        // open.
        int abiertas = conexiones();
        assertEquals("false", cliente.registro(registro + "Norte"));
        assertEquals(abiertas, conexiones());
        assertEquals("true", cliente.registro(registro + "Sur"));
        assertEquals("Ana,Perez,ana@x.ec,P,1;Ana,Perez,ana@x.ec,P,2;",
            leer("SELECT concat_ws(',', nombres, apellidos, correo, status, id_ciudadela) FROM info_residentes WHERE id=? ORDER BY id_ciudadela", RESIDENTE));
        // Login returns one entry per ciudadela; the leading 0 marks a resident.
        assertEquals("0," + RESIDENTE + ",Norte;0," + RESIDENTE + ",Sur;", cliente.login(RESIDENTE, "secreto"));
    }

    @Test
    public void registraUnVisitanteUnaVez() throws Exception {
        String registro = "registroV,Luis,Mora," + VISITANTE + "," + HASH;
        assertEquals("true", cliente.registro(registro));
        int abiertas = conexiones();
        assertEquals("false", cliente.registro(registro));
        assertEquals(abiertas, conexiones());
        assertEquals("Luis,Mora,A;", leer("SELECT concat_ws(',', nombres, apellidos, status) FROM info_visitantes WHERE id=?", VISITANTE));
    }

    @Test
    public void guardaUnaInvitacion() throws Exception {
        // This command carries no visitor id; Sur is stored as ciudadela id 2 in
        // info_invitaciones_norm.
        assertEquals("true", cliente.registro("invitacion," + RESIDENTE + ",Luis,Mora,luis@x.ec,Sur"));
        assertEquals(RESIDENTE + ",Luis,Mora,luis@x.ec,2;",
            leer("SELECT concat_ws(',', id_residente, nombres, apellidos, correo, id_ciudadela) FROM info_invitaciones_norm"));
    }

    @Test
    public void guardaUnaInvitacionConFechas() throws Exception {
        String desde = hora(1), hasta = hora(5);
        assertEquals("true", invitacionR(desde, hasta));
        assertEquals(RESIDENTE + "," + VISITANTE + ",Luis,Mora,luis@x.ec," + desde + "," + hasta + ",A,1;",
            leer("SELECT concat_ws(',', id_residente, id_visitante, nombres, apellidos, correo, fecha_inicio, fecha_hasta, status, id_ciudadela) FROM info_invitaciones"));
    }

    @Test
    public void rechazaUnaInvitacionMientrasOtraNoTermina() throws Exception {
        invitado(-2, 2, 1);
        // The invitation from two hours ago to two hours ahead is still running, so a new one is
        // refused.
        assertEquals("false", invitacionR(hora(1), hora(5)));
        sql("UPDATE info_invitaciones SET fecha_hasta = now() - INTERVAL 1 HOUR");
        assertEquals("true", invitacionR(hora(1), hora(5)));
        // Once the first invitation ends, the new one is accepted and the ended one is stored as
        // I.
        assertEquals("I;A;", leer("SELECT status FROM info_invitaciones ORDER BY id_table"));
    }

    @Test
    public void entraUnResidenteSoloConSuClave() throws Exception {
        residente(1);
        assertEquals("0," + RESIDENTE + ",Norte;", cliente.login(RESIDENTE, "secreto"));
        // A wrong password and an unknown id both give an empty reply, not an error.
        assertEquals("", cliente.login(RESIDENTE, "otra"));
        assertEquals("", cliente.login("099123", "secreto"));
    }

    @Test
    public void entraUnVisitante() throws Exception {
        visitante();
        assertEquals("1," + VISITANTE + ",Visitante;", cliente.login(VISITANTE, "secreto"));
    }

    @Test
    public void listaLasInvitacionesDeUnVisitante() throws Exception {
        residente(1);
        residente(2);
        invitado(-1, 3, 1);
        invitado(2, 4, 2);
        invitado(-3, -1, 1);
        // The three invitations are current in Norte, future in Sur, and ended in Norte. Only the
        // first two are listed, as Activa and No Activa, and the matches accept either order. The
        // ended one is stored with status I.
        String lista = cliente.login(VISITANTE, "Visitante");
        assertEquals(lista, 2, lista.split(";").length);
        assertTrue(lista, lista.matches("(.*;)?Norte,Ana Perez,[^;]*,Activa," + RESIDENTE + ";.*"));
        assertTrue(lista, lista.matches("(.*;)?Sur,Ana Perez,[^;]*,No Activa," + RESIDENTE + ";.*"));
        assertEquals("A;A;I;", leer("SELECT status FROM info_invitaciones ORDER BY id_table"));
    }
}
