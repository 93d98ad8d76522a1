/*
 * Stand-in for the fleet-tracking back end, which holds the fleet and sends the vehicles their
 * commands. It answers the routes of CertisatWebService on a loopback port, computing every answer
 * from a data file (stubs/data/fleet.json): users with their passwords, companies, fleets,
 * vehicles and routes. Start it from the command line with `FleetServer [port] [data file]`, or
 * from a test with start(port, data) and stop().
 */
package fleetserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FleetServer {

    private static final Pattern EMPRESA_ROUTE = Pattern.compile("/api/me/empresa/(\\d+)/(flota|vehiculo)");
    private static final Pattern VEHICULO_ROUTE = Pattern.compile("/api/me/vehiculo/(\\d+)/(abrir|cerrar|bloquear|desbloquear|destinar)");
    private static final Map<String, String> COMMAND_NAMES = Map.of(
            "abrir", "Abrir Puertas", "cerrar", "Cerrar Puertas", "bloquear", "Bloquear", "desbloquear", "Desbloquear");

    private final HttpServer server;
    private JsonObject data;
    /** access token to [username, expiry in epoch ms]; refresh token to username */
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private FleetServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FleetServer start(int port, JsonObject data) throws IOException {
        return new FleetServer(port, data);
    }

    public static JsonObject readData(Reader reader) {
        return new JsonParser().parse(reader).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/data/fleet.json";
        try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
            FleetServer fleetServer = start(port, readData(reader));
            System.out.println("Fleet server at " + fleetServer.baseUrl());
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Replaces the data and forgets every token issued, as a restarted server would.
     */
    public synchronized void reset(JsonObject newData) {
        data = newData;
        accessTokens.clear();
        refreshTokens.clear();
    }

    /**
     * The data that the server answers from; changes made under a lock on this server show in
     * its next answers.
     */
    public JsonObject data() {
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            try (InputStream body = exchange.getRequestBody()) {
                params.putAll(parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/oauth/token") && exchange.getRequestMethod().equals("POST")) {
                token(exchange, params);
                return;
            }
            JsonObject usuario = userOf(params.get("access_token"));
            if (usuario == null) {
                send(exchange, 401, error("invalid_token"));
                return;
            }
            Matcher empresaRoute = EMPRESA_ROUTE.matcher(path);
            Matcher vehiculoRoute = VEHICULO_ROUTE.matcher(path);
            if (path.equals("/api/me")) {
                JsonObject me = usuario.deepCopy();
                me.remove("password");
                me.remove("empresas");
                send(exchange, 200, me);
            } else if (path.equals("/api/me/empresa")) {
                JsonArray empresas = new JsonArray();
                for (JsonElement empresa : data.getAsJsonArray("empresas")) {
                    if (usuario.getAsJsonArray("empresas").contains(empresa.getAsJsonObject().get("id"))) {
                        empresas.add(empresa);
                    }
                }
                send(exchange, 200, empresas);
            } else if (path.equals("/api/me/acceptagreement")) {
                usuario.addProperty("verTerminosCondiciones", params.get("version"));
                usuario.remove("newVerTerminosCondicion");
                send(exchange, 200, new JsonObject());
            } else if (empresaRoute.matches()) {
                JsonElement idEmpresa = new JsonParser().parse(empresaRoute.group(1));
                if (!usuario.getAsJsonArray("empresas").contains(idEmpresa)) {
                    send(exchange, 403, error("forbidden"));
                    return;
                }
                JsonArray found = new JsonArray();
                for (JsonElement item : data.getAsJsonArray(empresaRoute.group(2) + "s")) {
                    if (item.getAsJsonObject().get("idEmpresa").equals(idEmpresa)) {
                        found.add(item);
                    }
                }
                send(exchange, 200, found);
            } else if (vehiculoRoute.matches()) {
                vehiculoCommand(exchange, usuario, vehiculoRoute.group(1), vehiculoRoute.group(2));
            } else {
                send(exchange, 404, error("not_found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String credentials = data.get("clientId").getAsString() + ":" + data.get("clientSecret").getAsString();
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        String username;
        if ("password".equals(params.get("grant_type"))) {
            JsonObject usuario = findUser(params.get("username"));
            if (usuario == null || !usuario.get("password").getAsString().equals(params.get("password"))) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            username = params.get("username");
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            username = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
            if (username == null) {
                send(exchange, 401, error("invalid_grant"));
                return;
            }
        } else {
            send(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        long expiresIn = data.get("expiresIn").getAsLong();
        JsonObject token = new JsonObject();
        token.addProperty("access_token", UUID.randomUUID().toString());
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", expiresIn);
        accessTokens.put(token.get("access_token").getAsString(),
                new Object[]{username, System.currentTimeMillis() + expiresIn * 1000});
        refreshTokens.put(token.get("refresh_token").getAsString(), username);
        send(exchange, 200, token);
    }

    private void vehiculoCommand(HttpExchange exchange, JsonObject usuario, String id, String command) throws IOException {
        JsonObject vehiculo = null;
        for (JsonElement item : data.getAsJsonArray("vehiculos")) {
            JsonObject candidate = item.getAsJsonObject();
            if (candidate.get("id").getAsString().equals(id) && usuario.getAsJsonArray("empresas").contains(candidate.get("idEmpresa"))) {
                vehiculo = candidate;
            }
        }
        if (vehiculo == null) {
            send(exchange, 404, error("not_found"));
            return;
        }
        if (command.equals("destinar")) {
            JsonArray ruta = new JsonArray();
            JsonElement puntos = data.getAsJsonObject("rutas").get(id);
            if (puntos != null) {
                for (JsonElement punto : puntos.getAsJsonArray()) {
                    JsonObject conVehiculo = punto.getAsJsonObject().deepCopy();
                    conVehiculo.add("idVehiculo", vehiculo.get("id"));
                    ruta.add(conVehiculo);
                }
            }
            JsonObject response = new JsonObject();
            response.add("ruta", ruta);
            send(exchange, 200, response);
            return;
        }
        if (command.equals("bloquear") || command.equals("desbloquear")) {
            vehiculo.addProperty("bloqueado", command.equals("bloquear"));
        }
        // Nothing is sent to any vehicle; only the reply is built, and only block and unblock
        // change the stored vehicle.
        JsonObject accion = new JsonObject();
        accion.addProperty("mensaje", "Comando " + COMMAND_NAMES.get(command) + " enviado al vehículo " + vehiculo.get("placa").getAsString());
        send(exchange, 200, accion);
    }

    private JsonObject userOf(String accessToken) {
        Object[] entry = accessToken == null ? null : accessTokens.get(accessToken);
        if (entry == null || System.currentTimeMillis() >= (Long) entry[1]) {
            return null;
        }
        return findUser((String) entry[0]);
    }

    private JsonObject findUser(String username) {
        for (JsonElement usuario : data.getAsJsonArray("usuarios")) {
            if (usuario.getAsJsonObject().get("username").getAsString().equals(username)) {
                return usuario.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JsonObject error(String error) {
        JsonObject object = new JsonObject();
        object.addProperty("error", error);
        return object;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
