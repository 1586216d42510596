// Stand-in for The Fortune's game server, on this machine: issues MyCard auth codes for a device and
// trade, records invited friends, and refuses every purchase verification (it can't ask Google, Amazon
// or MyCard) unless a test's own call to markPaid() marked that purchase paid.
// By hand: java -cp target/classes com.fenterio.server.GameServer [port]
package com.fenterio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer
{
	private final HttpServer server;
	/** purchase data, Amazon receipt ids and MyCard auth codes marked paid. */
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	public final List<String> invitedFriends = new CopyOnWriteArrayList<>();

	public GameServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void markPaid(String purchase)
	{
		paid.add(purchase);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw != null ? raw.split("&") : new String[0])
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String answer = answer(exchange.getRequestURI().getPath().substring(1), query);
		byte[] body = (answer != null ? answer : "refused").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer != null ? 200 : 400, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> query)
	{
		switch (path)
		{
		case "verifyPurchase":
			return String.valueOf(paid.contains(query.get("purchaseInfo")));
		case "verifyAmazonPurchase":
			return String.valueOf(paid.contains(query.get("receiptId")));
		case "verifyMyCardPurchase":
			return String.valueOf(paid.contains(query.get("authCode")));
		case "getMyCardAuthCode":
			if (query.getOrDefault("deviceId", "").isEmpty() || query.getOrDefault("facTradSeq", "").isEmpty())
			{
				return null;
			}
			return UUID.randomUUID().toString();
		case "onInviteFriends":
			for (String id : query.getOrDefault("ids", "").split(","))
			{
				if (!id.isEmpty())
				{
					invitedFriends.add(id);
				}
			}
			return "ok";
		default:
			return null;
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18093;
		new GameServer(port);
		System.out.println("game server stand-in on http://localhost:" + port + "/");
	}
}
