/*
 * Plain holder for an option id and its state text, used as an entry in Usuario's option list.
 */
package pe.com.zalmerix.certisat.domain;

public class Opcion {

    private Integer idOpcion;
    private String estOpcion;

    public Integer getIdOpcion() {
        return idOpcion;
    }

    public void setIdOpcion(Integer idOpcion) {
        this.idOpcion = idOpcion;
    }

    public String getEstOpcion() {
        return estOpcion;
    }

    public void setEstOpcion(String estOpcion) {
        this.estOpcion = estOpcion;
    }

    @Override
    public String toString() {
        // Quotes the state but not the id, so a missing state prints as 'null' inside quotes.
        return "Opcion{" +
                "idOpcion=" + idOpcion +
                ", estOpcion='" + estOpcion + '\'' +
                '}';
    }
}
