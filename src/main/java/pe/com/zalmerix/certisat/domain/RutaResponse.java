/*
 * Wraps the list of route points under the key ruta, as one response object.
 */
package pe.com.zalmerix.certisat.domain;

import java.util.List;

public class RutaResponse {

    private List<Ruta> ruta;

    public List<Ruta> getRuta() {
        return ruta;
    }

    public void setRuta(List<Ruta> ruta) {
        this.ruta = ruta;
    }
}
