/*
 * Declares the Room queries for the token, the user row, companies, fleets, vehicles and route
 * points; Room generates their code. Writes are plain void calls that run on the caller's thread,
 * while lists and joined rows are read as Flowables so screens refresh as tables change. The user
 * row drives two joins: the selected company and the fleet filter on vehicles. Routes are swapped
 * as a whole through replaceRuta.
 */
package pe.com.zalmerix.certisat.service.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Flota;
import pe.com.zalmerix.certisat.domain.Ruta;
import pe.com.zalmerix.certisat.domain.Token;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.Vehiculo;

/**
 * The local store. A Single fails when its row is missing; a Flowable emits again whenever a
 * table that it reads changes.
 */
@Dao
public interface CertisatDao {

    @Query("SELECT * FROM Token WHERE id = :id")
    Single<Token> loadToken(Integer id);

    /**
     * REPLACE together with the fixed Token.ID overwrites the one stored token instead of failing
     * on the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertToken(Token token);

    @Delete
    void deleteToken(Token token);

    @Query("SELECT * FROM Usuario WHERE id = :id")
    Single<Usuario> loadUsuarioSingle(Integer id);

    @Query("SELECT * FROM Usuario WHERE id = :id")
    Flowable<Usuario> loadUsuario(Integer id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUsuario(Usuario usuario);

    @Update
    void updateUsuario(Usuario usuario);

    @Delete
    void deleteUsuario(Usuario usuario);

    @Query("SELECT * FROM Empresa")
    Flowable<List<Empresa>> findAllEmpresas();

    /**
     * Emits the company whose id equals the stored user's empresaSelected, so it follows both a
     * change of selection and a refill of Empresa.
     */
    @Query("SELECT Empresa.* FROM Empresa JOIN Usuario ON Empresa.id = Usuario.empresaSelected")
    Flowable<Empresa> findEmpresaActual();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertEmpresas(List<Empresa> empresas);

    @Query("DELETE FROM Empresa")
    void deleteEmpresas();

    @Query("SELECT * FROM Flota")
    Flowable<List<Flota>> findAllFlotas();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFlotas(List<Flota> flotas);

    @Query("DELETE FROM Flota")
    void deleteFlotas();

    /**
     * The vehicles of the fleet that the user selected, or all of them while it is -1.
     */
    @Query("SELECT Vehiculo.* FROM Vehiculo JOIN Usuario"
            + " ON Usuario.idFlota = -1 OR Vehiculo.idFlota = Usuario.idFlota")
    Flowable<List<Vehiculo>> findAllVehiculos();

    @Query("SELECT * FROM Vehiculo WHERE id = :id")
    Flowable<Vehiculo> findVehiculoById(Integer id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertVehiculos(List<Vehiculo> vehiculos);

    @Query("DELETE FROM Vehiculo")
    void deleteVehiculos();

    @Query("SELECT * FROM Ruta WHERE idVehiculo = :idVehiculo ORDER BY id")
    Flowable<List<Ruta>> loadRuta(Integer idVehiculo);

    /**
     * Uses the default ABORT strategy, so a point whose id already exists makes the insert throw;
     * points with id 0 get fresh ids.
     */
    @Insert
    void insertRuta(List<Ruta> ruta);

    /**
     * Clears the points of every vehicle, not only one, so after replaceRuta the table holds only
     * the list just inserted.
     */
    @Query("DELETE FROM Ruta")
    void deleteRutas();

    /**
     * Deletes and inserts in one transaction, so that no reader sees the route empty between them.
     */
    @Transaction
    default void replaceRuta(List<Ruta> ruta) {
        // Deleting first and inserting second leaves exactly the given list; reversed, the new
        // points would be wiped too. If the insert throws, the transaction rolls back and the old
        // route stays.
        deleteRutas();
        insertRuta(ruta);
    }
}
