package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替代服务器（stand-in）：应用的服务器在这里无法取得，这是它的一个小的可工作的替代品，只为本机上的应用和测试运行。
 * <p>
 * 它在 127.0.0.1 上、应用的 config.properties 中 url 和 directory_url 所指的端口监听，按该文件把每个路径映射到接口，
 * 接口的处理和数据在 {@link Store} 中；此外接收头像上传（/lsmobile/UploadServlet），并提供它给出的各个文件
 * （支持 HEAD 和 Range，供多线程下载）。契约见 ../shared/API.md。
 * <p>
 * 单独启动：{@code mvn -q test-compile exec:java -Dexec.mainClass=replacement.ReplacementServer -Dexec.classpathScope=test}
 */
public class ReplacementServer {

	private static final String UPLOAD_PATH = "/lsmobile/UploadServlet";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Store store;
	/** 路径 → 接口名 */
	private final Map<String, String> endpoints = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		ReplacementServer server = start();
		System.out.println("replacement server listening on " + server.server.getAddress());
	}

	/**
	 * 以全新的数据启动
	 */
	public static ReplacementServer start() throws Exception {
		return new ReplacementServer();
	}

	private ReplacementServer() throws Exception {
		Properties config = new Properties();
		config.load(ReplacementServer.class.getClassLoader().getResourceAsStream("config.properties"));
		URL url = new URL(config.getProperty("url"));
		String directoryPath = new URL(config.getProperty("directory_url")).getPath();
		for (String key : config.stringPropertyNames()) {
			if (!key.equals("url") && !key.equals("directory_url")) {
				String prefix = key.startsWith("CompanyBusiness_") ? directoryPath : url.getPath();
				endpoints.put(prefix + config.getProperty(key), key);
			}
		}
		store = new Store();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 50);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				if (exchange.getResponseCode() == -1) {
					send(exchange, 500, "text/plain", new byte[0]);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public Store getStore() {
		return store;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		byte[] body = Store.readAll(exchange.getRequestBody());
		if (endpoints.containsKey(path)) {
			Object reply = store.handle(endpoints.get(path), parseForm(new String(body, "UTF-8")));
			String text = reply instanceof String ? (String) reply : Store.json(reply);
			send(exchange, 200, "text/plain;charset=UTF-8", text.getBytes("UTF-8"));
		} else if (UPLOAD_PATH.equals(path)) {
			upload(exchange, body);
		} else if (store.files.containsKey(path)) {
			sendFile(exchange, store.files.get(path));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * 表单的值经过URL编码（UTF-8），取出时解码
	 */
	private Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				params.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return params;
	}

	/**
	 * multipart/form-data 中名为 file 的部分存为头像，第一行回复其路径
	 */
	private void upload(HttpExchange exchange, byte[] body) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
		String text = new String(body, "ISO-8859-1");
		int header = text.indexOf("name=\"file\"");
		if (!boundary.find() || header < 0) {
			send(exchange, 400, "text/plain", "no file".getBytes("UTF-8"));
			return;
		}
		int start = text.indexOf("\r\n\r\n", header) + 4;
		int end = text.indexOf("\r\n--" + boundary.group(1).trim(), start);
		Matcher name = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(text.substring(header, start));
		byte[] image = new byte[end - start];
		System.arraycopy(body, start, image, 0, image.length);
		String saved = store.saveHead(name.find() ? name.group(1) : "head.png", image);
		send(exchange, 200, "text/plain;charset=UTF-8", (saved + "\n").getBytes("UTF-8"));
	}

	/**
	 * 文件：HEAD 只回长度，带 Range 时回所要的一段
	 */
	private void sendFile(HttpExchange exchange, byte[] data) throws Exception {
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (m.matches()) {
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
			byte[] part = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(data, from, part, 0, part.length);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(exchange, 206, "application/octet-stream", part);
		} else {
			send(exchange, 200, "application/octet-stream", data);
		}
	}

	private void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
