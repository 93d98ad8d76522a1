package pe.com.zalmerix.certisat.domain;

import java.util.List;

/**
 * A user, one vehicle and that vehicle's route, as combined for the vehicle's details.
 */
public class UsuarioVehiculoRuta {

    private final Usuario usuario;
    private final Vehiculo vehiculo;
    private final List<Ruta> ruta;

    /**
     * Keeps the given list itself, so later changes to that list show here. Any argument may be
     * null.
     */
    public UsuarioVehiculoRuta(Usuario usuario, Vehiculo vehiculo, List<Ruta> ruta) {
        this.usuario = usuario;
        this.vehiculo = vehiculo;
        this.ruta = ruta;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public Vehiculo getVehiculo() {
        return vehiculo;
    }

    public List<Ruta> getRuta() {
        return ruta;
    }
}
