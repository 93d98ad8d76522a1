/*
 * Room entity for one route point of a vehicle: its coordinates, address and arrival time, tied to
 * the vehicle only through the idVehiculo column.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A point of a vehicle's route; the points of a vehicle are read back in the order they were
 * stored.
 */
@Entity
public class Ruta {

    /**
     * Room assigns the next id when a point is inserted with id 0, so ids rise in insertion order
     * and CertisatDao.loadRuta, which sorts by id, returns points as they were stored.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * Boxed, so a point may carry no vehicle; loadRuta matches on this column.
     */
    private Integer idVehiculo;
    private Double latitude;
    private Double longitude;
    private String direccion;
    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String fechaLlegada;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getIdVehiculo() {
        return idVehiculo;
    }

    public void setIdVehiculo(Integer idVehiculo) {
        this.idVehiculo = idVehiculo;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getFechaLlegada() {
        return fechaLlegada;
    }

    public void setFechaLlegada(String fechaLlegada) {
        this.fechaLlegada = fechaLlegada;
    }
}
