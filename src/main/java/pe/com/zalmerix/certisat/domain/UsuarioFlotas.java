/*
 * Immutable pairing of a user with a fleet list, passed around as one value; the list reference is
 * kept exactly as given.
 */
package pe.com.zalmerix.certisat.domain;

import java.util.List;

public class UsuarioFlotas {

    private final List<Flota> flotas;
    private final Usuario usuario;

    public UsuarioFlotas(List<Flota> flotas, Usuario usuario) {
        this.flotas = flotas;
        this.usuario = usuario;
    }

    public List<Flota> getFlotas() {
        return flotas;
    }

    public Usuario getUsuario() {
        return usuario;
    }
}
