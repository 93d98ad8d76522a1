/*
 * Holds only a brand description, with a getter and setter and no Room mapping.
 */
package pe.com.zalmerix.certisat.domain;

public class Marca {

    private String descripcion;

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
