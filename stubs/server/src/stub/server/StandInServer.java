/*
 * Stand-in for the app's server (http://servidor.example/app/, see CustomAplication) and for the two
 * Google web services the app calls by URL (maps.googleapis.com: geocode/json and distancematrix/json).
 * Written from the app's callers. It also serves the driver photos (FotosTaxistas/<code>.jpg) and the
 * driver's side that the driver's own app does in real use (/app/taxista/<action>).
 * State lives in memory, seeded from standin-seed.json; every reply is computed from that state.
 * The app reaches it through the JVM's proxy properties (http.proxyHost/http.proxyPort), so it
 * dispatches on the host and path of each request.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

	/** Drivers farther than this from a point are not "near" it. */
	static final double RAIO_KM = 3.0;
	/** Reverse geocoding finds no street farther than this. */
	static final double RAIO_RUA_KM = 2.0;
	/** Speed behind the Distance Matrix durations. */
	static final double VELOCIDADE_KMH = 30.0;

	// Ride statuses. 1, 2, 5 and 3 are the codes the app reads; the others are closed states.
	static final int AGUARDANDO = 1, A_CAMINHO = 2, FINALIZADA = 3, AVALIADA = 4, NO_LOCAL = 5, NAO_EMBARCOU = 6,
			CANCELADA_TAXISTA = 21, CANCELADA_TEMPO = 30, CANCELADA_CLIENTE = 32,
			RECUSADA = 41, INDISPONIVEL = 42, SEM_TAXIS = 43;

	/** Request fields that ask for a driver's service; the value is the service name in the seed. */
	static final String[] FILTROS = {"dinheiro", "debito", "credito", "cadeirante", "animal_estimacao", "idioma_ingles", "idioma_espanhol"};

	static class Cliente {
		int cod;
		String nome, login, senha, email, celular;
		boolean ativo;
		Set<Integer> favoritos = new LinkedHashSet<Integer>();
	}

	static class Taxista {
		int cod;
		String nome, celular, placa, veiculo, ano;
		double lat, lng;
		List<String> servicos = new ArrayList<String>();
		boolean expressa;
		int somaNotas, avaliacoes, ofertas, aceitas;
	}

	static class Rua {
		String nome, bairro;
		double lat, lng;
	}

	static class Corrida {
		/** id: the request's code; idExpressa: its express code (the same for an express request). */
		int id, idExpressa, cliente, taxista, escolhido, status, nota;
		/** true for an express request, and for a direct one another driver took (surprise express). */
		boolean expressa;
		double lat, lng;
		String endereco = "", referencia = "", data, comentario;
		List<String> servicos = new ArrayList<String>();
		Set<Integer> recusas = new LinkedHashSet<Integer>();
	}

	static class Seed {
		String cidade, estado, uf, pais, sigla_pais;
		List<Cliente> clientes;
		List<Taxista> taxistas;
		List<Rua> ruas;
		List<Corrida> corridas;
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern FOTO = Pattern.compile("/app/FotosTaxistas/(\\d{1,9})\\.jpg");

	private final Seed s;
	private final Map<Integer, Corrida> corridas = new TreeMap<Integer, Corrida>();
	private final Map<Integer, Deque<Integer>> paraCliente = new HashMap<Integer, Deque<Integer>>();
	private final Map<Integer, Deque<Integer>> paraTaxista = new HashMap<Integer, Deque<Integer>>();
	private final List<String[]> faleConosco = new ArrayList<String[]>();
	private int proximoId = 1000;
	private HttpServer http;
	private ExecutorService executor;

	private StandInServer() throws IOException {
		try (Reader r = new InputStreamReader(StandInServer.class.getResourceAsStream("/standin-seed.json"), StandardCharsets.UTF_8)) {
			s = GSON.fromJson(r, Seed.class);
		}
		for (Corrida c : s.corridas) {
			c.id = ++proximoId;
			c.idExpressa = c.expressa ? c.id : 0;
			c.status = AVALIADA;
			guarda(c);
		}
	}

	public static StandInServer start(int port) throws IOException {
		final StandInServer srv = new StandInServer();
		srv.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		srv.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		srv.http.setExecutor(srv.executor);
		srv.http.createContext("/", ex -> {
			try {
				srv.atende(ex);
			} catch (RuntimeException e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		srv.http.start();
		return srv;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StandInServer srv = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server on 127.0.0.1:" + srv.port());
	}

	// ---------------------------------------------------------------- HTTP

	private void atende(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = uri.getPath();
		Map<String, String> f = new HashMap<String, String>();
		campos(uri.getRawQuery(), f);
		campos(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);

		byte[] corpo = null;
		String tipo = "application/json; charset=utf-8";
		Matcher foto = FOTO.matcher(path);
		if (host.equals("servidor.example") && foto.matches()) {
			Taxista t = taxista(Integer.parseInt(foto.group(1)));
			if (t != null) {
				corpo = foto(t);
				tipo = "image/jpeg";
			}
		} else {
			JsonElement r = null;
			synchronized (this) {
				if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json"))
					r = geocode(f);
				else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/distancematrix/json"))
					r = distancias(f);
				else if (host.equals("servidor.example") && path.startsWith("/app/taxista/"))
					r = taxista(path.substring("/app/taxista/".length()), f);
				else if (host.equals("servidor.example") && path.startsWith("/app/"))
					r = app(path.substring("/app/".length()), f);
			}
			if (r != null)
				corpo = (r.isJsonNull() ? "" : GSON.toJson(r)).getBytes(StandardCharsets.UTF_8);
		}
		if (corpo == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(200, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(corpo);
		}
	}

	private static void campos(String texto, Map<String, String> f) {
		if (texto == null || texto.isEmpty())
			return;
		for (String par : texto.split("&")) {
			int i = par.indexOf('=');
			String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static int inteiro(Map<String, String> f, String k) {
		try {
			return Integer.parseInt(f.get(k).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double real(Map<String, String> f, String k) {
		try {
			return Double.parseDouble(f.get(k).trim());
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static String texto(Map<String, String> f, String k) {
		return f.get(k) == null ? "" : f.get(k);
	}

	private static JsonObject ret(String chave, int cod) {
		JsonObject o = new JsonObject();
		o.addProperty(chave, cod);
		return o;
	}

	// ---------------------------------------------------------------- the app's endpoints

	private JsonElement app(String nome, Map<String, String> f) {
		switch (nome) {
		case "login": {
			Cliente c = porLogin(texto(f, "login"));
			boolean ok = c != null && c.senha.equals(texto(f, "senha"));
			JsonObject o = ret("cod_retorno", ok ? 1 : 0);
			o.addProperty("cod_cliente", ok ? c.cod : 0);
			o.addProperty("ativo", ok && c.ativo ? 1 : 0);
			o.addProperty("mensagem_login", "");
			return o;
		}
		case "cliente_cadastro_criar": {
			String email = texto(f, "email").trim();
			Cliente pe = porEmail(email);
			if (f.containsKey("cod_cliente")) { // profile update
				Cliente c = cliente(inteiro(f, "cod_cliente"));
				if (c == null)
					return ret("cod_retorno", -2);
				if (pe != null && pe != c)
					return ret("cod_retorno", -1);
				c.nome = texto(f, "nome").trim();
				c.email = email;
				if (!texto(f, "senha").isEmpty())
					c.senha = texto(f, "senha");
				return ret("cod_retorno", 1);
			}
			Cliente pl = porLogin(texto(f, "login"));
			if ((pl != null && !pl.ativo) || (pe != null && !pe.ativo))
				return ret("cod_retorno", -5);
			if (pl != null)
				return ret("cod_retorno", -3);
			if (pe != null)
				return ret("cod_retorno", -4);
			Cliente c = new Cliente();
			for (Cliente o : s.clientes)
				c.cod = Math.max(c.cod, o.cod);
			c.cod++;
			c.nome = texto(f, "nome").trim();
			c.login = texto(f, "login");
			c.senha = texto(f, "senha");
			c.email = email;
			c.celular = texto(f, "telefone");
			c.ativo = true;
			s.clientes.add(c);
			return ret("cod_retorno", c.cod);
		}
		case "recuperar_senha": {
			String v = texto(f, "email").trim();
			if (v.contains("@")) {
				Cliente c = porEmail(v);
				return ret("cod_retorno", c == null ? -4 : c.cod);
			}
			Cliente c = porLogin(v);
			return ret("cod_retorno", c == null ? -3 : c.cod);
		}
		case "cliente_perfil_retorno": {
			Cliente c = cliente(inteiro(f, "cod_cliente"));
			if (c == null)
				return ret("cod_retorno", 0);
			JsonObject o = ret("cod_retorno", c.cod);
			int i = c.nome.indexOf(' ');
			o.addProperty("nome", i < 0 ? c.nome : c.nome.substring(0, i));
			o.addProperty("sobrenome", i < 0 ? "" : c.nome.substring(i + 1));
			o.addProperty("email", c.email);
			o.addProperty("celular", c.celular == null ? "" : c.celular);
			return o;
		}
		case "enviar_mensagem_usuario": {
			int cod = inteiro(f, "cod_usuario");
			if (cod != 0 && cliente(cod) == null)
				return ret("cod_retorno", -1);
			if (texto(f, "mensagem").trim().isEmpty())
				return ret("cod_retorno", -2);
			faleConosco.add(new String[] {String.valueOf(cod), texto(f, "assunto"), texto(f, "mensagem")});
			return ret("cod_retorno", 1);
		}
		case "cliente_historico_chamadas_retorno": {
			int cod = inteiro(f, "cod_cliente");
			String data = texto(f, "data");
			if (cliente(cod) == null || data.length() < 7)
				return ret("codRetorno", -3);
			List<Corrida> lista = new ArrayList<Corrida>();
			for (Corrida c : new LinkedHashSet<Corrida>(corridas.values()))
				if (c.cliente == cod && (c.status == FINALIZADA || c.status == AVALIADA) && c.data.startsWith(data.substring(0, 7)))
					lista.add(c);
			if (lista.isEmpty())
				return ret("codRetorno", -2);
			lista.sort(Comparator.comparing((Corrida c) -> c.data).reversed());
			JsonArray a = new JsonArray();
			for (Corrida c : lista) {
				JsonObject o = new JsonObject();
				o.addProperty("cod_taxista", c.taxista);
				o.addProperty("nomeTaxista", taxista(c.taxista).nome);
				o.addProperty("endereco", c.endereco);
				o.addProperty("data", c.data);
				o.addProperty("avaliacao", c.nota);
				a.add(o);
			}
			JsonObject o = ret("codRetorno", 1);
			o.add("listahistorico", a);
			return o;
		}
		case "status_ultima_solicitacao": {
			Corrida aberta = null;
			for (Corrida c : corridas.values())
				if (c.cliente == inteiro(f, "cod_cliente") && (c.status == AGUARDANDO || c.status == A_CAMINHO || c.status == NO_LOCAL || c.status == FINALIZADA))
					aberta = c;
			if (aberta == null)
				return ret("cod_retorno", 0);
			Corrida c = aberta;
			Taxista t = taxista(c.taxista != 0 ? c.taxista : c.escolhido);
			JsonObject o = ret("cod_retorno", c.id);
			o.addProperty("tipo_sol", c.expressa ? 1 : 2);
			o.addProperty("cod_status", c.status);
			o.addProperty("cod_solicitacao", c.escolhido != 0 ? c.id : 0);
			o.addProperty("cod_expressa", c.expressa ? c.idExpressa : 0);
			o.addProperty("origemLat", c.lat);
			o.addProperty("origemLng", c.lng);
			o.addProperty("cod_taxista", t == null ? 0 : t.cod);
			o.addProperty("nomeTaxista", t == null ? "" : t.nome);
			o.addProperty("celular", t == null ? "" : t.celular);
			o.addProperty("placa", t == null ? "" : t.placa);
			o.addProperty("veiculo", t == null ? "" : t.veiculo);
			o.addProperty("distanciaEstimada", t == null ? "" : textoDistancia(km(t.lat, t.lng, c.lat, c.lng)));
			o.addProperty("tempoEstimado", t == null ? "" : textoTempo(km(t.lat, t.lng, c.lat, c.lng)));
			o.addProperty("referencia", c.referencia);
			o.addProperty("enderecoOrigem", c.endereco);
			return o;
		}
		case "taxis_disponiveis": {
			double lat = real(f, "latitude"), lng = real(f, "longitude");
			if (Double.isNaN(lat) || Double.isNaN(lng))
				return ret("codRetorno", -1);
			JsonArray a = new JsonArray();
			int exp = 0;
			for (Taxista t : livresPerto(lat, lng, new ArrayList<String>())) {
				a.add(json(t, 0));
				if (t.expressa)
					exp++;
			}
			JsonObject o = ret("codRetorno", 1);
			o.add("IDTaxi", a);
			o.addProperty("tot_dir", a.size());
			o.addProperty("tot_exp", exp);
			return o;
		}
		case "taxis_disponiveis_direta": {
			double lat = real(f, "latitude"), lng = real(f, "longitude");
			if (Double.isNaN(lat) || Double.isNaN(lng))
				return ret("codRetorno", -1);
			JsonArray a = new JsonArray();
			for (Taxista t : livresPerto(lat, lng, servicos(f)))
				a.add(json(t, inteiro(f, "cod_cliente")));
			if (a.size() == 0)
				a.add(ret("codTaxista", 0));
			JsonObject o = ret("codRetorno", 1);
			o.add("IDTaxi", a);
			return o;
		}
		case "solicitacao_enviar": {
			Taxista t = taxista(inteiro(f, "cod_taxista"));
			if (t == null || !livre(t))
				return ret("cod_retorno", -3);
			Corrida c = nova(f);
			if (c == null)
				return ret("cod_retorno", -1);
			c.escolhido = t.cod;
			c.id = ++proximoId;
			c.idExpressa = ++proximoId;
			guarda(c);
			return ret("cod_retorno", c.id);
		}
		case "resposta_taxista": {
			Corrida c = corrida(inteiro(f, "cod_solicitacao"));
			if (c == null)
				return ret("cod_retorno", 0);
			if (c.status == AGUARDANDO && c.escolhido != 0 && !livre(taxista(c.escolhido)))
				c.status = INDISPONIVEL;
			if (c.status == AGUARDANDO) {
				JsonObject o = ret("cod_retorno", 2);
				o.addProperty("cod_expressa", c.idExpressa);
				return o;
			}
			if (c.status == A_CAMINHO || c.status == NO_LOCAL || c.status == FINALIZADA) {
				if (!c.expressa)
					return ret("cod_retorno", 1);
				JsonObject o = json(taxista(c.taxista), c.cliente);
				o.addProperty("cod_retorno", 3);
				o.addProperty("cod_expressa", c.idExpressa);
				o.addProperty("cod_solicitacao_surpresa_aceita", c.id);
				return o;
			}
			return ret("cod_retorno", c.status == RECUSADA || c.status == CANCELADA_TAXISTA ? -4 : c.status == INDISPONIVEL ? -5 : 0);
		}
		case "solicitacao_cancelada_cliente":
			return ret("cod_retorno", cancela(corrida(inteiro(f, "cod_solicitacao")), CANCELADA_CLIENTE) ? 1 : 0);
		case "solicitacao_expressa_criar": {
			Corrida c = nova(f);
			if (c == null)
				return ret("codRetorno", -1);
			c.expressa = true;
			if (candidatos(c).isEmpty())
				return ret("codRetorno", -2);
			c.id = c.idExpressa = ++proximoId;
			guarda(c);
			return ret("codRetorno", c.id);
		}
		case "solicitacao_expressa": {
			Corrida c = corrida(inteiro(f, "cod_expressa"));
			if (c == null)
				return ret("codRetorno", 0);
			if (c.status == AGUARDANDO && candidatos(c).isEmpty())
				c.status = SEM_TAXIS;
			switch (c.status) {
			case AGUARDANDO:
				return ret("codRetorno", -2);
			case A_CAMINHO: case NO_LOCAL: case FINALIZADA:
				return ret("codRetorno", c.idExpressa);
			case SEM_TAXIS:
				return ret("codRetorno", c.recusas.isEmpty() ? -4 : -3);
			default:
				return ret("codRetorno", 0);
			}
		}
		case "cancelar_solicitacao_expressa": {
			Corrida c = corrida(inteiro(f, "cod_expressa"));
			// a timeout (30) cancels only a request no driver has taken yet
			boolean tempo = inteiro(f, "cod_status") == CANCELADA_TEMPO;
			if (c != null && tempo && (c.status == A_CAMINHO || c.status == NO_LOCAL || c.status == FINALIZADA))
				return ret("codRetorno", 0);
			return ret("codRetorno", cancela(c, tempo ? CANCELADA_TEMPO : CANCELADA_CLIENTE) ? 1 : 0);
		}
		case "aguardando_solicitacao_expressa": {
			Corrida c = corrida(inteiro(f, "cod_expressa"));
			if (c == null)
				return ret("codRetorno", 0);
			switch (c.status) {
			case A_CAMINHO: case NO_LOCAL: case FINALIZADA: {
				Taxista t = taxista(c.taxista);
				JsonObject o = ret("codRetorno", 1);
				o.addProperty("cod_status", c.status == FINALIZADA ? 1 : c.status);
				o.addProperty("codTaxista", String.valueOf(t.cod));
				o.addProperty("veiculoPlaca", t.placa);
				o.addProperty("celular", t.celular);
				o.addProperty("nome", t.nome);
				o.addProperty("veiculoTipo", t.veiculo);
				o.addProperty("avaliacao", String.valueOf(nota(t)));
				o.addProperty("mediaAceitas", String.valueOf(mediaAceitas(t)));
				o.addProperty("totalAvaliadas", String.valueOf(t.avaliacoes));
				o.addProperty("prevChegada", textoTempo(km(t.lat, t.lng, c.lat, c.lng)));
				return o;
			}
			case AGUARDANDO:
				return ret("codRetorno", -2);
			case CANCELADA_TAXISTA:
				return ret("codRetorno", -3);
			case SEM_TAXIS:
				return ret("codRetorno", -4);
			case AVALIADA: case NAO_EMBARCOU:
				return ret("codRetorno", -6);
			default:
				return ret("codRetorno", 0);
			}
		}
		case "status_solicitacao_direta": {
			Corrida c = corrida(inteiro(f, "cod_solicitacao"));
			if (c == null)
				return ret("cod_retorno", 0);
			return ret("cod_retorno", c.status == AVALIADA || c.status == NAO_EMBARCOU ? FINALIZADA : c.status);
		}
		case "posicao_taxista": {
			Taxista t = taxista(inteiro(f, "cod_taxista"));
			if (t == null)
				return JsonNull.INSTANCE;
			JsonObject o = new JsonObject();
			o.addProperty("latitude", t.lat);
			o.addProperty("longitude", t.lng);
			return o;
		}
		case "enviar_mensagem": {
			int destino = inteiro(f, "cod_usuario_destino");
			if (f.containsKey("cod_usuario_origem")) { // client to driver
				if (taxista(destino) == null)
					return ret("codRetorno", 0);
				fila(paraTaxista, destino).add(inteiro(f, "cod_identificador_mensagem"));
				return ret("codRetorno", 1);
			}
			Integer m = fila(paraCliente, destino).poll(); // the client reads its messages
			if (m == null)
				return ret("codRetorno", 0);
			JsonObject o = ret("codRetorno", 1);
			o.addProperty("cod_identificador_mensagem", m);
			return o;
		}
		case "cliente_naoembarquei_criar": {
			Corrida c = corrida(inteiro(f, "cod_solicitacao"));
			if (c == null || c.status != FINALIZADA)
				return ret("cod_retorno", 0);
			c.status = NAO_EMBARCOU;
			return ret("cod_retorno", 1);
		}
		case "armazenar_avaliacao":
		case "cliente_avaliacaoexpressa_criar_json": {
			Corrida c = corrida(inteiro(f, "cod_solicitacao"));
			Cliente cl = cliente(inteiro(f, "cod_cliente"));
			if (c == null || cl == null || c.cliente != cl.cod || c.status != FINALIZADA
					|| c.expressa != nome.equals("cliente_avaliacaoexpressa_criar_json"))
				return ret("cod_retorno", 0);
			Taxista t = taxista(c.taxista);
			c.nota = Math.max(0, Math.min(5, inteiro(f, "cod_avaliacao")));
			c.comentario = texto(f, "comentario");
			c.status = AVALIADA;
			t.somaNotas += c.nota;
			t.avaliacoes++;
			if (texto(f, "favorito").equals("1"))
				cl.favoritos.add(t.cod);
			else
				cl.favoritos.remove(t.cod);
			return ret("cod_retorno", 1);
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- the driver's side

	/**
	 * The driver's own app: /app/taxista/<acao> with cod_taxista and the fields below. Replies
	 * {"cod_retorno": 1} when done, 0 for an unknown driver or action, -1 when there is no such
	 * request in a state that allows it, -2 when the driver is busy with another ride.
	 */
	public synchronized JsonObject taxista(String acao, Map<String, String> f) {
		Taxista t = taxista(inteiro(f, "cod_taxista"));
		if (t == null)
			return ret("cod_retorno", 0);
		switch (acao) {
		case "mover":
			if (Double.isNaN(real(f, "latitude")) || Double.isNaN(real(f, "longitude")))
				return ret("cod_retorno", -1);
			t.lat = real(f, "latitude");
			t.lng = real(f, "longitude");
			return ret("cod_retorno", 1);
		case "mensagens": {
			JsonArray a = new JsonArray();
			for (Integer m; (m = fila(paraTaxista, t.cod).poll()) != null; )
				a.add(m);
			JsonObject o = ret("cod_retorno", 1);
			o.add("mensagens", a);
			return o;
		}
		case "aceitar":
		case "recusar": {
			Corrida c = f.containsKey("cod_solicitacao") ? corrida(inteiro(f, "cod_solicitacao")) : oferta(t);
			if (c == null || c.status != AGUARDANDO)
				return ret("cod_retorno", -1);
			boolean direta = !c.expressa && c.escolhido == t.cod;
			if (acao.equals("recusar")) {
				if (!direta && !candidato(t, c))
					return ret("cod_retorno", -1);
				t.ofertas++;
				if (direta)
					c.status = RECUSADA;
				else
					c.recusas.add(t.cod);
			} else {
				if (!livre(t))
					return ret("cod_retorno", -2);
				if (!direta && !candidato(t, c))
					return ret("cod_retorno", -1);
				t.ofertas++;
				t.aceitas++;
				c.taxista = t.cod;
				c.status = A_CAMINHO;
				c.expressa |= !direta; // a direct request taken by another driver: the surprise express
			}
			JsonObject o = ret("cod_retorno", 1);
			o.addProperty("cod_solicitacao", c.id);
			return o;
		}
		case "a_caminho":
		case "no_local":
		case "finalizar":
		case "cancelar":
		case "mensagem": {
			Corrida c = null;
			for (Corrida x : corridas.values())
				if (x.taxista == t.cod && (x.status == A_CAMINHO || x.status == NO_LOCAL))
					c = x;
			if (c == null)
				return ret("cod_retorno", -1);
			if (acao.equals("mensagem"))
				fila(paraCliente, c.cliente).add(inteiro(f, "cod_identificador_mensagem"));
			else if (acao.equals("a_caminho"))
				c.status = A_CAMINHO;
			else if (acao.equals("no_local"))
				c.status = NO_LOCAL;
			else if (acao.equals("cancelar"))
				c.status = CANCELADA_TAXISTA;
			else {
				c.status = FINALIZADA;
				c.data = LocalDateTime.now().format(DATA);
			}
			JsonObject o = ret("cod_retorno", 1);
			o.addProperty("cod_solicitacao", c.id);
			return o;
		}
		default:
			return ret("cod_retorno", 0);
		}
	}

	// ---------------------------------------------------------------- state helpers

	private Cliente cliente(int cod) {
		for (Cliente c : s.clientes)
			if (c.cod == cod)
				return c;
		return null;
	}

	private Cliente porLogin(String login) {
		for (Cliente c : s.clientes)
			if (c.login.equals(login))
				return c;
		return null;
	}

	private Cliente porEmail(String email) {
		for (Cliente c : s.clientes)
			if (c.email.equalsIgnoreCase(email))
				return c;
		return null;
	}

	private Taxista taxista(int cod) {
		for (Taxista t : s.taxistas)
			if (t.cod == cod)
				return t;
		return null;
	}

	private Corrida corrida(int id) {
		return corridas.get(id);
	}

	private void guarda(Corrida c) {
		corridas.put(c.id, c);
		if (c.idExpressa != 0)
			corridas.put(c.idExpressa, c);
	}

	/** A new waiting request from the form of solicitacao_enviar / solicitacao_expressa_criar; null for an unknown client. */
	private Corrida nova(Map<String, String> f) {
		if (cliente(inteiro(f, "cod_cliente")) == null || Double.isNaN(real(f, "origemLatitude")) || Double.isNaN(real(f, "origemLongitude")))
			return null;
		Corrida c = new Corrida();
		c.cliente = inteiro(f, "cod_cliente");
		c.status = AGUARDANDO;
		c.lat = real(f, "origemLatitude");
		c.lng = real(f, "origemLongitude");
		c.endereco = texto(f, "enderecoOrigem");
		c.referencia = texto(f, "referencia");
		c.servicos = servicos(f);
		return c;
	}

	/** Cancels a request that is still open; one already cancelled counts as cancelled. */
	private boolean cancela(Corrida c, int status) {
		if (c == null)
			return false;
		if (c.status == AGUARDANDO || c.status == A_CAMINHO || c.status == NO_LOCAL)
			c.status = status;
		return c.status == CANCELADA_CLIENTE || c.status == CANCELADA_TEMPO || c.status == CANCELADA_TAXISTA
				|| c.status == RECUSADA || c.status == INDISPONIVEL || c.status == SEM_TAXIS;
	}

	private static List<String> servicos(Map<String, String> f) {
		List<String> l = new ArrayList<String>();
		for (String k : FILTROS)
			if (texto(f, k).equals("1"))
				l.add(k);
		return l;
	}

	/** Not on a ride that a driver has taken and not yet finished. */
	private boolean livre(Taxista t) {
		for (Corrida c : corridas.values())
			if (c.taxista == t.cod && (c.status == A_CAMINHO || c.status == NO_LOCAL))
				return false;
		return true;
	}

	/** Free drivers within RAIO_KM of the point that offer every service asked for, nearest first. */
	private List<Taxista> livresPerto(double lat, double lng, List<String> servicos) {
		List<Taxista> l = new ArrayList<Taxista>();
		for (Taxista t : s.taxistas)
			if (livre(t) && km(t.lat, t.lng, lat, lng) <= RAIO_KM && t.servicos.containsAll(servicos))
				l.add(t);
		l.sort(Comparator.comparingDouble((Taxista t) -> km(t.lat, t.lng, lat, lng)));
		return l;
	}

	/** A driver an express request (or the surprise express of a direct one) goes to. */
	private boolean candidato(Taxista t, Corrida c) {
		return t.expressa && !c.recusas.contains(t.cod) && t.cod != c.escolhido && livresPerto(c.lat, c.lng, c.servicos).contains(t);
	}

	private List<Taxista> candidatos(Corrida c) {
		List<Taxista> l = new ArrayList<Taxista>();
		for (Taxista t : s.taxistas)
			if (candidato(t, c))
				l.add(t);
		return l;
	}

	/** The oldest waiting request offered to the driver: a direct one chosen for him, or an express one. */
	private Corrida oferta(Taxista t) {
		for (Corrida c : corridas.values())
			if (c.status == AGUARDANDO && (c.expressa ? candidato(t, c) : c.escolhido == t.cod))
				return c;
		return null;
	}

	private static Deque<Integer> fila(Map<Integer, Deque<Integer>> m, int cod) {
		return m.computeIfAbsent(cod, k -> new ArrayDeque<Integer>());
	}

	private static int nota(Taxista t) {
		return t.avaliacoes == 0 ? 0 : Math.round((float) t.somaNotas / t.avaliacoes);
	}

	private static int mediaAceitas(Taxista t) {
		return t.ofertas == 0 ? 0 : Math.round(100f * t.aceitas / t.ofertas);
	}

	/** A driver under the keys of the app's ent.Taxista; favorito as seen by the given client. */
	private JsonObject json(Taxista t, int cliente) {
		Cliente c = cliente(cliente);
		JsonObject o = new JsonObject();
		o.addProperty("codTaxista", t.cod);
		o.addProperty("nomeTaxista", t.nome);
		o.addProperty("placa", t.placa);
		o.addProperty("veiculo", t.veiculo);
		o.addProperty("ano", t.ano);
		o.addProperty("celular", t.celular);
		o.addProperty("lat", t.lat);
		o.addProperty("lng", t.lng);
		o.addProperty("avaliacao", nota(t));
		o.addProperty("mediaAceitas", mediaAceitas(t));
		o.addProperty("totalAvaliadas", t.avaliacoes);
		String[][] chaves = {{"cartao_debito", "debito"}, {"cartao_credito", "credito"}, {"cadeirante", "cadeirante"},
				{"animais", "animal_estimacao"}, {"ingles", "idioma_ingles"}, {"espanhol", "idioma_espanhol"}, {"tv", "tv"}};
		for (String[] k : chaves)
			o.addProperty(k[0], t.servicos.contains(k[1]) ? "1" : "0");
		o.addProperty("favorito", c != null && c.favoritos.contains(t.cod) ? "1" : "0");
		return o;
	}

	// ---------------------------------------------------------------- geography

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static String textoDistancia(double km) {
		long m = Math.round(km * 1000);
		return m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", km);
	}

	static long segundos(double km) {
		return Math.round(km / VELOCIDADE_KMH * 3600);
	}

	static String textoTempo(double km) {
		long min = Math.max(1, Math.round(segundos(km) / 60.0));
		return min == 1 ? "1 min" : min + " mins";
	}

	private Rua rua(double lat, double lng) {
		Rua perto = null;
		for (Rua r : s.ruas)
			if (km(r.lat, r.lng, lat, lng) <= RAIO_RUA_KM && (perto == null || km(r.lat, r.lng, lat, lng) < km(perto.lat, perto.lng, lat, lng)))
				perto = r;
		return perto;
	}

	private String endereco(Rua r) {
		return String.format("%s - %s, %s - %s, %s", r.nome, r.bairro, s.cidade, s.uf, s.pais);
	}

	private static JsonObject componente(String longo, String curto, String... tipos) {
		JsonObject o = new JsonObject();
		o.addProperty("long_name", longo);
		o.addProperty("short_name", curto);
		JsonArray a = new JsonArray();
		for (String t : tipos)
			a.add(t);
		o.add("types", a);
		return o;
	}

	private static double[] ponto(String latlng) {
		String[] p = latlng.split(",");
		try {
			return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Reverse geocoding to the nearest street of the table. */
	private JsonObject geocode(Map<String, String> f) {
		// Only latlng is read; a language parameter, which the real Geocoding service honours, is
		// ignored here.
		double[] p = ponto(texto(f, "latlng"));
		// Only the nearest street of the seed table within RAIO_RUA_KM can match, giving at most
		// one route result with no house number; the real service can return several results for
		// one point, from street address up to country.
		Rua r = p == null ? null : rua(p[0], p[1]);
		JsonObject o = new JsonObject();
		JsonArray resultados = new JsonArray();
		o.add("results", resultados);
		o.addProperty("status", p == null ? "INVALID_REQUEST" : r == null ? "ZERO_RESULTS" : "OK");
		if (r == null)
			return o;
		JsonObject res = new JsonObject();
		JsonArray comp = new JsonArray();
		comp.add(componente(r.nome, r.nome, "route"));
		comp.add(componente(r.bairro, r.bairro, "neighborhood", "political"));
		comp.add(componente(s.cidade, s.cidade, "locality", "political"));
		comp.add(componente(s.estado, s.uf, "administrative_area_level_1", "political"));
		comp.add(componente(s.pais, s.sigla_pais, "country", "political"));
		res.add("address_components", comp);
		res.addProperty("formatted_address", endereco(r));
		JsonObject loc = new JsonObject();
		loc.addProperty("lat", r.lat);
		loc.addProperty("lng", r.lng);
		JsonObject geo = new JsonObject();
		geo.add("location", loc);
		geo.addProperty("location_type", "GEOMETRIC_CENTER");
		res.add("geometry", geo);
		JsonArray tipos = new JsonArray();
		tipos.add("route");
		res.add("types", tipos);
		resultados.add(res);
		return o;
	}

	/** Distance Matrix: great-circle distance and the time at VELOCIDADE_KMH, for every origin and destination. */
	private JsonObject distancias(Map<String, String> f) {
		// Only origins and destinations are read; the real Distance Matrix service also takes
		// mode, units and language, which change the distances, durations or their texts.
		String[] origens = texto(f, "origins").split("\\|"), destinos = texto(f, "destinations").split("\\|");
		JsonObject o = new JsonObject();
		JsonArray oa = new JsonArray(), da = new JsonArray(), linhas = new JsonArray();
		for (String d : destinos)
			da.add(nomeDoPonto(d));
		for (String org : origens) {
			oa.add(nomeDoPonto(org));
			double[] a = ponto(org);
			JsonArray elementos = new JsonArray();
			for (String d : destinos) {
				// Only lat,lng pairs are understood: an address text gets NOT_FOUND here, where
				// the real service would look the address up.
				double[] b = ponto(d);
				JsonObject e = new JsonObject();
				if (a == null || b == null) {
					e.addProperty("status", "NOT_FOUND");
				} else {
					// This is a straight great-circle distance at a fixed VELOCIDADE_KMH; the real
					// service measures along roads and times the route it finds.
					double km = km(a[0], a[1], b[0], b[1]);
					JsonObject dist = new JsonObject(), dur = new JsonObject();
					dist.addProperty("text", textoDistancia(km));
					dist.addProperty("value", Math.round(km * 1000));
					dur.addProperty("text", textoTempo(km));
					dur.addProperty("value", segundos(km));
					e.add("distance", dist);
					e.add("duration", dur);
					e.addProperty("status", "OK");
				}
				elementos.add(e);
			}
			JsonObject linha = new JsonObject();
			linha.add("elements", elementos);
			linhas.add(linha);
		}
		o.add("destination_addresses", da);
		o.add("origin_addresses", oa);
		o.add("rows", linhas);
		o.addProperty("status", texto(f, "origins").isEmpty() || texto(f, "destinations").isEmpty() ? "INVALID_REQUEST" : "OK");
		return o;
	}

	private String nomeDoPonto(String latlng) {
		double[] p = ponto(latlng);
		Rua r = p == null ? null : rua(p[0], p[1]);
		return r == null ? latlng : endereco(r);
	}

	/** A plain JPEG in one colour of the driver's own. */
	private static byte[] foto(Taxista t) throws IOException {
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		int cor = Color.HSBtoRGB((t.cod * 0.137f) % 1f, 0.45f, 0.85f);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, cor);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
