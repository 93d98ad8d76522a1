/*
 * Represents the signed-in user both as a Room row and as the JSON body returned by the web
 * service's me call. It carries names, options, terms-of-use versions and text, and the company
 * and fleet choices. Every instance starts with its key set to ID, and the repository loads,
 * replaces and deletes the user by that key. Company and fleet choices are kept locally and
 * carried over onto each fresh server copy by the repository.
 */
package pe.com.zalmerix.certisat.domain;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Entity
public class Usuario {

    /**
     * Fixed key of the user row; even a bare new Usuario() carries it, which is how deleteUsuario
     * identifies the row.
     */
    public static final Integer ID = 1;

    @PrimaryKey
    @NonNull
    private Integer id = ID;
    private String username;
    private String nombres;
    private String apellidoPaterno;
    private String apellidoMaterno;
    private List<Opcion> opciones;
    private String active;

    /**
     * Filled from verTerminosCondiciones; acceptAgreement sends this value to the server before
     * saving the user.
     */
    @SerializedName("verTerminosCondiciones")
    private String agreementVersionAccepted;

    /**
     * Filled from the JSON key newVerTerminosCondicion rather than the field name.
     */
    @SerializedName("newVerTerminosCondicion")
    private String newAgreementVersion;

    @SerializedName("textTerminos")
    private String agreementText;

    /**
     * Starts at -1 rather than null. fetchUsuario copies the stored value onto each freshly
     * fetched user, so a new install carries -1.
     */
    private Integer idFlota = -1;

    private Integer idEmpresa;

    /**
     * Company chosen locally. fetchUsuario keeps a stored non-null value and otherwise seeds it
     * from idEmpresa, and fetchUsuarioData loads fleets and vehicles for it.
     */
    private Integer empresaSelected;

    public Usuario() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getApellidoPaterno() {
        return apellidoPaterno;
    }

    public void setApellidoPaterno(String apellidoPaterno) {
        this.apellidoPaterno = apellidoPaterno;
    }

    public String getApellidoMaterno() {
        return apellidoMaterno;
    }

    public void setApellidoMaterno(String apellidoMaterno) {
        this.apellidoMaterno = apellidoMaterno;
    }

    public List<Opcion> getOpciones() {
        return opciones;
    }

    public void setOpciones(List<Opcion> opciones) {
        this.opciones = opciones;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getAgreementVersionAccepted() {
        return agreementVersionAccepted;
    }

    public void setAgreementVersionAccepted(String agreementVersionAccepted) {
        this.agreementVersionAccepted = agreementVersionAccepted;
    }

    public String getNewAgreementVersion() {
        return newAgreementVersion;
    }

    public void setNewAgreementVersion(String newAgreementVersion) {
        this.newAgreementVersion = newAgreementVersion;
    }

    public String getAgreementText() {
        return agreementText;
    }

    public void setAgreementText(String agreementText) {
        this.agreementText = agreementText;
    }

    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public Integer getIdFlota() {
        return idFlota;
    }

    public void setIdFlota(Integer idFlota) {
        this.idFlota = idFlota;
    }

    public Integer getEmpresaSelected() {
        return empresaSelected;
    }

    public void setEmpresaSelected(Integer empresaSelected) {
        this.empresaSelected = empresaSelected;
    }

    @Override
    public String toString() {
        // Leaves out the id, the agreement text and the fleet and company fields.
        return "Usuario{" +
                "username='" + username + '\'' +
                ", nombres='" + nombres + '\'' +
                ", apellidoPaterno='" + apellidoPaterno + '\'' +
                ", apellidoMaterno='" + apellidoMaterno + '\'' +
                ", opciones=" + opciones +
                ", active='" + active + '\'' +
                ", agreementVersionAccepted='" + agreementVersionAccepted + '\'' +
                ", newAgreementVersion='" + newAgreementVersion + '\'' +
                '}';
    }

    public String getNombreCompleto() {
        // Trims after each join so a missing part leaves no stray space. Example: "N", "P", ""
        // becomes "N P " and then "N P"; "", "P", "M" becomes "P M". A null part appears as the
        // text "null".
        return ((nombres + " " + apellidoPaterno).trim() + " " + apellidoMaterno).trim();
    }
}
