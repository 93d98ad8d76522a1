/*
 * Defines the Room database over the six entity tables at schema version 1, together with the type
 * converters Room applies to its columns. newInstance opens the database file by name, and getDao
 * hands out the generated CertisatDao through which reads and writes go. Dates are stored as epoch
 * milliseconds and Opcion lists as JSON text, both through static methods of this same class,
 * which the TypeConverters annotation names.
 */
package pe.com.zalmerix.certisat.service.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Flota;
import pe.com.zalmerix.certisat.domain.Opcion;
import pe.com.zalmerix.certisat.domain.Ruta;
import pe.com.zalmerix.certisat.domain.Token;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.Vehiculo;

/**
 * The app's database; it also holds the converters of the column types that SQLite lacks.
 */
@Database(entities = {Token.class, Usuario.class, Empresa.class, Flota.class, Vehiculo.class, Ruta.class},
        version = 1, exportSchema = false)
@TypeConverters(CertisatDaoFactory.class)
public abstract class CertisatDaoFactory extends RoomDatabase {

    private static final String DATABASE_NAME = "certisat.db";
    // One Gson instance shared by the static converters; Gson is thread-safe, so Room may call
    // them from any thread.
    private static final Gson GSON = new Gson();

    // Each call builds a new database object over the same certisat.db file.
    public static CertisatDaoFactory newInstance(Context context) {
        return Room.databaseBuilder(context, CertisatDaoFactory.class, DATABASE_NAME).build();
    }

    public abstract CertisatDao getDao();

    // A null Date stays null; otherwise it becomes its epoch milliseconds, so the epoch itself
    // maps to 0L and back.
    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long time) {
        return time == null ? null : new Date(time);
    }

    @TypeConverter
    public static String fromOpciones(List<Opcion> opciones) {
        return GSON.toJson(opciones);
    }

    @TypeConverter
    public static List<Opcion> toOpciones(String json) {
        // The anonymous TypeToken subclass keeps the List<Opcion> element type, which erasure
        // would lose, so elements come back as Opcion rather than generic maps.
        return GSON.fromJson(json, new TypeToken<List<Opcion>>() { }.getType());
    }
}
