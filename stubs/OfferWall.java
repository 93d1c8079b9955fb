// A plain stand-in for the offer-wall service (an ad service, not rebuilt), for trying the screen here.
// Start: java stubs/OfferWall.java FEED PORT. GET /offerWallApi.aspx?id=...&cnt=...&type=xml&cat=...
// answers with FEED less the banners whose categories don't name cat, keeping at most cnt; any other
// path answers with the file of that name in FEED's folder, or 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OfferWall {
	public static void main(String[] args) throws Exception {
		File feed = new File(args[0]).getAbsoluteFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/offerWallApi.aspx")) {
					send(exchange, 200, banners(feed, query(exchange.getRequestURI().getRawQuery())));
				} else {
					Path name = Path.of(path).getFileName();
					File file = name == null ? null : new File(feed.getParentFile(), name.toString());
					if (file != null && file.isFile())
						send(exchange, 200, Files.readAllBytes(file.toPath()));
					else
						send(exchange, 404, new byte[0]);
				}
			} catch (Exception e) {
				send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("Offer wall stand-in on http://localhost:" + args[1] + "/offerWallApi.aspx");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static byte[] banners(File feed, Map<String, String> params) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed);
		int cnt = Integer.parseInt(params.get("cnt"));
		NodeList nodes = doc.getElementsByTagName("banner");
		Element[] banners = new Element[nodes.getLength()];
		for (int i = 0; i < banners.length; i++)
			banners[i] = (Element) nodes.item(i);
		for (Element banner : banners) {
			NodeList cats = banner.getElementsByTagName("categories");
			boolean match = cats.getLength() > 0 && Arrays.asList(
					cats.item(0).getTextContent().trim().split("\\s*,\\s*")).contains(params.get("cat"));
			if (!match || cnt-- <= 0)
				banner.getParentNode().removeChild(banner);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
