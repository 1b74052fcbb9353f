// Stand-in for the service's server (which can't be had here): one HTTP server on 127.0.0.1 that
// answers every path the player calls (playlist, stream server choice, devices, EPG, XMLTV,
// version, APK, stats) and serves the live and catch-up HLS streams its playlist hands out.
// Everything is computed from the files under data/ and from in-memory state; JDK only.
package space.renlenia.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public final class StubServer {
  /** Seconds per TS segment, as make-hls.sh cuts them. */
  private static final long SEG = 2;
  /** Segments in a live playlist's sliding window. */
  private static final int LIVE_WINDOW = 6;
  /** Longest catch-up playlist: 2 hours of segments; a longer range is cut there and ends. */
  private static final long ARCHIVE_SEGS = 2 * 3600 / SEG;
  /** Devices not seen for this long drop out of the list. */
  private static final long DEVICE_TTL = 24 * 3600;
  /** Days of XMLTV either side of today (full and lite download). */
  private static final int XMLTV_DAYS = 3;
  private static final int XMLTV_LITE_DAYS = 1;
  private static final ZoneId ACCOUNT_ZONE = ZoneOffset.ofHours(3);
  /** The wording LoadPlaylist maps to its "bad code" text: needToken plus "неверно" / "код"+"провер". */
  static final String WRONG_CODE = "Неверно указан код доступа. Проверьте код и попробуйте ещё раз.";
  static final String BANNED = "Это устройство отключено владельцем подписки.";

  private static final class Device {
    final String ip;
    String name;
    String channel = "";
    long seen;

    Device(String ip, String name) {
      this.ip = ip;
      this.name = name;
    }
  }

  private final HttpServer http;
  private final ExecutorService pool;
  private final Path data;
  private final Path statsFile;
  private final Epg epg;
  /** Access code → account object from accounts.json. */
  private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
  /** Access code → chosen edge id, or "auto". */
  private final Map<String, String> edgeChoice = new HashMap<>();
  /** Access code → device ip → device. */
  private final Map<String, Map<String, Device>> devices = new HashMap<>();
  /** Access code → banned ip → the name it had when kicked. */
  private final Map<String, Map<String, String>> banned = new HashMap<>();
  /** Every request served, as "METHOD /path?query STATUS", oldest first. */
  private final List<String> requests = new CopyOnWriteArrayList<>();

  @SuppressWarnings("unchecked")
  private StubServer(int port, Path dataDir, Path statsFile) throws Exception {
    this.data = dataDir.toAbsolutePath().normalize();
    this.statsFile = statsFile;
    this.epg = new Epg(data.resolve("epg.xml"));
    String text = Files.readString(data.resolve("accounts.json"));
    for (Object a : (List<Object>) Json.parseObject(text).get("accounts")) {
      Map<String, Object> acc = (Map<String, Object>) a;
      accounts.put(Json.str(acc, "code", ""), acc);
    }
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  public static StubServer start(int port, Path dataDir) throws IOException {
    return start(port, dataDir, Paths.get(System.getProperty("java.io.tmpdir"), "stub-server", "stats.jsonl"));
  }

  public static StubServer start(int port, Path dataDir, Path statsFile) throws IOException {
    try {
      return new StubServer(port, dataDir, statsFile);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("cannot start the stub server: " + e, e);
    }
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  /** The requests served so far, as the log line each printed. */
  public List<String> requests() {
    return new ArrayList<>(requests);
  }

  public Path statsFile() {
    return statsFile;
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    int port = 18080;
    Path dataDir = null;
    Path stats = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--port": port = Integer.parseInt(args[i + 1]); break;
        case "--data": dataDir = Paths.get(args[i + 1]); break;
        case "--stats": stats = Paths.get(args[i + 1]); break;
        case "--state": stats = Paths.get(args[i + 1], "stats.jsonl"); break;
        default: throw new IllegalArgumentException("usage: [--port N] [--data DIR] [--state DIR | --stats FILE]");
      }
    }
    if (dataDir == null) dataDir = defaultDataDir();
    StubServer s = stats == null ? start(port, dataDir) : start(port, dataDir, stats);
    System.out.println("stub server on " + s.baseUrl() + " data=" + s.data + " stats=" + s.statsFile);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    Thread.currentThread().join();
  }

  /** The module's data/ folder: beside target/ of the jar or classes, else ./data. */
  private static Path defaultDataDir() throws Exception {
    Path here = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (Path p = here; p != null; p = p.getParent()) {
      if (Files.isRegularFile(p.resolve("data/accounts.json"))) return p.resolve("data");
    }
    return Paths.get("data");
  }

  // ---------------------------------------------------------------- routing

  private void handle(HttpExchange ex) {
    int status = 500;
    try {
      status = route(ex, ex.getRequestURI().getPath());
    } catch (Exception e) {
      try {
        status = send(ex, 500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        // the reply was already under way
      }
    } finally {
      String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status;
      requests.add(line);
      System.out.println(line);
      ex.close();
    }
  }

  private int route(HttpExchange ex, String path) throws Exception {
    String m = ex.getRequestMethod();
    boolean get = m.equals("GET") || m.equals("HEAD");
    switch (path) {
      case "/api/player_playlist.php": return m.equals("POST") ? playlist(ex) : notAllowed(ex);
      case "/api/player_stream_edge.php": return m.equals("POST") ? streamEdge(ex) : notAllowed(ex);
      case "/api/player_devices.php": return m.equals("POST") ? devices(ex) : notAllowed(ex);
      case "/api/player_stats.php": return m.equals("POST") ? stats(ex) : notAllowed(ex);
      case "/api/player_epg.php": return get ? epgNow(ex) : notAllowed(ex);
      case "/api/player_epg_day.php": return get ? epgDay(ex) : notAllowed(ex);
      case "/api/player_version.php": return get ? version(ex) : notAllowed(ex);
      case "/apk/app.apk": return get ? apk(ex) : notAllowed(ex);
      case "/epg/xmltv.xml.gz": return get ? xmltv(ex, false) : notAllowed(ex);
      case "/epg/xmltv-lite.xml": return get ? xmltv(ex, true) : notAllowed(ex);
      default: break;
    }
    String[] p = path.split("/");
    if (get && p.length == 7 && p[1].equals("live") && p[4].equals("channel")) return live(ex, p[2], p[3], p[5], p[6]);
    if (get && p.length == 3 && p[1].equals("logo") && p[2].endsWith(".png")) {
      Path f = hlsDir(p[2].substring(0, p[2].length() - 4));
      if (f != null && Files.isRegularFile(f.resolve("logo.png"))) return sendFile(ex, f.resolve("logo.png"), "image/png");
    }
    if (get && p.length == 4 && p[1].equals("edge") && p[3].equals("health") && edgeKnown(p[2])) {
      return send(ex, 200, "text/plain; charset=utf-8", ("ok " + p[2] + "\n").getBytes(StandardCharsets.UTF_8));
    }
    return send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
  }

  // ---------------------------------------------------------------- player API

  private int playlist(HttpExchange ex) throws IOException {
    Map<String, Object> req = body(ex);
    String code = Json.str(req, "token", "").trim();
    Map<String, Object> acc = accounts.get(code);
    if (acc == null) return json(ex, Json.obj("ok", false, "needToken", true, "error", WRONG_CODE));
    String ip = clientIp(ex);
    synchronized (this) {
      if (banned.computeIfAbsent(code, k -> new HashMap<>()).containsKey(ip)) {
        return json(ex, Json.obj("ok", false, "needToken", false, "error", BANNED));
      }
      Device d = touch(code, ip, ex);
      d.name = userAgent(ex);
    }
    String base = base(ex);
    String edge = effectiveEdge(code, acc);
    List<Object> channels = new ArrayList<>();
    Map<String, Long> groups = new LinkedHashMap<>();
    for (Map<String, Object> ch : channels(acc)) {
      String id = Json.str(ch, "tvgId", "");
      int number = channels.size() + 1;
      String group = Json.str(ch, "group", "Общие");
      groups.merge(group, 1L, Long::sum);
      Path dir = hlsDir(id);
      channels.add(Json.obj(
          "name", Json.str(ch, "name", id),
          "group", group,
          "logo", dir != null && Files.isRegularFile(dir.resolve("logo.png")) ? base + "/logo/" + id + ".png" : "",
          "tvgId", id,
          "tvgName", Json.str(ch, "name", id),
          "chno", Json.str(ch, "chno", ""),
          "catchup", Json.str(ch, "catchup", ""),
          "catchupDays", Json.num(ch, "catchupDays", 0),
          "catchupSource", Json.str(ch, "catchupSource", ""),
          "url", base + "/live/" + code + "/" + edge + "/channel/" + id + "/" + number + ".m3u8"));
    }
    List<Object> groupList = new ArrayList<>();
    groups.forEach((g, n) -> groupList.add(Json.obj("name", g, "count", n)));
    LocalDate paid = LocalDate.parse(Json.str(acc, "paidUntil", "1970-01-01"));
    long now = nowSec();
    return json(ex, Json.obj(
        "ok", true,
        "needToken", false,
        "groups", groupList,
        "channels", channels,
        "epgUrl", base + "/epg/xmltv.xml.gz",
        "epgLiteUrl", base + "/epg/xmltv-lite.xml",
        "count", channels.size(),
        "paidUntil", paid.plusDays(1).atStartOfDay(ACCOUNT_ZONE).toEpochSecond() - 1,
        "paidUntilText", paid.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
        "subscription", Json.str(acc, "subscription", ""),
        "appCode", Json.str(acc, "appCode", ""),
        "epgUpdated", epg.updated(now),
        "streamEdge", edge,
        "streamEdgeAuto", isAuto(code),
        "streamEdges", edgeList(acc, base)));
  }

  private int streamEdge(HttpExchange ex) throws IOException {
    Map<String, Object> req = body(ex);
    String code = Json.str(req, "token", "").trim();
    Map<String, Object> acc = accounts.get(code);
    if (acc == null) return json(ex, Json.obj("ok", false, "error", WRONG_CODE));
    String want = Json.str(req, "edge", "").trim();
    if (!want.isEmpty() && !want.equals("auto") && edgeLabel(acc, want) == null) {
      return json(ex, Json.obj("ok", false, "error", "Нет такого сервера: " + want, "edges", edgeList(acc, base(ex))));
    }
    synchronized (this) {
      edgeChoice.put(code, want.isEmpty() ? "auto" : want);
    }
    String edge = effectiveEdge(code, acc);
    return json(ex, Json.obj("ok", true, "edge", edge, "auto", isAuto(code), "label", edgeLabel(acc, edge),
        "edges", edgeList(acc, base(ex))));
  }

  private int devices(HttpExchange ex) throws IOException {
    Map<String, Object> req = body(ex);
    String code = Json.str(req, "token", "").trim();
    Map<String, Object> acc = accounts.get(code);
    if (acc == null) return json(ex, Json.obj("ok", false, "error", WRONG_CODE));
    String action = Json.str(req, "action", "");
    String ip = Json.str(req, "ip", "").trim();
    long now = nowSec();
    int kicked = 0;
    int unbanned = 0;
    List<Object> list = new ArrayList<>();
    List<Object> blocked = new ArrayList<>();
    synchronized (this) {
      Map<String, Device> devs = devices.computeIfAbsent(code, k -> new LinkedHashMap<>());
      Map<String, String> bans = banned.computeIfAbsent(code, k -> new LinkedHashMap<>());
      devs.values().removeIf(d -> now - d.seen > DEVICE_TTL);
      if (!ip.isEmpty() && action.equals("kick")) {
        Device d = devs.remove(ip);
        if (d != null) kicked = 1;
        bans.put(ip, d != null ? d.name : "");
      } else if (!ip.isEmpty() && action.equals("unban")) {
        if (bans.remove(ip) != null) unbanned = 1;
      }
      for (Device d : devs.values()) {
        list.add(Json.obj("ip", d.ip, "name", d.name, "channel", d.channel, "ago", ago(now - d.seen), "type", type(d.name)));
      }
      bans.forEach((bip, name) -> blocked.add(Json.obj("ip", bip, "name", name, "left", "до разблокировки", "until", 0)));
    }
    long limit = Json.num(acc, "deviceLimit", 4);
    return json(ex, Json.obj("ok", true, "limit", limit, "count", list.size(), "over", list.size() > limit,
        "kicked", kicked, "unbanned", unbanned, "devices", list, "blocked", blocked));
  }

  @SuppressWarnings("unchecked")
  private int stats(HttpExchange ex) throws IOException {
    Object events;
    try {
      events = body(ex, true).get("events");
    } catch (RuntimeException e) {
      events = null;
    }
    if (!(events instanceof List)) {
      return send(ex, 400, "application/json; charset=utf-8",
          Json.write(Json.obj("ok", false, "error", "events[] expected")).getBytes(StandardCharsets.UTF_8));
    }
    StringBuilder lines = new StringBuilder();
    for (Object e : (List<Object>) events) lines.append(Json.write(e)).append('\n');
    synchronized (this) {
      Files.createDirectories(statsFile.toAbsolutePath().getParent());
      Files.writeString(statsFile, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    return json(ex, Json.obj("ok", true, "saved", ((List<Object>) events).size()));
  }

  // ---------------------------------------------------------------- EPG

  private int epgNow(HttpExchange ex) throws IOException {
    boolean full = "1".equals(query(ex).get("full"));
    long now = nowSec();
    String base = base(ex);
    Map<String, Object> items = new LinkedHashMap<>();
    epg.channels.forEach((id, names) -> {
      Epg.Prog[] nn = epg.nowNext(id, now);
      Path dir = hlsDir(id);
      items.put(id, Json.obj(
          "icon", dir != null && Files.isRegularFile(dir.resolve("logo.png")) ? base + "/logo/" + id + ".png" : "",
          "names", names,
          "now", prog(nn[0], full),
          "next", prog(nn[1], full)));
    });
    ex.getResponseHeaders().set("X-Epg-Updated", Long.toString(epg.updated(now)));
    return json(ex, Json.obj("ok", true, "updated", epg.updated(now), "items", items));
  }

  private int epgDay(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    String asked = q.getOrDefault("id", "").trim();
    String id = epg.resolve(asked);
    if (id == null) return json(ex, Json.obj("ok", false, "id", asked, "error", "Нет программы для канала", "programmes", List.of()));
    int days;
    try {
      days = Math.max(1, Math.min(14, Integer.parseInt(q.getOrDefault("days", "7"))));
    } catch (NumberFormatException e) {
      days = 7;
    }
    boolean full = "1".equals(q.get("full"));
    // days back (catch-up) and days ahead of today, in the guide's own UTC offset
    LocalDate today = epg.day(nowSec());
    List<Object> progs = new ArrayList<>();
    for (Epg.Prog p : epg.between(id, today.minusDays(days), today.plusDays(days))) progs.add(prog(p, full));
    return json(ex, Json.obj("ok", true, "id", id, "programmes", progs));
  }

  private static Map<String, Object> prog(Epg.Prog p, boolean withDesc) {
    if (p == null) return null;
    Map<String, Object> m = Json.obj("title", p.title(), "start", p.start(), "stop", p.stop());
    if (withDesc) m.put("desc", p.desc());
    return m;
  }

  /** The XMLTV download named by the playlist; honours If-None-Match / If-Modified-Since. */
  private int xmltv(HttpExchange ex, boolean lite) throws Exception {
    long now = nowSec();
    long updated = epg.updated(now);
    // data/xmltv.xml, when there is one (a test's broken file), is served instead of the built one.
    Path own = data.resolve("xmltv.xml");
    byte[] body = Files.isRegularFile(own) ? Files.readAllBytes(own)
        : epg.xmltv(now, lite ? XMLTV_LITE_DAYS : XMLTV_DAYS, !lite, base(ex) + "/logo/").getBytes(StandardCharsets.UTF_8);
    if (!lite) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
        gz.write(body);
      }
      body = bo.toByteArray();
    }
    StringBuilder hex = new StringBuilder("\"");
    for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) hex.append(String.format("%02x", b));
    String etag = hex.append('"').toString();
    String lastMod = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(updated).atOffset(ZoneOffset.UTC));
    Headers h = ex.getResponseHeaders();
    h.set("ETag", etag);
    h.set("Last-Modified", lastMod);
    String inm = ex.getRequestHeaders().getFirst("If-None-Match");
    String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
    boolean notModified;
    if (inm != null) {
      notModified = inm.contains(etag);
    } else if (ims != null) {
      long since;
      try {
        since = ZonedDateTime.parse(ims.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
      } catch (RuntimeException e) {
        since = -1;
      }
      notModified = since >= updated;
    } else {
      notModified = false;
    }
    if (notModified) {
      ex.sendResponseHeaders(304, -1);
      return 304;
    }
    return send(ex, 200, lite ? "application/xml; charset=utf-8" : "application/gzip", body);
  }

  // ---------------------------------------------------------------- update

  private int version(HttpExchange ex) throws IOException {
    Path dir = data.resolve("update");
    Path json = dir.resolve("version.json");
    if (!Files.isRegularFile(json)) return json(ex, Json.obj("ok", false, "error", "Нет данных об обновлении"));
    Map<String, Object> v = Json.parseObject(Files.readString(json));
    v.keySet().removeIf(k -> k.startsWith("_"));
    v.putIfAbsent("ok", true);
    Path apk = dir.resolve("app.apk");
    if (Files.isRegularFile(apk)) {
      if (Json.str(v, "apkUrl", "").isEmpty()) {
        v.put("apkUrl", base(ex) + "/apk/app.apk?v=" + Json.num(v, "versionCode", 0));
      }
      if (Json.num(v, "apkSize", 0) <= 0) v.put("apkSize", Files.size(apk));
      if (Json.num(v, "updated", 0) <= 0) v.put("updated", Files.getLastModifiedTime(apk).toMillis() / 1000L);
    }
    if (Json.num(v, "updated", 0) <= 0) v.put("updated", Files.getLastModifiedTime(json).toMillis() / 1000L);
    return json(ex, v);
  }

  private int apk(HttpExchange ex) throws IOException {
    Path apk = data.resolve("update").resolve("app.apk");
    if (!Files.isRegularFile(apk)) return send(ex, 404, "text/plain; charset=utf-8", "no apk\n".getBytes(StandardCharsets.UTF_8));
    return sendFile(ex, apk, "application/vnd.android.package-archive");
  }

  // ---------------------------------------------------------------- streams

  /**
   * /live/CODE/EDGE/channel/ID/NUMBER.m3u8 (live or, with utc/start/offset, catch-up) and
   * /live/CODE/EDGE/channel/ID/SEQ.ts.
   */
  private int live(HttpExchange ex, String code, String edge, String id, String file) throws IOException {
    Map<String, Object> acc = accounts.get(code);
    Map<String, Object> ch = null;
    if (acc != null) {
      for (Map<String, Object> c : channels(acc)) if (Json.str(c, "tvgId", "").equals(id)) ch = c;
    }
    Path dir = hlsDir(id);
    int segs = dir == null ? 0 : countSegments(dir);
    if (ch == null || edgeLabel(acc, edge) == null || segs == 0) {
      return send(ex, 404, "text/plain; charset=utf-8", "no such stream\n".getBytes(StandardCharsets.UTF_8));
    }
    String ip = clientIp(ex);
    synchronized (this) {
      if (banned.computeIfAbsent(code, k -> new HashMap<>()).containsKey(ip)) {
        return send(ex, 403, "text/plain; charset=utf-8", (BANNED + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    long now = nowSec();
    long cur = now / SEG;
    long days = Json.num(ch, "catchupDays", 0);
    if (file.endsWith(".ts")) {
      long seq;
      try {
        seq = Long.parseLong(file.substring(0, file.length() - 3));
      } catch (NumberFormatException e) {
        seq = -1;
      }
      long oldest = cur - Math.max(days * 86400 / SEG, 4L * LIVE_WINDOW) - 1;
      if (seq < oldest || seq > cur) {
        return send(ex, 404, "text/plain; charset=utf-8", "segment out of range\n".getBytes(StandardCharsets.UTF_8));
      }
      return sendFile(ex, dir.resolve((seq % segs) + ".ts"), "video/mp2t");
    }
    if (!file.endsWith(".m3u8")) return send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    Map<String, String> q = query(ex);
    Long start = archiveStart(q, now);
    synchronized (this) {
      touch(code, ip, ex).channel = Json.str(ch, "name", id) + (start != null ? " (архив)" : "");
    }
    StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG + "\n");
    long first;
    long end;
    boolean ended = false;
    if (start == null) {
      // live: a sliding window over the looping segments, numbered by the clock
      first = cur - LIVE_WINDOW;
      end = cur;
    } else {
      if (days <= 0 || start < now - days * 86400 || start >= now) {
        return send(ex, 404, "text/plain; charset=utf-8", "no archive for that time\n".getBytes(StandardCharsets.UTF_8));
      }
      // catch-up: EVENT playlist from the asked start that grows with the clock, VOD once capped
      first = start / SEG;
      end = Math.min(cur, first + ARCHIVE_SEGS);
      ended = first + ARCHIVE_SEGS <= cur;
      m.append("#EXT-X-PLAYLIST-TYPE:").append(ended ? "VOD" : "EVENT").append('\n');
    }
    m.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
    // the segments loop, so timestamps jump back at each wrap: one discontinuity per loop
    m.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / segs).append('\n');
    for (long s = first; s < end; s++) {
      if (s != first && s % segs == 0) m.append("#EXT-X-DISCONTINUITY\n");
      if (s == first || s % segs == 0) {
        m.append("#EXT-X-PROGRAM-DATE-TIME:").append(DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(s * SEG))).append('\n');
      }
      m.append("#EXTINF:").append(SEG).append(".000,\n").append(s).append(".ts\n");
    }
    if (ended) m.append("#EXT-X-ENDLIST\n");
    ex.getResponseHeaders().set("Cache-Control", "no-cache");
    return send(ex, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The catch-up start the app's PlaylistApi.catchupUrl put in the query (utc= / start=, or
   * offset= seconds back from lutc= / timestamp= / now), or null for live.
   */
  private static Long archiveStart(Map<String, String> q, long now) {
    try {
      if (q.containsKey("utc")) return Long.parseLong(q.get("utc"));
      if (q.containsKey("start")) return Long.parseLong(q.get("start"));
      if (q.containsKey("offset")) {
        String ref = q.containsKey("lutc") ? q.get("lutc") : q.get("timestamp");
        return (ref != null ? Long.parseLong(ref) : now) - Long.parseLong(q.get("offset"));
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return null;
  }

  private static int countSegments(Path dir) {
    int n = 0;
    while (Files.isRegularFile(dir.resolve(n + ".ts"))) n++;
    return n;
  }

  // ---------------------------------------------------------------- state helpers

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> channels(Map<String, Object> acc) {
    return (List<Map<String, Object>>) (List<?>) acc.getOrDefault("channels", List.of());
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> edges(Map<String, Object> acc) {
    return (List<Map<String, Object>>) (List<?>) acc.getOrDefault("edges", List.of());
  }

  private static String edgeLabel(Map<String, Object> acc, String id) {
    for (Map<String, Object> e : edges(acc)) if (Json.str(e, "id", "").equals(id)) return Json.str(e, "label", id);
    return null;
  }

  private boolean edgeKnown(String id) {
    for (Map<String, Object> acc : accounts.values()) if (edgeLabel(acc, id) != null) return true;
    return false;
  }

  private static List<Object> edgeList(Map<String, Object> acc, String base) {
    List<Object> out = new ArrayList<>();
    for (Map<String, Object> e : edges(acc)) {
      String id = Json.str(e, "id", "");
      out.add(Json.obj("id", id, "label", Json.str(e, "label", id), "healthUrl", base + "/edge/" + id + "/health"));
    }
    return out;
  }

  private synchronized boolean isAuto(String code) {
    return edgeChoice.getOrDefault(code, "auto").equals("auto");
  }

  /** The chosen edge, or for "auto" the account's first one. */
  private synchronized String effectiveEdge(String code, Map<String, Object> acc) {
    String c = edgeChoice.getOrDefault(code, "auto");
    if (!c.equals("auto")) return c;
    List<Map<String, Object>> list = edges(acc);
    return list.isEmpty() ? "main" : Json.str(list.get(0), "id", "main");
  }

  /** Records (or refreshes) the device at this address for the code; caller holds the lock. */
  private Device touch(String code, String ip, HttpExchange ex) {
    Device d = devices.computeIfAbsent(code, k -> new LinkedHashMap<>()).computeIfAbsent(ip, k -> new Device(ip, userAgent(ex)));
    d.seen = nowSec();
    return d;
  }

  private static String ago(long sec) {
    if (sec < 60) return "только что";
    if (sec < 3600) return (sec / 60) + " мин назад";
    return (sec / 3600) + " ч назад";
  }

  private static String type(String ua) {
    String u = ua.toLowerCase();
    if (u.contains("tv")) return "tv";
    if (u.contains("android")) return "android";
    return "other";
  }

  private Path hlsDir(String id) {
    if (!id.matches("[A-Za-z0-9._-]+") || id.contains("..")) return null;
    Path p = data.resolve("hls").resolve(id);
    return Files.isDirectory(p) ? p : null;
  }

  private static long nowSec() {
    return System.currentTimeMillis() / 1000L;
  }

  // ---------------------------------------------------------------- HTTP helpers

  /**
   * The device address: the first X-Forwarded-For entry when a proxy in front set one, else the
   * peer address.
   */
  private static String clientIp(HttpExchange ex) {
    String xff = ex.getRequestHeaders().getFirst("X-Forwarded-For");
    if (xff != null && !xff.isBlank()) return xff.split(",")[0].trim();
    return ex.getRemoteAddress().getAddress().getHostAddress();
  }

  private static String userAgent(HttpExchange ex) {
    String ua = ex.getRequestHeaders().getFirst("User-Agent");
    return ua == null ? "" : ua;
  }

  /** Scheme and host as the client called us, so handed-out URLs point back at this server. */
  private String base(HttpExchange ex) {
    String host = ex.getRequestHeaders().getFirst("Host");
    return host == null || host.isBlank() ? baseUrl() : "http://" + host;
  }

  private static Map<String, Object> body(HttpExchange ex) throws IOException {
    try {
      return body(ex, false);
    } catch (RuntimeException e) {
      return new HashMap<>();
    }
  }

  private static Map<String, Object> body(HttpExchange ex, boolean strict) throws IOException {
    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!strict && text.isBlank()) return new HashMap<>();
    return Json.parseObject(text);
  }

  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw == null) return q;
    for (String part : raw.split("&")) {
      if (part.isEmpty()) continue;
      int eq = part.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
      q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static int notAllowed(HttpExchange ex) throws IOException {
    return send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
  }

  private static int json(HttpExchange ex, Object reply) throws IOException {
    return send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
  }

  private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
      ex.sendResponseHeaders(code, -1);
    } else {
      ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      try (OutputStream o = ex.getResponseBody()) {
        o.write(body);
      }
    }
    return code;
  }

  /** A file with single-range support (bytes=a-b, a-, -n): 206 + Content-Range, or 416. */
  private static int sendFile(HttpExchange ex, Path f, String type) throws IOException {
    long len = Files.size(f);
    long from = 0;
    long to = len - 1;
    int code = 200;
    Headers h = ex.getResponseHeaders();
    h.set("Accept-Ranges", "bytes");
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=") && !range.contains(",") && range.indexOf('-') > 0) {
      String spec = range.substring(6).trim();
      int dash = spec.indexOf('-');
      try {
        if (dash == 0) {
          from = Math.max(0, len - Long.parseLong(spec.substring(1)));
        } else {
          from = Long.parseLong(spec.substring(0, dash));
          if (dash < spec.length() - 1) to = Math.min(len - 1, Long.parseLong(spec.substring(dash + 1)));
        }
      } catch (NumberFormatException e) {
        from = len;
      }
      if (from >= len || from > to) {
        h.set("Content-Range", "bytes */" + len);
        return send(ex, 416, type, new byte[0]);
      }
      code = 206;
      h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
    }
    long count = to - from + 1;
    h.set("Content-Type", type);
    if (ex.getRequestMethod().equals("HEAD")) {
      h.set("Content-Length", Long.toString(Math.max(0, count)));
      ex.sendResponseHeaders(code, -1);
      return code;
    }
    ex.sendResponseHeaders(code, count <= 0 ? -1 : count);
    try (RandomAccessFile r = new RandomAccessFile(f.toFile(), "r"); OutputStream o = ex.getResponseBody()) {
      r.seek(from);
      byte[] buf = new byte[64 * 1024];
      while (count > 0) {
        int n = r.read(buf, 0, (int) Math.min(buf.length, count));
        if (n < 0) break;
        o.write(buf, 0, n);
        count -= n;
      }
    }
    return code;
  }
}
