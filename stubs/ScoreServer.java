// Stand-in for the game's score server, which cannot be had here. It answers the two requests that
// ChicagoWars sends, /backend/scoresubmission.asp and /backend/globalhighscore.asp, from the
// entries submitted while it runs. Start it with: java stubs/ScoreServer.java PORT
// The game's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
// so requests come with absolute targets; the path and query are read from them alike.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    final HttpServer server;
    // Each submission's decoded query: game, name, score, series, email, country.
    final List<Map<String, String>> entries = new ArrayList<>();

    public static void main(String args[]) throws IOException
    {
        new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("Score server stand-in on 127.0.0.1:" + args[0]);
    }

    ScoreServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/scoresubmission.asp", this::submit);
        server.createContext("/backend/globalhighscore.asp", this::top);
        server.start();
    }

    private synchronized void submit(HttpExchange exchange) throws IOException
    {
        Map<String, String> entry = query(exchange);
        try
        {
            Integer.parseInt(entry.get("score"));
        }
        catch(NumberFormatException e)
        {
            answer(exchange, 400, "bad score");
            return;
        }
        if(entry.get("game") == null || entry.get("series") == null || entry.get("name") == null)
        {
            answer(exchange, 400, "missing game, series or name");
            return;
        }
        entries.add(entry);
        answer(exchange, 200, "OK");
    }

    // The game's and series' entries, highest score first, at most top of them, as
    // name~~score~~name~~score.
    private synchronized void top(HttpExchange exchange) throws IOException
    {
        Map<String, String> request = query(exchange);
        int top = 10;
        if(request.get("top") != null)
            top = Integer.parseInt(request.get("top"));
        List<Map<String, String>> found = new ArrayList<>();
        for(Map<String, String> entry : entries)
            if(entry.get("game").equals(request.get("game")) && entry.get("series").equals(request.get("series")))
                found.add(entry);
        found.sort((a, b) -> Integer.parseInt(b.get("score")) - Integer.parseInt(a.get("score")));
        StringBuilder body = new StringBuilder();
        for(int n = 0; n < found.size() && n < top; n++)
        {
            if(n > 0)
                body.append("~~");
            body.append(found.get(n).get("name")).append("~~").append(found.get(n).get("score"));
        }
        answer(exchange, 200, body.toString());
    }

    // The game sends each byte of a value as %XY or as itself, and reads the answer byte by byte,
    // so both sides use ISO-8859-1.
    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if(raw != null)
            for(String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if(eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte bytes[] = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
