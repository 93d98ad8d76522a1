/*
 * Holds one position report: coordinates, address, transmission time, speed and heading. Gson
 * fills it from JSON keys such as latitude, longitude and velocidadRecorrido, and Room embeds it
 * in Vehiculo's row. Formatted strings and a cached map LatLng are derived from the fields on
 * request.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.room.Ignore;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

public class Ubicacion {

    @SerializedName("latitude")
    private Double latitud;
    @SerializedName("longitude")
    private Double longitud;

    private String direccion;

    private Date fechaTransmision;

    @SerializedName("velocidadRecorrido")
    private Double velocidad;

    private Double grados;

    /**
     * Room leaves this out of the table; it only caches the LatLng that getPosition builds.
     */
    @Ignore
    private LatLng position;

    public Double getVelocidad() {
        return velocidad;
    }

    public void setVelocidad(Double velocidad) {
        this.velocidad = velocidad;
    }

    public Ubicacion() {
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public Date getFechaTransmision() {
        return fechaTransmision;
    }

    public void setFechaTransmision(Date fechaTransmision) {
        this.fechaTransmision = fechaTransmision;
    }

    public boolean isValid() {
        // A point counts as valid only when neither coordinate is exactly 0.0. A null latitude or
        // longitude is unboxed for the comparison and throws NullPointerException.
        return latitud != 0.0 && longitud != 0.0;
    }

    public String getFechaTransmisionString() {
        // Prints date then time in yyyy-MM-dd HH:mm:ss form, with %< reusing the same argument; a
        // null time gives "".
        return fechaTransmision != null ? String.format(Locale.US, "%tF %<tT", fechaTransmision) : "";
    }

    public String getVelocidadString() {
        // Rounds to whole km/h, e.g. 42.6 becomes "43 km/h"; a null speed gives "".
        return velocidad != null ? String.format(Locale.US, "%.0f km/h", velocidad) : "";
    }

    public LatLng getPosition() {
        // Built once from the coordinates at that moment, so later setLatitud or setLongitud calls
        // do not change the cached LatLng.
        if (position == null) {
            position = new LatLng(latitud, longitud);
        }
        return position;
    }

    public Double getGrados() {
        return grados;
    }

    public void setGrados(Double grados) {
        this.grados = grados;
    }
}
