/*
 * Holds a model description and its brand, and builds a display label from whichever of the two is
 * set.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.room.Embedded;

public class Modelo {

    private String descripcion;
    /**
     * Room stores the brand's columns inline in the owning table, each prefixed "marca_", so no
     * separate brand table or join is needed.
     */
    @Embedded(prefix = "marca_")
    private Marca marca;

    public Modelo() {
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Marca getMarca() {
        return marca;
    }

    public void setMarca(Marca marca) {
        this.marca = marca;
    }

    public String getDisplayName() {
        // Joins both as "brand - description". When only one is set it returns that one, and when
        // neither is set it returns an empty string instead of null.
        if (marca != null && descripcion != null) {
            return marca.getDescripcion() + " - " + descripcion;
        } else {
            return descripcion != null ? descripcion : marca != null ? marca.getDescripcion() : "";
        }
    }
}
