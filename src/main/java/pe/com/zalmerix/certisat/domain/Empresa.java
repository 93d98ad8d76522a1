/*
 * Room entity for a company, keyed by a non-null Integer id with a free-text description;
 * CertisatDao stores the list and joins it with the user's selected company.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Empresa {

    @PrimaryKey
    @NonNull
    private Integer id;
    private String descripcion;

    @NonNull
    public Integer getId() {
        return id;
    }

    public void setId(@NonNull Integer id) {
        this.id = id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
