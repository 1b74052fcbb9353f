// Stand-in for the service's server (which can't be had here): the programme guide of the stub,
// read from an XMLTV file (data/epg.xml).
//
// A fixed file can't cover "now" forever, so its programmes are taken as a DAILY SCHEDULE: each
// programme keeps its offset from midnight of the file's first day (in the file's own UTC offset)
// and is re-dated to every day that is asked for. The JSON now/next, the day lists and the XMLTV
// download are all computed from that schedule for the current clock.
package space.renlenia.stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Epg {
  private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");

  /** One programme of the daily schedule; offset and length in seconds. */
  private record Slot(String channel, long offset, long length, String title, String desc) {}

  /** One dated programme; start and stop in epoch seconds. */
  record Prog(String channel, long start, long stop, String title, String desc) {}

  final ZoneOffset zone;
  /** Channel id → display names, in file order. */
  final Map<String, List<String>> channels = new LinkedHashMap<>();
  private final List<Slot> slots = new ArrayList<>();
  private final long fileModified;

  Epg(Path file) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = f.newDocumentBuilder().parse(file.toFile());
    NodeList chs = doc.getElementsByTagName("channel");
    for (int i = 0; i < chs.getLength(); i++) {
      Element c = (Element) chs.item(i);
      List<String> names = new ArrayList<>();
      NodeList dn = c.getElementsByTagName("display-name");
      for (int k = 0; k < dn.getLength(); k++) names.add(dn.item(k).getTextContent().trim());
      channels.put(c.getAttribute("id").trim(), names);
    }
    NodeList ps = doc.getElementsByTagName("programme");
    List<OffsetDateTime[]> times = new ArrayList<>();
    OffsetDateTime first = null;
    for (int i = 0; i < ps.getLength(); i++) {
      Element p = (Element) ps.item(i);
      OffsetDateTime a = OffsetDateTime.parse(p.getAttribute("start").trim(), XMLTV_TIME);
      OffsetDateTime b = OffsetDateTime.parse(p.getAttribute("stop").trim(), XMLTV_TIME);
      times.add(new OffsetDateTime[] {a, b});
      if (first == null || a.isBefore(first)) first = a;
    }
    if (first == null) throw new IllegalArgumentException("no programmes in " + file);
    zone = first.getOffset();
    long day0 = first.toLocalDate().atStartOfDay().toEpochSecond(zone);
    for (int i = 0; i < ps.getLength(); i++) {
      Element p = (Element) ps.item(i);
      long a = times.get(i)[0].toEpochSecond();
      long b = times.get(i)[1].toEpochSecond();
      slots.add(new Slot(p.getAttribute("channel").trim(), a - day0, b - a, text(p, "title"), text(p, "desc")));
    }
    fileModified = Files.getLastModifiedTime(file).toMillis() / 1000L;
  }

  private static String text(Element p, String tag) {
    NodeList l = p.getElementsByTagName(tag);
    return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
  }

  LocalDate day(long epochSec) {
    return Instant.ofEpochSecond(epochSec).atOffset(zone).toLocalDate();
  }

  /** When the re-dated guide last changed: today's midnight, or the file's time if newer. */
  long updated(long nowSec) {
    return Math.max(fileModified, day(nowSec).atStartOfDay().toEpochSecond(zone));
  }

  /** A channel id as the file spells it, matched by id or display name, ignoring case; or null. */
  String resolve(String id) {
    String want = id.trim();
    for (Map.Entry<String, List<String>> e : channels.entrySet()) {
      if (e.getKey().equalsIgnoreCase(want)) return e.getKey();
    }
    for (Map.Entry<String, List<String>> e : channels.entrySet()) {
      for (String n : e.getValue()) if (n.equalsIgnoreCase(want)) return e.getKey();
    }
    return null;
  }

  /** Programmes of the channel (or of all channels when null) on days from..to, sorted by start. */
  List<Prog> between(String channel, LocalDate from, LocalDate to) {
    List<Prog> out = new ArrayList<>();
    for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
      long base = d.atStartOfDay().toEpochSecond(zone);
      for (Slot s : slots) {
        if (channel != null && !s.channel.equals(channel)) continue;
        out.add(new Prog(s.channel, base + s.offset, base + s.offset + s.length, s.title, s.desc));
      }
    }
    out.sort(Comparator.comparing(Prog::channel).thenComparingLong(Prog::start));
    return out;
  }

  /** [now, next] for a channel at the given time; either may be null. */
  Prog[] nowNext(String channel, long nowSec) {
    LocalDate today = day(nowSec);
    Prog now = null;
    Prog next = null;
    for (Prog p : between(channel, today.minusDays(1), today.plusDays(1))) {
      if (p.start <= nowSec && nowSec < p.stop) now = p;
      else if (p.start >= nowSec && (next == null || p.start < next.start)) next = p;
    }
    return new Prog[] {now, next};
  }

  /** The schedule re-dated to today ± days, as XMLTV text. */
  String xmltv(long nowSec, int days, boolean withDesc, String logoBase) {
    LocalDate today = day(nowSec);
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub-server\">\n");
    for (Map.Entry<String, List<String>> e : channels.entrySet()) {
      b.append("  <channel id=\"").append(esc(e.getKey())).append("\">");
      for (String n : e.getValue()) b.append("<display-name>").append(esc(n)).append("</display-name>");
      if (logoBase != null) b.append("<icon src=\"").append(esc(logoBase + e.getKey() + ".png")).append("\"/>");
      b.append("</channel>\n");
    }
    for (String ch : channels.keySet()) {
      for (Prog p : between(ch, today.minusDays(days), today.plusDays(days))) {
        b.append("  <programme start=\"").append(time(p.start)).append("\" stop=\"").append(time(p.stop))
            .append("\" channel=\"").append(esc(ch)).append("\"><title>").append(esc(p.title)).append("</title>");
        if (withDesc && !p.desc.isEmpty()) b.append("<desc>").append(esc(p.desc)).append("</desc>");
        b.append("</programme>\n");
      }
    }
    return b.append("</tv>\n").toString();
  }

  private String time(long epochSec) {
    return Instant.ofEpochSecond(epochSec).atOffset(zone).format(XMLTV_TIME);
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
