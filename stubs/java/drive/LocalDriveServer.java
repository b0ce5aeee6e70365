// Stand-in for Google Drive's server (the Drive v3 REST API), which can't be had here: a small
// working replacement on 127.0.0.1 for the calls the app's Drive code makes through the
// google-api-services-drive client (Drive.Builder.setRootUrl(server.rootUrl())):
// files.list with the query terms DriveFolder and DriveNode build, files.get (metadata, and
// alt=media with byte ranges), files.create (metadata only, and with media by resumable upload),
// files.update (metadata with addParents/removeParents; PATCH or POST with X-HTTP-Method-Override)
// and files.delete. Files live in memory; "root" names the root folder.
package drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class LocalDriveServer
{
	static final String FOLDER = "application/vnd.google-apps.folder";
	static final int DEFAULT_PAGE_SIZE = 100;

	static final class Item
	{
		String id;
		String name;
		String mimeType;
		final List<String> parents = new ArrayList<>();
		final Map<String, String> appProperties = new LinkedHashMap<>();
		byte[] content;
		long modifiedTime;
	}

	static final class Upload
	{
		Item item;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	static final class HttpError extends Exception
	{
		final int code;

		HttpError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	final HttpServer server;
	final Map<String, Item> items = new LinkedHashMap<>();
	final Map<String, Upload> uploads = new HashMap<>();
	final String rootId;
	int nextId = 1;
	long lastModified;

	/**
	 * Binds a free port on 127.0.0.1 and starts serving at once.
	 */
	public LocalDriveServer() throws IOException
	{
		Item root = new Item();
		root.id = newId();
		root.name = "My Drive";
		root.mimeType = FOLDER;
		root.modifiedTime = touch();
		items.put(root.id, root);
		rootId = root.id;

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The root URL to give Drive.Builder.setRootUrl.
	 */
	public String rootUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	String newId()
	{
		return "f" + Integer.toString(1000 + nextId++, 36) + Long.toString(System.nanoTime() & 0xffff, 36);
	}

	// Modification times only grow, so "modifiedTime desc" always has one order.
	long touch()
	{
		lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
		return lastModified;
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod();
			String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (override != null)
			{
				method = override;
			}
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = readBody(ex);

			synchronized (this)
			{
				// Only new uploads are served; Drive's media update through
				// /upload/drive/v3/files/{id} falls through to the 404 below.
				if (path.equals("/upload/drive/v3/files"))
				{
					upload(ex, method, query, body);
				}
				else if (path.equals("/drive/v3/files"))
				{
					if (method.equals("GET"))
					{
						list(ex, query);
					}
					else if (method.equals("POST"))
					{
						Item item = newItem(parseJson(body));
						sendJson(ex, 200, fileJson(item, query.get("fields")));
					}
					else
					{
						throw new HttpError(405, "Method not allowed: " + method);
					}
				}
				else if (path.startsWith("/drive/v3/files/"))
				{
					String id = URLDecoder.decode(path.substring("/drive/v3/files/".length()), "UTF-8");
					Item item = find(id);
					if (method.equals("GET"))
					{
						if ("media".equals(query.get("alt")))
						{
							media(ex, item);
						}
						else
						{
							sendJson(ex, 200, fileJson(item, query.get("fields")));
						}
					}
					else if (method.equals("PATCH"))
					{
						update(item, parseJson(body), query);
						sendJson(ex, 200, fileJson(item, query.get("fields")));
					}
					else if (method.equals("DELETE"))
					{
						// Only this item goes; Drive also deletes a folder's descendants, while
						// here its children keep a parent id that no longer exists.
						items.remove(item.id);
						ex.sendResponseHeaders(204, -1);
					}
					else
					{
						throw new HttpError(405, "Method not allowed: " + method);
					}
				}
				else
				{
					throw new HttpError(404, "Not found: " + path);
				}
			}
		}
		catch (HttpError e)
		{
			sendError(ex, e.code, e.getMessage());
		}
		catch (RuntimeException e)
		{
			sendError(ex, 400, String.valueOf(e.getMessage()));
		}
		finally
		{
			ex.close();
		}
	}

	Item find(String id) throws HttpError
	{
		Item item = items.get(id.equals("root") ? rootId : id);
		if (item == null)
		{
			throw new HttpError(404, "File not found: " + id + ".");
		}
		return item;
	}

	// ---------------------------------------------------------------------------------------------
	// files.list

	void list(HttpExchange ex, Map<String, String> query) throws IOException, HttpError
	{
		Predicate<Item> filter = new QueryParser(query.getOrDefault("q", "")).parse();

		List<Item> matches = new ArrayList<>();
		for (Item item : items.values())
		{
			if (!item.id.equals(rootId) && filter.test(item))
			{
				matches.add(item);
			}
		}
		// Any other orderBy leaves creation order, while Drive sorts by any of its listed keys,
		// such as name or createdTime.
		if ("modifiedTime desc".equals(query.get("orderBy")))
		{
			matches.sort((a, b) -> Long.compare(b.modifiedTime, a.modifiedTime));
		}

		int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
		// pageSize is not read, so pages always hold up to 100, while Drive honours a pageSize up
		// to 1000.
		int end = Math.min(matches.size(), start + DEFAULT_PAGE_SIZE);

		String fields = query.get("fields");
		Mask mask = (fields == null) ? null : Mask.parse(fields);
		Mask fileMask = (mask == null) ? null : mask.children.get("files");
		JsonArray files = new JsonArray();
		for (Item item : matches.subList(Math.min(start, end), end))
		{
			files.add(fileJson(item, fileMask));
		}
		JsonObject result = new JsonObject();
		result.addProperty("kind", "drive#fileList");
		if (end < matches.size())
		{
			result.addProperty("nextPageToken", Integer.toString(end));
		}
		result.addProperty("incompleteSearch", false);
		result.add("files", files);
		if (mask != null)
		{
			result = mask.apply(result);
		}
		sendJson(ex, 200, result);
	}

	// ---------------------------------------------------------------------------------------------
	// files.create / files.update / files.delete

	Item newItem(JsonObject meta) throws HttpError
	{
		Item item = new Item();
		item.id = newId();
		item.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
		item.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
		if (meta.has("parents"))
		{
			for (JsonElement p : meta.getAsJsonArray("parents"))
			{
				item.parents.add(find(p.getAsString()).id);
			}
		}
		if (item.parents.isEmpty())
		{
			item.parents.add(rootId);
		}
		if (meta.has("appProperties"))
		{
			setProperties(item, meta.getAsJsonObject("appProperties"));
		}
		item.content = new byte[0];
		item.modifiedTime = touch();
		items.put(item.id, item);
		return item;
	}

	void update(Item item, JsonObject meta, Map<String, String> query) throws HttpError
	{
		// Only name and appProperties are taken from the body; other writable fields Drive would
		// apply, such as mimeType or description, are dropped silently.
		if (meta.has("name"))
		{
			item.name = meta.get("name").getAsString();
		}
		if (meta.has("appProperties"))
		{
			setProperties(item, meta.getAsJsonObject("appProperties"));
		}
		String add = query.get("addParents");
		if (add != null)
		{
			for (String p : add.split(","))
			{
				String id = find(p).id;
				if (!item.parents.contains(id))
				{
					item.parents.add(id);
				}
			}
		}
		String remove = query.get("removeParents");
		if (remove != null)
		{
			for (String p : remove.split(","))
			{
				item.parents.remove(find(p).id);
			}
		}
		item.modifiedTime = touch();
	}

	// A null value removes the property, as on Drive.
	static void setProperties(Item item, JsonObject properties)
	{
		for (Map.Entry<String, JsonElement> e : properties.entrySet())
		{
			if (e.getValue().isJsonNull())
			{
				item.appProperties.remove(e.getKey());
			}
			else
			{
				item.appProperties.put(e.getKey(), e.getValue().getAsString());
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Media: resumable upload, download

	static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
	static final Pattern QUERY_RANGE = Pattern.compile("bytes \\*/(\\d+|\\*)");

	void upload(HttpExchange ex, String method, Map<String, String> query, byte[] body) throws IOException, HttpError
	{
		String uploadId = query.get("upload_id");
		// uploadType is not read, so any request without upload_id opens a resumable session; a
		// non-empty media or multipart body, which Drive accepts, fails here as invalid JSON.
		if (uploadId == null)
		{
			// The session starts with the metadata; the item appears once its bytes are in.
			Upload upload = new Upload();
			JsonObject meta = (body.length > 0) ? parseJson(body) : new JsonObject();
			upload.item = newItem(meta);
			items.remove(upload.item.id);
			String id = "u" + nextId++;
			uploads.put(id, upload);
			ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
			ex.sendResponseHeaders(200, -1);
			return;
		}

		Upload upload = uploads.get(uploadId);
		if (upload == null || !method.equals("PUT"))
		{
			throw new HttpError(404, "No upload session: " + uploadId);
		}
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		long total = -1;
		if (range != null)
		{
			Matcher m = RANGE.matcher(range);
			Matcher q = QUERY_RANGE.matcher(range);
			if (m.matches())
			{
				if (Long.parseLong(m.group(1)) != upload.data.size())
				{
					throw new HttpError(400, "Content-Range does not continue at " + upload.data.size());
				}
				total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
			}
			else if (q.matches())
			{
				total = q.group(1).equals("*") ? -1 : Long.parseLong(q.group(1));
			}
			else
			{
				throw new HttpError(400, "Bad Content-Range: " + range);
			}
		}
		else
		{
			total = body.length;
		}
		upload.data.write(body);

		if (total >= 0 && upload.data.size() >= total)
		{
			uploads.remove(uploadId);
			Item item = upload.item;
			item.content = upload.data.toByteArray();
			item.modifiedTime = touch();
			items.put(item.id, item);
			sendJson(ex, 200, fileJson(item, query.get("fields")));
		}
		else
		{
			// 308: the client sends the next chunk from the byte after the range received.
			if (upload.data.size() > 0)
			{
				ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
			}
			ex.sendResponseHeaders(308, -1);
		}
	}

	static final Pattern REQUESTED_RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	void media(HttpExchange ex, Item item) throws IOException
	{
		// A folder downloads as an empty 200 here, while Drive refuses alt=media on folders and
		// other Google-native types.
		byte[] content = item.content;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", item.mimeType);
		Matcher m = (range == null) ? null : REQUESTED_RANGE.matcher(range);
		if (m != null && m.matches() && content.length > 0)
		{
			int first = (int)Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
			int last = m.group(2).isEmpty() ? content.length - 1 : (int)Math.min(Long.parseLong(m.group(2)), content.length - 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
			ex.sendResponseHeaders(206, last - first + 1);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(content, first, last - first + 1);
			}
		}
		else
		{
			ex.sendResponseHeaders(200, (content.length == 0) ? -1 : content.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(content);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// JSON

	JsonObject fileJson(Item item, String fields)
	{
		return fileJson(item, (fields == null) ? null : Mask.parse(fields));
	}

	// Without a field mask, Drive v3 answers kind, id, name and mimeType; a mask may also ask for
	// appProperties, the one other field the app reads.
	JsonObject fileJson(Item item, Mask mask)
	{
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#file");
		json.addProperty("id", item.id);
		json.addProperty("name", item.name);
		json.addProperty("mimeType", item.mimeType);
		if (mask == null)
		{
			return json;
		}
		if (!item.appProperties.isEmpty())
		{
			JsonObject properties = new JsonObject();
			for (Map.Entry<String, String> e : item.appProperties.entrySet())
			{
				properties.addProperty(e.getKey(), e.getValue());
			}
			json.add("appProperties", properties);
		}
		// Other masked fields, such as parents, modifiedTime or *, come back absent here, where
		// Drive returns them.
		return mask.apply(json);
	}

	/**
	 * A partial-response field mask such as "files(id,name),nextPageToken".
	 */
	static final class Mask
	{
		final Map<String, Mask> children = new LinkedHashMap<>();

		static Mask parse(String fields)
		{
			Mask mask = new Mask();
			int[] pos = {0};
			mask.read(fields.replace(" ", ""), pos);
			return mask;
		}

		void read(String s, int[] pos)
		{
			while (pos[0] < s.length() && s.charAt(pos[0]) != ')')
			{
				int start = pos[0];
				while (pos[0] < s.length() && ",()".indexOf(s.charAt(pos[0])) < 0)
				{
					pos[0]++;
				}
				String name = s.substring(start, pos[0]);
				Mask child = null;
				if (pos[0] < s.length() && s.charAt(pos[0]) == '(')
				{
					pos[0]++;
					child = new Mask();
					child.read(s, pos);
					pos[0]++;
				}
				children.put(name, child);
				if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
				{
					pos[0]++;
				}
			}
		}

		JsonObject apply(JsonObject json)
		{
			JsonObject out = new JsonObject();
			for (Map.Entry<String, Mask> e : children.entrySet())
			{
				JsonElement value = json.get(e.getKey());
				Mask sub = e.getValue();
				if (value == null)
				{
					continue;
				}
				if (sub != null && value.isJsonArray())
				{
					JsonArray array = new JsonArray();
					for (JsonElement v : value.getAsJsonArray())
					{
						array.add(v.isJsonObject() ? sub.apply(v.getAsJsonObject()) : v);
					}
					value = array;
				}
				else if (sub != null && value.isJsonObject())
				{
					value = sub.apply(value.getAsJsonObject());
				}
				out.add(e.getKey(), value);
			}
			return out;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Search queries: terms joined by "and", with parentheses. Terms: name and mimeType compared
	// with =, trashed = false, 'id' in parents, and appProperties has { key='k' and value='v' }.

	final class QueryParser
	{
		final List<String> tokens = new ArrayList<>();
		final List<Boolean> literal = new ArrayList<>();
		int pos;

		QueryParser(String q) throws HttpError
		{
			int i = 0;
			while (i < q.length())
			{
				char c = q.charAt(i);
				if (Character.isWhitespace(c))
				{
					i++;
				}
				else if (c == '\'')
				{
					StringBuilder sb = new StringBuilder();
					i++;
					while (true)
					{
						if (i >= q.length())
						{
							throw new HttpError(400, "Invalid Value: unterminated string in q");
						}
						char d = q.charAt(i++);
						if (d == '\\' && i < q.length())
						{
							sb.append(q.charAt(i++));
						}
						else if (d == '\'')
						{
							break;
						}
						else
						{
							sb.append(d);
						}
					}
					tokens.add(sb.toString());
					literal.add(true);
				}
				else if ("(){}=".indexOf(c) >= 0)
				{
					tokens.add(String.valueOf(c));
					literal.add(false);
					i++;
				}
				else
				{
					int start = i;
					while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_'))
					{
						i++;
					}
					if (start == i)
					{
						throw new HttpError(400, "Invalid Value: unexpected '" + c + "' in q");
					}
					tokens.add(q.substring(start, i));
					literal.add(false);
				}
			}
		}

		Predicate<Item> parse() throws HttpError
		{
			if (tokens.isEmpty())
			{
				return item -> true;
			}
			Predicate<Item> p = and();
			if (pos != tokens.size())
			{
				throw error();
			}
			return p;
		}

		HttpError error()
		{
			return new HttpError(400, "Invalid Value: q near token " + pos);
		}

		boolean keyword(String word)
		{
			if (pos < tokens.size() && !literal.get(pos) && tokens.get(pos).equals(word))
			{
				pos++;
				return true;
			}
			return false;
		}

		void expect(String word) throws HttpError
		{
			if (!keyword(word))
			{
				throw error();
			}
		}

		String string() throws HttpError
		{
			if (pos < tokens.size() && literal.get(pos))
			{
				return tokens.get(pos++);
			}
			throw error();
		}

		Predicate<Item> and() throws HttpError
		{
			Predicate<Item> p = term();
			while (keyword("and"))
			{
				p = p.and(term());
			}
			return p;
		}

		Predicate<Item> term() throws HttpError
		{
			if (keyword("("))
			{
				Predicate<Item> p = and();
				expect(")");
				return p;
			}
			if (pos < tokens.size() && literal.get(pos))
			{
				String id = string();
				expect("in");
				expect("parents");
				return item -> item.parents.contains(id);
			}
			if (keyword("appProperties"))
			{
				expect("has");
				expect("{");
				expect("key");
				expect("=");
				String key = string();
				expect("and");
				expect("value");
				expect("=");
				String value = string();
				expect("}");
				return item -> value.equals(item.appProperties.get(key));
			}
			if (keyword("trashed"))
			{
				expect("=");
				expect("false");
				// No call the app makes trashes a file, so every file here is untrashed.
				return item -> true;
			}
			if (keyword("name"))
			{
				expect("=");
				String value = string();
				return item -> item.name.equals(value);
			}
			if (keyword("mimeType"))
			{
				expect("=");
				String value = string();
				return item -> item.mimeType.equals(value);
			}
			// Drive's q also takes or, not, contains, != and fields such as modifiedTime; each of
			// these is refused with a 400 here.
			throw error();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP helpers

	static Map<String, String> parseQuery(String raw) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), "UTF-8");
				String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				query.put(key, value);
			}
		}
		return query;
	}

	static byte[] readBody(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
		{
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static JsonObject parseJson(byte[] body) throws HttpError
	{
		try
		{
			return (body.length == 0) ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			throw new HttpError(400, "Invalid JSON payload received.");
		}
	}

	static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException
	{
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// The error body that GoogleJsonResponseException reads.
	static void sendError(HttpExchange ex, int code, String message) throws IOException
	{
		// Drive's errors entries also carry a reason, such as notFound, so GoogleJsonError details
		// read from this body have a null reason.
		JsonObject detail = new JsonObject();
		detail.addProperty("message", message);
		detail.addProperty("domain", "global");
		JsonArray errors = new JsonArray();
		errors.add(detail);
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		error.add("errors", errors);
		JsonObject json = new JsonObject();
		json.add("error", error);
		sendJson(ex, code, json);
	}
}
