/*
 * Runs a Thrift server for the Servidor interface, with a Microservicio handling the calls on a
 * pool of threads, on whatever thread calls run.
 */
package distribuidos;

import Thrift.Servidor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class Comunicacion implements Runnable {
    /**
     * The test client reads this port to connect, so both sides always use the same value.
     */
    int puerto = 9090;

    @Override
    public void run() {
        try {
            TServerSocket socket = new TServerSocket(puerto);
            Servidor.Processor<Microservicio> processor = new Servidor.Processor<>(new Microservicio());
            TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
            System.out.println("Servidor escuchando en el puerto " + puerto);
            // serve() blocks while the server runs, so run does not return until it stops; a port
            // that cannot be bound throws first and is only logged.
            server.serve();
        } catch (TTransportException ex) {
            Logger.getLogger(Comunicacion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
