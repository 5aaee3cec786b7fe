/*
 * Stand-in for the wallpaper site and its ads list (http://www.wallpapers.example/, which can't be
 * reached here): a small HTTP server that serves a folder of sample files (stubs/site/) for any
 * host name. The app reaches it as its HTTP proxy (http.proxyHost=localhost,
 * http.proxyPort=<port>), so a request line may carry an absolute URL; the URL's path picks the
 * file. GET and POST alike, with Content-Length; "Range: bytes=a-b" is answered with 206 and just
 * those bytes; a missing file is a 404.
 * Start: java -cp target/classes stubsite.StubSite <folder> <port>
 */
package stubsite;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubSite {
	private static final Pattern mRangePattern = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File mRoot;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	private StubSite(File root, int iPort) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress(iPort), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** Starts on a free port. */
	public static StubSite start(File root) throws IOException {
		return new StubSite(root, 0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		File file = new File(mRoot, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] btData = Files.readAllBytes(file.toPath());
		int iStart = 0;
		int iEnd = btData.length - 1;
		int iCode = 200;
		String strRange = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = strRange == null ? null : mRangePattern.matcher(strRange);
		if (matcher != null && matcher.matches()) {
			iStart = Integer.parseInt(matcher.group(1));
			if (matcher.group(2).length() > 0)
				iEnd = Math.min(iEnd, Integer.parseInt(matcher.group(2)));
			if (iStart > iEnd) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + btData.length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			iCode = 206;
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + iStart + "-" + iEnd + "/" + btData.length);
		}
		String strType = java.net.URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type",
				strType == null ? "application/octet-stream" : strType);
		// length 0 would mean chunked to HttpServer; -1 sends Content-Length 0
		exchange.sendResponseHeaders(iCode, iEnd < iStart ? -1 : iEnd - iStart + 1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(btData, iStart, iEnd - iStart + 1);
		}
	}

	public static void main(String[] args) throws IOException {
		StubSite site = new StubSite(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("StubSite serves " + args[0] + " on port " + site.getPort());
	}
}
