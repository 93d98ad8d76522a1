package pe.com.zalmerix.certisat.domain;

/**
 * The server's answer to a command sent to a vehicle.
 */
public class Accion {

    /**
     * The reply's text, as sent by the server; null until set.
     */
    private String mensaje;

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
