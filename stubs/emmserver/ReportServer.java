// Stands in for the EMM server: keeps and prints each POST's path and body, and answers m_status.
package emmserver;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class ReportServer implements HttpHandler {
	public final List<String> m_posts = new ArrayList<String>();
	public volatile int m_status = 200;
	private HttpServer m_server;

	/**
	 * Listens on 127.0.0.1 at the port of the report_address setting.
	 */
	public ReportServer(Context context) throws IOException {
		URL url = new URL(ResoureFinder.getInstance().getString(context, "report_address"));
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		m_server.createContext("/", this);
		m_server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = m_status;
		String post = exchange.getRequestURI().getPath() + "\n"
				+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		System.out.println("ReportServer POST " + post);
		synchronized (m_posts) {
			m_posts.add(post);
			m_posts.notifyAll();
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/**
	 * Waits up to 15 s for a POST that holds text, and returns it, or null.
	 */
	public String waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		synchronized (m_posts) {
			while (System.currentTimeMillis() < end) {
				for (String post : m_posts) {
					if (post.contains(text)) {
						return post;
					}
				}
				m_posts.wait(200);
			}
		}
		return null;
	}

	public void stop() {
		m_server.stop(0);
	}
}
