/*
 * Declares the Retrofit HTTP interface for the backend, with every call returning an RxJava Single
 * or Completable. The two token endpoints post form-encoded credentials with the client
 * credentials in the Authorization header. Every other endpoint is a GET under api/me that passes
 * the access token as a query parameter.
 */
package pe.com.zalmerix.certisat.service.ws;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import pe.com.zalmerix.certisat.domain.Accion;
import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Flota;
import pe.com.zalmerix.certisat.domain.RutaResponse;
import pe.com.zalmerix.certisat.domain.Token;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.Vehiculo;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CertisatWebService {
	@FormUrlEncoded
	@POST("oauth/token?grant_type=password")
	Single<Token> authenticate(@Field("username") String username, @Field("password") String password, @Header("Authorization") String clientCredentials);

	/**
	 * Trades a refresh token for a new Token, with the same client credentials header as
	 * authenticate.
	 */
	@FormUrlEncoded
	@POST("oauth/token?grant_type=refresh_token")
	Single<Token> refreshToken(@Field("refresh_token") String refreshToken, @Header("Authorization") String clientCredentials);

	@GET("api/me")
	Single<Usuario> me(@Query("access_token") String accessToken);

	@GET("api/me/empresa")
	Single<List<Empresa>> loadEmpresas(@Query("access_token") String accessToken);

	/**
	 * idEmpresa is substituted into the {idEmpresa} path segment; the same pattern applies to
	 * idVehiculo below.
	 */
	@GET("api/me/empresa/{idEmpresa}/flota")
	Single<List<Flota>> loadFlotas(@Path("idEmpresa") Integer idEmpresa, @Query("access_token") String accessToken);

	@GET("api/me/empresa/{idEmpresa}/vehiculo")
	Single<List<Vehiculo>> loadVehiculos(@Path("idEmpresa") Integer idEmpresa, @Query("access_token") String accessToken);

	/**
	 * The four door and lock actions share one shape: a vehicle id in the path and an Accion
	 * result.
	 */
	@GET("api/me/vehiculo/{idVehiculo}/cerrar")
	Single<Accion> cerrarPuertasVehiculo(@Path("idVehiculo") Integer idVehiculo, @Query("access_token") String accessToken);

	@GET("api/me/vehiculo/{idVehiculo}/abrir")
	Single<Accion> abrirPuertasVehiculo(@Path("idVehiculo") Integer idVehiculo, @Query("access_token") String accessToken);

	@GET("api/me/vehiculo/{idVehiculo}/bloquear")
	Single<Accion> bloquearVehiculo(@Path("idVehiculo") Integer idVehiculo, @Query("access_token") String accessToken);

	@GET("api/me/vehiculo/{idVehiculo}/desbloquear")
	Single<Accion> desbloquearVehiculo(@Path("idVehiculo") Integer idVehiculo, @Query("access_token") String accessToken);

	@GET("api/me/vehiculo/{idVehiculo}/destinar")
	Single<RutaResponse> obtenerRuta(@Path("idVehiculo") Integer idVehiculo, @Query("access_token") String accessToken);

	/**
	 * Completable signals only completion or error; any response body is not read.
	 */
	@GET("api/me/acceptagreement")
	Completable acceptAgreement(@Query("access_token") String accessToken, @Query("version") String version);
}
