// Stand-in for the company's HTTP API, which can't be had here: a small server on this machine
// that answers every endpoint ServerAPI names under /modular/api/, computing each answer from the
// posted form and an in-memory state seeded from stubs/apiserver/seed.json. Under /modular/ it
// also serves the images and pages that its answers link, from stubs/apiserver/site/.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApiServer implements HttpHandler {

    private final HttpServer server;
    /** The company, promos, users, deadlines, device tokens and received messages. */
    public JSONObject state;

    private ApiServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/modular/api/", this);
        server.createContext("/modular/", exchange -> {
            File file = new File("stubs/apiserver/site", exchange.getRequestURI().getPath().substring("/modular/".length()));
            byte[] out = "GET".equals(exchange.getRequestMethod()) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html; charset=UTF-8" : "image/png");
            exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /** Starts on the given port, or on a free one for 0. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/modular/api/";
    }

    /** Back to the seed data. */
    public synchronized void reset() throws IOException {
        try {
            state = new JSONObject(new String(Files.readAllBytes(new File("stubs/apiserver/seed.json").toPath()), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath().substring("/modular/api/".length());
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/modular/";
        JSONObject answer;
        try {
            answer = "POST".equals(exchange.getRequestMethod()) ? answer(path, form, site) : null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JSONObject answer(String path, Map<String, String> p, String site) throws JSONException {
        JSONObject company = state.getJSONObject("company");
        JSONObject tokens = state.getJSONObject("tokens");
        boolean knownApp = state.getString("id_app").equals(p.get("id_app"));
        switch (path) {
            case "company": {
                if (!knownApp) return fail("mdcompany", "App sconosciuta");
                JSONObject response = new JSONObject(company.toString());
                response.put("logo", link(site, company.getString("logo")));
                return done("mdcompany", response);
            }
            case "promo-list/": {
                if (!knownApp) return fail("promocontent", "App sconosciuta");
                int valid = find("users", "id_utente", p.get("cliente_id")) != null ? 1 : 0;
                JSONArray promos = state.getJSONArray("promos");
                JSONArray response = new JSONArray();
                for (int i = 0; i < promos.length(); i++) {
                    JSONObject promo = new JSONObject(promos.getJSONObject(i).toString());
                    promo.put("banner_promozione", link(site, promo.getString("banner_promozione")));
                    promo.put("url_evento", link(site, promo.getString("url_evento")));
                    promo.put("scaduta", expired(promo.getString("data_promozione")) ? 1 : 0);
                    promo.put("sos_n", company.getString("sos_n"));
                    promo.put("tel_1", company.getString("telefono_1"));
                    promo.put("usr_valid", valid);
                    response.put(promo);
                }
                return done("promocontent", response);
            }
            case "mapmail":
                return message("sent", "mail", p, knownApp, "name", "email", "subject", "message");
            case "preventivo":
                if (knownApp && "0".equals(p.get("accettoserv")))
                    return fail("resp_prev", "Devi accettare i termini e le condizioni");
                return message("resp_prev", "preventivo", p, knownApp, "anagrafica", "mailprev", "telprev", "testoprev");
            case "autouser/register": {
                String missing = missing(p, "nome", "cognome", "telefono", "email", "targa1");
                if (missing != null) return fail("usereg", "Campo obbligatorio mancante: " + missing);
                if (find("users", "email", p.get("email")) != null) return fail("usereg", "Email gi\u00e0 registrata");
                JSONArray users = state.getJSONArray("users");
                int id = 1;
                for (int i = 0; i < users.length(); i++) id = Math.max(id, users.getJSONObject(i).getInt("id_utente") + 1);
                JSONObject user = new JSONObject().put("id_utente", id).put("nome", p.get("nome"))
                        .put("cognome", p.get("cognome")).put("telefono", p.get("telefono")).put("email", p.get("email"))
                        .put("targhe", new JSONArray().put(p.get("targa1").toUpperCase(Locale.ROOT)));
                users.put(user);
                return done("usereg", new JSONObject().put("id_utente", String.valueOf(id)));
            }
            case "autouser/login": {
                JSONObject user = find("users", "email", p.get("email"));
                if (user == null || p.get("targa") == null
                        || !user.getJSONArray("targhe").toString().contains("\"" + p.get("targa").toUpperCase(Locale.ROOT) + "\""))
                    return fail("usereg", "Email o targa non corretti");
                JSONObject response = plates(user).put("id_utente", user.getString("id_utente"))
                        .put("nome_utente", user.getString("nome")).put("cognome_utente", user.getString("cognome"))
                        .put("telefono_utente", user.getString("telefono")).put("email_utente", user.getString("email"));
                return done("usereg", response);
            }
            case "autouser/edit": {
                JSONObject user = find("users", "id_utente", p.get("idutente"));
                if (user == null) return fail("usereg", "Utente sconosciuto");
                String missing = missing(p, "nome", "cognome", "telefono", "email");
                if (missing != null) return fail("usereg", "Campo obbligatorio mancante: " + missing);
                JSONObject owner = find("users", "email", p.get("email"));
                if (owner != null && owner != user) return fail("usereg", "Email gi\u00e0 registrata");
                user.put("nome", p.get("nome")).put("cognome", p.get("cognome"))
                        .put("telefono", p.get("telefono")).put("email", p.get("email"));
                return done("usereg", new JSONObject().put("id_utente", user.getString("id_utente")));
            }
            case "autouser/targav": {
                JSONObject user = find("users", "id_utente", p.get("id_utente"));
                String plate = p.get("sigla_t") == null ? "" : p.get("sigla_t").toUpperCase(Locale.ROOT);
                if (user == null) return fail("usereg", "Utente sconosciuto");
                if (plate.isEmpty()) return fail("usereg", "Targa mancante");
                JSONArray plates = user.getJSONArray("targhe");
                int at = -1;
                for (int i = 0; i < plates.length(); i++) if (plates.getString(i).equals(plate)) at = i;
                if ("a".equals(p.get("prm_t"))) {
                    if (at >= 0) return fail("usereg", "Targa gi\u00e0 presente");
                    plates.put(plate);
                } else {
                    if (at < 0) return fail("usereg", "Targa non trovata");
                    plates.remove(at);
                }
                return done("usereg", plates(user));
            }
            case "autouser/ulist": {
                JSONObject user = find("users", "id_utente", p.get("id_cliente"));
                if (user == null) return fail("usereg", "Utente sconosciuto");
                JSONArray deadlines = state.getJSONArray("deadlines");
                JSONArray list = new JSONArray();
                SimpleDateFormat dayName = new SimpleDateFormat("EEEE", Locale.ITALIAN);
                for (int i = 0; i < deadlines.length(); i++) {
                    JSONObject deadline = deadlines.getJSONObject(i);
                    if (deadline.getInt("id_utente") != user.getInt("id_utente")) continue;
                    JSONObject item = new JSONObject(deadline.toString());
                    item.remove("id_utente");
                    item.put("giorno_scad", dayName.format(date(deadline.getString("data_scad")).getTime()));
                    item.put("scaduta_scad", expired(deadline.getString("data_scad")) ? 1 : 0);
                    list.put(item);
                }
                return done("usereg", new JSONObject().put("id_utente", p.get("id_utente"))
                        .put("id_cliente", user.getInt("id_utente")).put("info_scad", list));
            }
            case "autouser/upservice": {
                JSONObject deadline = find("deadlines", "id_scad", p.get("id_service"));
                if (deadline == null || !String.valueOf(deadline.getInt("id_utente")).equals(p.get("id_utente")))
                    return fail("usereg", "Scadenza non trovata");
                deadline.put("fatto_scad", 1);
                return done("usereg", new JSONObject());
            }
            case "push-register": {
                if (!knownApp) return fail("token", "App sconosciuta");
                String token = p.get("code_token");
                if (token == null || token.isEmpty()) return fail("token", "Token mancante");
                if (!tokens.has(token)) {
                    tokens.put(token, new JSONObject().put("id_row", String.valueOf(tokens.length() + 1))
                            .put("platform", p.get("type_platform")).put("promozione", 1).put("scadenza", 1));
                }
                return new JSONObject().put("token", new JSONObject().put("success", true)
                        .put("id_row", tokens.getJSONObject(token).getString("id_row")));
            }
            case "push-destroy":
                if (!tokens.has(String.valueOf(p.get("code_token")))) return fail("token", "Dispositivo non registrato");
                tokens.remove(p.get("code_token"));
                return new JSONObject().put("token", new JSONObject().put("success", true));
            case "push-select": {
                JSONObject device = tokens.optJSONObject(String.valueOf(p.get("code_token")));
                if (device == null) return fail("pref_usr", "Dispositivo non registrato");
                String area = p.get("area_push");
                if (!"promozione".equals(area) && !"scadenza".equals(area)) return fail("pref_usr", "Area sconosciuta");
                device.put(area, "1".equals(p.get("usr_pref")) ? 1 : 0);
                return new JSONObject().put("pref_usr", new JSONObject().put("success", true));
            }
            default:
                return null;
        }
    }

    /** Keeps a mail or a quote request that has all its required fields. */
    private JSONObject message(String key, String type, Map<String, String> p, boolean knownApp, String... required) throws JSONException {
        if (!knownApp) return fail(key, "App sconosciuta");
        String missing = missing(p, required);
        if (missing != null) return fail(key, "Campo obbligatorio mancante: " + missing);
        JSONObject message = new JSONObject(p).put("type", type);
        state.getJSONArray("messages").put(message);
        return done(key, "Messaggio ricevuto");
    }

    private static String missing(Map<String, String> p, String... required) {
        for (String name : required) if (p.get(name) == null || p.get(name).trim().isEmpty()) return name;
        return null;
    }

    /** The entry of a list in the state whose field, read as text, equals value. */
    private JSONObject find(String list, String field, String value) throws JSONException {
        JSONArray array = state.getJSONArray(list);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            if (value != null && entry.getString(field).equalsIgnoreCase(value)) return entry;
        }
        return null;
    }

    /** "num_targa" and "targhe" as "targa1".."targaN". */
    private static JSONObject plates(JSONObject user) throws JSONException {
        JSONArray plates = user.getJSONArray("targhe");
        JSONObject targhe = new JSONObject();
        for (int i = 0; i < plates.length(); i++) targhe.put("targa" + (i + 1), plates.getString(i));
        return new JSONObject().put("num_targa", plates.length()).put("targhe", targhe);
    }

    private static JSONObject done(String key, Object response) throws JSONException {
        return new JSONObject().put(key, new JSONObject().put("success", true).put("response", response));
    }

    private static JSONObject fail(String key, String error) throws JSONException {
        String field = key.equals("token") || key.equals("pref_usr") ? "error" : "response";
        return new JSONObject().put(key, new JSONObject().put("success", false).put(field, error));
    }

    private static String link(String site, String path) {
        return path.isEmpty() || path.startsWith("http") ? path : site + path;
    }

    private static Calendar date(String text) throws JSONException {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).parse(text));
        } catch (ParseException e) {
            throw new JSONException("Bad date " + text);
        }
        return calendar;
    }

    /** Before today. */
    private static boolean expired(String text) throws JSONException {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return date(text).before(today);
    }
}
