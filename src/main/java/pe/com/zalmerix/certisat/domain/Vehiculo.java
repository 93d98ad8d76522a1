/*
 * Describes a vehicle that is both a Room row and a map cluster marker. Room flattens its model,
 * the model's brand and its current location into its own table through prefixed embedded fields.
 * The clustering library reads its position, title and snippet. The position is derived lazily
 * from the current location and cached, and display text and a yes/no string resource id are
 * computed from the fields.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

import pe.com.zalmerix.certisat.R;

@Entity
public class Vehiculo implements ClusterItem {

    //region Properties

    @PrimaryKey
    @NonNull
    private Integer id;
    private String nombre;
    private String placa;
    @SerializedName("fechaUltimaTransmision")
    private Date fechaUltimaTransmision;
    /**
     * Nested prefixes add up, so the brand's columns appear as modelo_marca_... beside
     * modelo_descripcion.
     */
    @Embedded(prefix = "modelo_")
    private Modelo modelo;
    private Boolean bloqueado;
    private Integer idFlota;
    private Integer situacion;
    @Embedded(prefix = "ubicacion_")
    private Ubicacion ubicacionActual;

    private Integer tipo;

    private Integer estadoMantenimiento;

    //endregion

    @Ignore
    private LatLng position;

    //region Getters and Setters

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public Date getFechaUltimaTransmision() {
        return fechaUltimaTransmision;
    }

    public void setFechaUltimaTransmision(Date fechaUltimaTransmision) {
        this.fechaUltimaTransmision = fechaUltimaTransmision;
    }

    public Modelo getModelo() {
        return modelo;
    }

    public void setModelo(Modelo modelo) {
        this.modelo = modelo;
    }

    public Boolean getBloqueado() {
        return bloqueado;
    }

    public void setBloqueado(Boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    public Integer getIdFlota() {
        return idFlota;
    }

    public void setIdFlota(Integer idFlota) {
        this.idFlota = idFlota;
    }

    public Integer getSituacion() {
        return situacion;
    }

    public void setSituacion(Integer situacion) {
        this.situacion = situacion;
    }

    public Ubicacion getUbicacionActual() {
        return ubicacionActual;
    }

    public void setUbicacionActual(Ubicacion ubicacionActual) {
        this.ubicacionActual = ubicacionActual;
    }

    public String getDisplayNombre() {
        // Uses the name only when it has non-blank text: name "Truck 3" with plate "ABC" gives
        // "Truck 3 - ABC", while a null or blank name gives just "ABC".
        return nombre != null && !nombre.trim().isEmpty() ? nombre + " - " + placa : placa;
    }

    @Override
    public LatLng getPosition() {
        // Returns null until a location is set. After the first non-null position is cached, a
        // later setUbicacionActual is not reflected unless setPosition(null) clears the cache.
        if(position == null) {
            if (ubicacionActual != null) {
                position = ubicacionActual.getPosition();
            }
        }
        return position;
    }

    /**
     * Overrides or clears the cached marker position; null makes the next getPosition read the
     * location again.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    @Override
    public String getTitle() {
        return getDisplayNombre();
    }

    @Override
    public String getSnippet() {
        // Requires modelo to be set; the snippet is the model's "brand - description" label.
        return modelo.getDisplayName();
    }

    public int getBloqueadoString() {
        // Returns a string resource id, not text. Only Boolean.TRUE maps to si, so a null flag
        // shows as no.
        return Boolean.TRUE.equals(bloqueado) ? R.string.si : R.string.no;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public Integer getEstadoMantenimiento() {
        return estadoMantenimiento;
    }

    public void setEstadoMantenimiento(Integer estadoMantenimiento) {
        this.estadoMantenimiento = estadoMantenimiento;
    }

    //endregion

    @Override
    public String toString() {
        // Joins id, name and plate with hyphens; null values print as "null".
        return id + "-" + nombre + "-" + placa;
    }
}
