// AppServer: a stand-in for the app's HTTPS server, which can't be had here. It keeps its data in
// memory, loaded from stubs/server/standin/dados.json (relative to the project root) at each start,
// and computes every answer from that data. The app reaches it as an HTTPS proxy (https.proxyHost/
// https.proxyPort): each CONNECT is piped to its HTTPS server, which answers as app-server.example
// with the certificate in standin.p12 (the client trusts that file), and routes on the URI's path.
// Bodies are multipart/form-data; each answer is one line of JSON. Stored files are served at
// /arquivos/<name>.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.*;

public class AppServer {
    static final Path DIR = Paths.get("stubs", "server", "standin");
    static final String JSON = "application/json; charset=UTF-8";
    /** The server's key and certificate (CN and SAN app-server.example), and that file's password. */
    public static final String CERTIFICADO = DIR.resolve("standin.p12").toString(), SENHA = "standin";
    static final String[] LISTAS = {"materiais_obrigatorios", "materiais_nao_obrigatorios"};
    /** /{module}/ws.{cli}[.{situacao}.{etapa}].{operation}.php */
    static final Pattern OP = Pattern.compile(
            "/(wws|wwm)/ws\\.(\\w+)(?:\\.(\\d+)\\.(\\w+))?\\.(dados|materiais|materiais\\.imagens|agenda|novo|busca)\\.php");
    static final Pattern DATA = Pattern.compile("(\\d{1,2})-(\\d{1,2})-(\\d{4})"),
            BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))"),
            NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    /** module.etapa, then form field=material key for each field a stage's materiais call may send. */
    static final String[] CAMPOS = {
            "wws.briefing quero=quero quantidade=quantidade comentario=comentario_1",
            "wws.visitatecnica comentario=comentario_2",
            "wws.criarlayout feito=criacao_layout",
            "wws.aprovarlayout comentario=comentario_3",
            "wws.instalacao instalado=instalado",
            "wws.validacao quantidade=quantidade_valida",
            "wws.revisitar ativo=revisita_ativo comentario=comentario_4_",
            "wwm.manutencao manutencao=manutencao",
            "wwm.orcamento valor=valor_orcamento",
            "wwm.instalacao status=executado",
            "wwm.validacao quantidade=quantidade_valida status=validado comentario=comentario_3"};
    static final Map<String, String[]> CAMPO = new HashMap<>();
    static {
        for (String linha : CAMPOS) {
            String[] t = linha.split(" ");
            CAMPO.put(t[0], Arrays.copyOfRange(t, 1, t.length));
        }
    }

    /** A multipart part; file is its filename, null for plain fields. */
    static class Part {
        String name, file, type = "application/octet-stream";
        byte[] data;
    }

    private final HttpsServer https;
    private final ServerSocket proxy;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONArray usuarios;
    private final JSONObject padrao, catalogo;
    private final Map<String, JSONObject> clientes = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> servicos = new HashMap<>();
    private final Map<String, String> sessoes = new HashMap<>();
    private final Map<String, Part> arquivos = new HashMap<>();
    private int uploads;

    private AppServer(int port) throws IOException {
        try {
            JSONObject d = new JSONObject(new String(Files.readAllBytes(DIR.resolve("dados.json")), UTF_8));
            usuarios = d.getJSONArray("usuarios");
            padrao = d.getJSONObject("padrao");
            catalogo = d.getJSONObject("materiais");
            JSONArray seed = d.getJSONArray("arquivos");
            for (int i = 0; i < seed.length(); i++) {
                Part p = new Part();
                p.file = seed.getString(i);
                p.data = Files.readAllBytes(DIR.resolve(p.file));
                p.type = Objects.toString(URLConnection.guessContentTypeFromName(p.file), p.type);
                arquivos.put(p.file, p);
            }
            JSONArray cs = d.getJSONArray("clientes");
            for (int i = 0; i < cs.length(); i++) clientes.put(cs.getJSONObject(i).getString("id"), cs.getJSONObject(i));
            for (String mod : new String[] {"wws", "wwm"}) {
                List<JSONObject> lista = new ArrayList<>();
                JSONArray ss = d.getJSONArray(mod);
                for (int i = 0; i < ss.length(); i++) {
                    JSONObject s = montar(ss.getJSONObject(i));
                    if (mod.equals("wws") && numero(s.optString("situacao")) >= 5) garantirAgenda(s);
                    lista.add(s);
                }
                servicos.put(mod, lista);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad stand-in data: " + e, e);
        }
        try (InputStream in = Files.newInputStream(Paths.get(CERTIFICADO))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, SENHA.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, SENHA.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad stand-in certificate: " + e, e);
        }
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket cliente = proxy.accept();
                    pool.execute(() -> tunel(cliente));
                } catch (IOException e) {
                    // stopped
                }
            }
        });
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        https.stop(0);
        pool.shutdownNow();
    }

    /** The live service object of a module ("wws" installation, "wwm" maintenance), or null. */
    public synchronized JSONObject servico(String modulo, String id) {
        List<JSONObject> lista = servicos.get(modulo);
        if (lista != null) for (JSONObject s : lista) if (s.optString("id").equals(id)) return s;
        return null;
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String logins = "";
        for (int i = 0; i < s.usuarios.length(); i++) {
            JSONObject u = s.usuarios.optJSONObject(i);
            logins += (i > 0 ? ", " : "") + u.optString("u") + "/" + u.optString("p") + " (" + u.optString("tipo") + ")";
        }
        System.out.println("AppServer (stand-in for the app's HTTPS server) listening on 127.0.0.1:" + s.port()
                + ", use it as HTTPS proxy (trust " + CERTIFICADO + "); logins: " + logins);
    }

    // ---- HTTP ----

    /** The proxy side: answers a CONNECT, then pipes the connection's bytes to the HTTPS server and back. */
    private void tunel(Socket cliente) {
        try {
            InputStream in = cliente.getInputStream();
            String pedido = "";
            for (int b; !pedido.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) pedido += (char) b;
            // Any request other than CONNECT gets a 405 reply and the socket is closed. A standard
            // HTTP proxy would instead forward a plain-HTTP request to the host it names.
            if (!pedido.startsWith("CONNECT ")) {
                cliente.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
                cliente.close();
                return;
            }
            // The host and port in the CONNECT line are never read, so every tunnel goes to this
            // process's own HTTPS server. A standard HTTP proxy would open its connection to the
            // target that CONNECT names.
            Socket servidor = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            pool.execute(() -> copiar(servidor, cliente));
            copiar(cliente, servidor);
        } catch (IOException e) {
            // the client is gone
        }
    }

    /** Copies one socket's input to the other's output until either ends, then closes both. */
    private static void copiar(Socket de, Socket para) {
        try (Socket a = de; Socket b = para) {
            InputStream in = a.getInputStream();
            OutputStream out = b.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            // one side is gone
        }
    }

    private void handle(HttpExchange ex) {
        String type = JSON, path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + port();
        int code = 200;
        byte[] body;
        try {
            Map<String, Part> form = formulario(ex);
            synchronized (this) {
                Part f = path.startsWith("/arquivos/") ? arquivos.get(path.substring(10)) : null;
                if (f != null) {
                    type = f.type;
                    body = f.data;
                } else if (path.startsWith("/arquivos/")) {
                    code = 404;
                    type = "text/plain";
                    body = "not found".getBytes(UTF_8);
                } else {
                    JSONObject r = new JSONObject(responder(path, form, host).toString());
                    body = absolutas(r, "https://" + host).toString().getBytes(UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = ("{\"status\":false,\"erro\":" + JSONObject.quote("Erro interno: " + e) + "}").getBytes(UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client is gone
        } finally {
            ex.close();
        }
    }

    // ---- the calls ----

    private JSONObject responder(String path, Map<String, Part> form, String host) throws Exception {
        if (path.equals("/wws/ws.login.php")) return login(campo(form, "u"), campo(form, "p"));
        if (!sessoes.containsKey(campo(form, "key"))) return erro("Sessão inválida ou expirada. Entre novamente.");
        Matcher m = OP.matcher(path);
        if (!m.matches()) return erro("Operação desconhecida: " + path);
        String mod = m.group(1), etapa = m.group(4), op = m.group(5), id = campo(form, "id");
        if (op.equals("busca")) return buscarCliente(campo(form, "busca"));
        if (op.equals("novo")) return mod.equals("wws") ? revisita(id, campo(form, "busca")) : novaManutencao(id);
        if (op.equals("dados") && etapa == null && id.isEmpty()) return lista(mod);
        JSONObject s = servico(mod, id);
        if (s == null) return erro("Serviço não encontrado.");
        String falha = null;
        if (op.equals("dados")) falha = dados(mod, s, form, host);
        else if (op.equals("agenda")) falha = agenda(s, form);
        else {
            JSONObject mat = material(s, campo(form, "material"));
            if (mat == null) falha = "Material não encontrado.";
            else if (op.equals("materiais")) falha = materiais(mod + "." + etapa, mat, form);
            else falha = foto(mod + "." + etapa, mat, form, host);
        }
        return falha != null ? erro(falha) : ok(s);
    }

    private JSONObject login(String u, String p) throws JSONException {
        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject usuario = usuarios.getJSONObject(i);
            if (usuario.optString("u").equals(u) && usuario.optString("p").equals(p)) {
                String key = UUID.randomUUID().toString().replace("-", "");
                sessoes.put(key, usuario.optString("tipo"));
                return new JSONObject().put("status", true).put("key", key).put("tipo", usuario.optString("tipo"));
            }
        }
        return erro("Usuário ou senha inválidos.");
    }

    /** The module's services, sorted by data (dd/mm/yyyy). */
    private JSONObject lista(String mod) throws JSONException {
        List<JSONObject> ordenados = new ArrayList<>(servicos.get(mod));
        ordenados.sort((a, b) -> chaveData(a.optString("data")).compareTo(chaveData(b.optString("data"))));
        return new JSONObject().put("status", true).put("servicos", new JSONArray(ordenados));
    }

    /** dados.php of a stage: situacao from status, plus the maintenance booking and the approval's files. */
    private String dados(String mod, JSONObject s, Map<String, Part> form, String host) throws Exception {
        if (form.containsKey("agendamento")) {
            String[] d = data(campo(form, "agendamento"));
            if (d == null || campo(form, "periodo").isEmpty()) return "Informe a data e o período.";
            s.put("agenda_manutencao", new JSONObject().put("dia", d[0]).put("mes", d[1]).put("ano", d[2])
                    .put("periodo", campo(form, "periodo")));
        }
        for (Part p : form.values()) {
            if (p.file == null) continue;
            if (p.name.startsWith("assinatura") || p.file.equals("assinatura.png")) s.put("assinatura", guardar(p, host));
            else if (p.name.equals("emailUpload")) s.put("termo", guardar(p, host));
        }
        if (form.containsKey("email")) s.put("email", campo(form, "email"));
        if (form.containsKey("status")) {
            String st = campo(form, "status");
            if (!st.matches("\\d+")) return "Situação inválida.";
            s.put("situacao", st);
            if (mod.equals("wws") && numero(st) >= 5) garantirAgenda(s);
        }
        return null;
    }

    /** instalacao.agenda.php: books visit number `indice` on `data` (dd-mm-yyyy) and `periodo`. */
    private String agenda(JSONObject s, Map<String, Part> form) throws JSONException {
        String[] d = data(campo(form, "data"));
        String indice = campo(form, "indice"), periodo = campo(form, "periodo");
        if (d == null || periodo.isEmpty()) return "Informe mês, dia e período da visita " + indice + ".";
        if (!indice.matches("\\d+")) return "Visita inválida.";
        entrada(garantirAgenda(s), indice).put("dia", d[0]).put("mes", d[1]).put("ano", d[2]).put("periodo", periodo);
        return null;
    }

    private String materiais(String etapa, JSONObject mat, Map<String, Part> form) throws JSONException {
        String[] pares = CAMPO.get(etapa);
        if (pares == null) return "Etapa sem materiais: " + etapa;
        for (String par : pares) {
            String[] kv = par.split("=");
            if (form.containsKey(kv[0])) mat.put(kv[1], campo(form, kv[0]));
        }
        return null;
    }

    /** materiais.imagens.php: stores the `upload` part and lists it in the material's fotos. */
    private String foto(String etapa, JSONObject mat, Map<String, Part> form, String host) throws JSONException {
        Part up = form.get("upload");
        if (up == null || up.file == null) return "Arquivo não enviado.";
        boolean visita = etapa.equals("wws.visitatecnica");
        String label = visita ? "ANTES" : etapa.equals("wws.revisitar") ? "REVISITA" : "";
        mat.getJSONArray("fotos").put(new JSONObject().put("arquivo", guardar(up, host)).put("nome", up.file)
                .put("tipo", visita ? "1" : "").put("label", label));
        return null;
    }

    /** 10.revisitar.novo.php: by id that service; by busca the concluded installation with that matrícula. */
    private JSONObject revisita(String id, String busca) throws JSONException {
        if (!id.isEmpty()) {
            JSONObject s = servico("wws", id);
            return s == null ? erro("Serviço não encontrado.") : ok(s);
        }
        for (JSONObject s : servicos.get("wws"))
            if (!busca.isEmpty() && s.optString("matricula").equals(busca) && s.optString("situacao").equals("7"))
                return ok(s).put("razaosocial", s.optString("nome"));
        return erro("Nenhuma instalação concluída com a matrícula " + busca + ".");
    }

    /** 1.manutencao.busca.php: the client with that matrícula. */
    private JSONObject buscarCliente(String busca) throws JSONException {
        for (JSONObject c : clientes.values())
            if (!busca.isEmpty() && c.optString("matricula").equals(busca))
                return new JSONObject().put("status", true).put("razaosocial", c.optString("nome")).put("id", c.optString("id"));
        return erro("Matrícula não encontrada.");
    }

    /** 1.manutencao.novo.php: new maintenance (situacao 1) of client `id`, with the materials installed there. */
    private JSONObject novaManutencao(String id) throws Exception {
        JSONObject c = clientes.get(id);
        if (c == null) return erro("Cliente não encontrado.");
        JSONObject origem = null;
        boolean instalacao = false;
        for (String mod : new String[] {"wws", "wwm"})
            for (JSONObject s : servicos.get(mod))
                if (s.optString("cliente").equals(id) && !instalacao) {
                    origem = s;
                    instalacao = mod.equals("wws") && s.optString("situacao").matches("7|10");
                }
        JSONObject n = montar(new JSONObject().put("cliente", id));
        int maior = 0;
        for (List<JSONObject> l : servicos.values()) for (JSONObject s : l) maior = Math.max(maior, numero(s.optString("id")));
        n.put("id", String.valueOf(maior + 1)).put("situacao", "1").put("data", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        for (String lista : LISTAS) {
            JSONArray de = origem == null ? null : origem.getJSONObject("cluster").optJSONArray(lista), para = new JSONArray();
            for (int i = 0; de != null && i < de.length(); i++) {
                JSONObject m = de.getJSONObject(i);
                if (instalacao && !m.optString("quero").equals("1")) continue;
                String qtd = m.optString("quantidade_valida", m.optString("quantidade"));
                para.put(material(new JSONObject().put("id", m.optString("id")).put("quantidade", qtd).put("quantidade_valida", qtd)));
            }
            n.getJSONObject("cluster").put(lista, para);
        }
        servicos.get("wwm").add(n);
        return ok(n);
    }

    // ---- data ----

    /** A service: padrao.servico + its cliente + its own keys, materials built by material(). */
    private JSONObject montar(JSONObject cru) throws Exception {
        JSONObject s = juntar(new JSONObject(), padrao.getJSONObject("servico"));
        JSONObject c = clientes.get(cru.optString("cliente"));
        if (c != null) juntar(s, c);
        juntar(s, cru);
        JSONObject cluster = s.getJSONObject("cluster");
        for (String lista : LISTAS) {
            JSONArray de = cluster.optJSONArray(lista), para = new JSONArray();
            for (int i = 0; de != null && i < de.length(); i++) para.put(material(de.getJSONObject(i)));
            cluster.put(lista, para);
        }
        return s;
    }

    /** A material: padrao.material + the catalogue entry of its id + its own keys; photos over padrao.foto. */
    private JSONObject material(JSONObject cru) throws JSONException {
        JSONObject m = juntar(new JSONObject(), padrao.getJSONObject("material"));
        JSONObject cat = catalogo.optJSONObject(cru.optString("id"));
        if (cat != null) juntar(m, cat);
        juntar(m, cru);
        JSONArray de = m.getJSONArray("fotos"), para = new JSONArray();
        for (int i = 0; i < de.length(); i++) para.put(juntar(juntar(new JSONObject(), padrao.getJSONObject("foto")), de.getJSONObject(i)));
        return m.put("fotos", para);
    }

    private static JSONObject material(JSONObject s, String id) throws JSONException {
        for (String lista : LISTAS) {
            JSONArray arr = s.getJSONObject("cluster").getJSONArray(lista);
            for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).optString("id").equals(id)) return arr.getJSONObject(i);
        }
        return null;
    }

    /** Makes sure agenda_instalacao has entries 1..dias_instalacao (empty until booked). */
    private static JSONArray garantirAgenda(JSONObject s) throws JSONException {
        JSONArray ag = s.optJSONArray("agenda_instalacao");
        if (ag == null) s.put("agenda_instalacao", ag = new JSONArray());
        for (int n = 1; n <= Math.max(1, numero(s.optString("dias_instalacao"))); n++) {
            JSONObject e = entrada(ag, String.valueOf(n));
            for (String k : new String[] {"dia", "mes", "ano", "periodo"}) e.put(k, e.optString(k));
        }
        return ag;
    }

    /** The agenda_instalacao entry of visit `indice`, added if missing. */
    private static JSONObject entrada(JSONArray ag, String indice) throws JSONException {
        for (int i = 0; i < ag.length(); i++) if (ag.getJSONObject(i).optString("indice").equals(indice)) return ag.getJSONObject(i);
        JSONObject e = new JSONObject().put("indice", indice);
        ag.put(e);
        return e;
    }

    /** Stores an uploaded part; its URL points where the request came to (the Host header). */
    private String guardar(Part p, String host) {
        String nome = (++uploads) + "_" + p.file.replaceAll("[^A-Za-z0-9._-]", "_");
        arquivos.put(nome, p);
        return "https://" + host + "/arquivos/" + nome;
    }

    private static JSONObject ok(JSONObject s) throws JSONException {
        return new JSONObject().put("status", true).put("servicos", new JSONArray().put(s));
    }

    private static JSONObject erro(String msg) throws JSONException {
        return new JSONObject().put("status", false).put("erro", msg);
    }

    private static JSONObject juntar(JSONObject destino, JSONObject origem) throws JSONException {
        for (Iterator<String> it = origem.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = origem.get(k);
            destino.put(k, v instanceof JSONObject || v instanceof JSONArray ? new JSONTokener(v.toString()).nextValue() : v);
        }
        return destino;
    }

    /** Host-less /arquivos/ paths (seed data) become URLs on the host the request came to. */
    private static Object absolutas(Object v, String base) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> ks = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) ks.add(it.next());
            for (String k : ks) o.put(k, absolutas(o.get(k), base));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, absolutas(a.get(i), base));
        } else if (v instanceof String && ((String) v).startsWith("/arquivos/")) {
            return base + v;
        }
        return v;
    }

    /** dd-mm-yyyy -> {dd, mm, yyyy}, zero-padded; null if not a date. */
    private static String[] data(String v) {
        Matcher m = DATA.matcher(v.trim());
        if (!m.matches()) return null;
        return new String[] {String.format("%02d", numero(m.group(1))), String.format("%02d", numero(m.group(2))), m.group(3)};
    }

    private static String chaveData(String ddmmyyyy) {
        String[] p = ddmmyyyy.split("/");
        return p.length == 3 ? p[2] + p[1] + p[0] : ddmmyyyy;
    }

    private static int numero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- request bodies ----

    private static String campo(Map<String, Part> form, String nome) {
        Part p = form.get(nome);
        return p == null ? "" : new String(p.data, UTF_8);
    }

    /** The request's multipart/form-data parts, byte-exact. */
    private static Map<String, Part> formulario(HttpExchange ex) throws IOException {
        Map<String, Part> form = new LinkedHashMap<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        byte[] body = buf.toByteArray();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = BOUNDARY.matcher(ct == null ? "" : ct);
        if (bm.find()) multipart(body, bm.group(1) != null ? bm.group(1) : bm.group(2), form);
        return form;
    }

    private static void multipart(byte[] body, String boundary, Map<String, Part> form) {
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] fim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') break;
            int h = indexOf(body, crlf2, p);
            if (h < 0) break;
            int next = indexOf(body, fim, h + 4);
            if (next < 0) break;
            Part part = new Part();
            for (String linha : new String(body, p, h - p, UTF_8).split("\r\n")) {
                String baixa = linha.toLowerCase();
                if (baixa.startsWith("content-disposition:")) {
                    Matcher n = NAME.matcher(linha.substring(20));
                    if (n.find()) part.name = n.group(1);
                    Matcher f = FILENAME.matcher(linha);
                    if (f.find()) part.file = f.group(1);
                } else if (baixa.startsWith("content-type:")) {
                    part.type = linha.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, h + 4, next);
            if (part.name != null) form.put(part.name, part);
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
