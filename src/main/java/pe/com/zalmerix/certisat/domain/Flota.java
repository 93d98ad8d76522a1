/*
 * Room entity for a fleet, keyed by a non-null Integer id with a description, stored and cleared
 * as a whole list by CertisatDao.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class Flota {

    @PrimaryKey
    @NonNull
    private Integer id;
    private String descripcion;

    public Flota() {
    }

    /**
     * Room builds rows through the no-argument constructor; this one is for code, and boxes its
     * int id.
     */
    @Ignore
    public Flota(int id, String descripcion) {
        this.id = id;
        this.descripcion = descripcion;
    }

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
