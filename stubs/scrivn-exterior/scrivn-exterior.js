// Stand-in for Scrivn's exterior engine, the script ExteriorEngine loads as the asset
// scrivn-exterior.js: the real one is Scrivn's and is not in this build. The build packages this
// folder as the app's assets (aapt -A). It answers the engine's operations plainly from what it
// is handed: "summary" the sides, the photos still to read and a roof from the footprint and a
// pitch (typed, read, or measured at a gable; else 4/12 assumed), with a gable or hip at each end
// and the sizes scaled to a typed garage door; "prepare" one side's trace
// request for Scrivn; "take" Scrivn's answer kept in the finish; "report" a one-page PDF of the
// summary, in Base64. It reads its input through ScanBridge.input and answers with put and done.
var ScrivnExterior = (function () {
  var NOT_SCALED = "Not scaled to a tape \u2013 sizes are the phone's own.";

  function finishOf(f) { return f && typeof f === "object" ? f : { format: "scrivn-finish/1" }; }
  function readOf(finish, index) { return (finish.sides || {})[String(index)]; }
  function num(v) { return typeof v === "number" && isFinite(v); }

  /** The footprint's area in square metres (shoelace). */
  function area(ring) {
    var a = 0;
    for (var i = 0; i < ring.length; i++) {
      var p = ring[i], q = ring[(i + 1) % ring.length];
      a += p[0] * q[1] - q[0] * p[1];
    }
    return Math.abs(a) / 2;
  }

  function pitchOf(c, finish) {
    if (num(finish.pitch)) return { rise: finish.pitch, source: "typed" };
    for (var k in finish.sides || {}) if (num(finish.sides[k].pitch)) return { rise: finish.sides[k].pitch, source: "photos" };
    for (var i = 0; i < c.sides.length; i++) if (num(c.sides[i].pitch_12)) return { rise: c.sides[i].pitch_12, source: "sides" };
    return { rise: 4, source: "assumed" };
  }

  /** The typed garage door over the widest garage door tapped on a side; 1 when nothing scales. */
  function garageScale(c, finish) {
    if (c.taped || !num(finish.garageDoorFeet)) return 1;
    var widest = 0;
    c.sides.forEach(function (s) { s.openings.forEach(function (o) { if (o.kind === "garage") widest = Math.max(widest, o.width_m); }); });
    return widest > 0 ? finish.garageDoorFeet * 0.3048 / widest : 1;
  }

  function sizes(c, finish, k) {
    if (c.taped) return "Scaled to a taped side: " + c.taped.metres.toFixed(2) + " m.";
    if (k !== 1) return "Scaled to the garage door: " + finish.garageDoorFeet + " ft.";
    if (num(finish.garageDoorFeet)) return "No garage door tapped on a side to scale the " + finish.garageDoorFeet + " ft door against. " + NOT_SCALED;
    return NOT_SCALED;
  }

  /**
   * The roof's ends: the ridge runs along the footprint's longest side, and each side more across
   * it than along it is an end, a gable unless said otherwise. A hip end shortens the ridge by half
   * the width and turns the end's two rakes into hips.
   */
  function ends(c, finish, k, rise) {
    var from = {}, to = {}, runs = [];
    c.corners.forEach(function (p) { to[p.from] = p; from[p.to] = p; });
    c.sides.forEach(function (s) {
      if (from[s.index] && to[s.index]) runs.push({ side: s, u: (to[s.index].u - from[s.index].u) * k, v: (to[s.index].v - from[s.index].v) * k });
    });
    if (!runs.length) return null;
    function len(r) { return Math.sqrt(r.u * r.u + r.v * r.v); }
    var ridge = runs.reduce(function (a, b) { return len(b) > len(a) ? b : a; });
    function along(u, v) { return (u * ridge.u + v * ridge.v) / len(ridge); }
    function spread(f) { var xs = c.footprint.map(f); return Math.max.apply(null, xs) - Math.min.apply(null, xs); }
    var run = spread(function (p) { return along(p[0] * k, p[1] * k); }), half = spread(function (p) { return along(p[1] * k, -p[0] * k); }) / 2;
    var list = runs.filter(function (r) { return Math.abs(along(r.u, r.v)) < len(r) * Math.SQRT1_2; }).map(function (r) {
      var said = (finish.ends || {})[String(r.side.index)];
      return { index: r.side.index, name: r.side.name, kind: said || "gable", how: said ? "said" : "assumed" };
    });
    var hips = list.filter(function (e) { return e.kind === "hip"; }).length, r = rise / 12;
    return { ends: list, lines: " Ridge " + Math.max(0, run - hips * half).toFixed(1) + " m, " + hips * 2 + " hip(s) of " +
      (half * Math.sqrt(2 + r * r)).toFixed(1) + " m, " + (list.length - hips) * 2 + " rake(s) of " + (half * Math.sqrt(1 + r * r)).toFixed(1) + " m." };
  }

  function summary(input) {
    var c = input.capture, finish = finishOf(input.finish);
    var sides = c.sides.map(function (s) {
      var read = readOf(finish, s.index);
      var photos = s.photos.map(function (p) { return p.n; });
      return { index: s.index, name: s.name, photos: photos, toRead: photos.length > 0 && !read,
        said: read ? read.said || [] : [], walls: read ? read.walls : null };
    });
    var notSeen = c.sides.filter(function (s) { return s.photos.length === 0; }).map(function (s) { return s.name; });
    var pitch = pitchOf(c, finish), k = garageScale(c, finish);
    var roof = null;
    if (c.closed) {
      var m2 = area(c.footprint) * k * k, end = ends(c, finish, k, pitch.rise);
      var slope = Math.sqrt(1 + (pitch.rise / 12) * (pitch.rise / 12));
      roof = { pitchText: (Math.round(pitch.rise * 2) / 2) + "/12", pitchSource: pitch.source,
        pitchWords: pitch.rise + " in 12", squares: (m2 * slope * 10.7639 / 100).toFixed(1),
        lines: "Footprint " + m2.toFixed(1) + " m\u00b2, no overhang." + (end ? end.lines : ""), eave: "none", rake: "none" };
      if (end && end.ends.length) roof.ends = end.ends;
    }
    return JSON.stringify({ engine: "stand-in", closes: !!c.closed,
      reason: c.closed ? null : "the sides don't go all the way round", sides: sides, roof: roof,
      assumed: roof && pitch.source === "assumed" ? ["Pitch 4/12."] : [], neighbours: { notSeen: notSeen }, sizes: sizes(c, finish, k) });
  }

  function sideAt(c, index) {
    for (var i = 0; i < c.sides.length; i++) if (c.sides[i].index === index) return c.sides[i];
    throw new Error("No side " + index + ".");
  }

  function prepare(input) {
    var c = input.capture, s = sideAt(c, input.index);
    return JSON.stringify({ captureId: c.capture_id || "", index: s.index, side: s });
  }

  function take(input) {
    var finish = finishOf(input.finish), a = input.answer;
    finish.sides = finish.sides || {};
    var walls = a.walls || null;
    if (walls) walls.taken = true;
    finish.sides[String(input.index)] = { said: a.said || [], walls: walls, pitch: num(a.pitch) ? a.pitch : null };
    delete finish.acceptedAt;
    return JSON.stringify(finish);
  }

  function base64(text) {
    var abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", out = "";
    for (var i = 0; i < text.length; i += 3) {
      var n = (text.charCodeAt(i) << 16) | ((text.charCodeAt(i + 1) || 0) << 8) | (text.charCodeAt(i + 2) || 0);
      out += abc.charAt(n >> 18 & 63) + abc.charAt(n >> 12 & 63) +
        (i + 1 < text.length ? abc.charAt(n >> 6 & 63) : "=") + (i + 2 < text.length ? abc.charAt(n & 63) : "=");
    }
    return out;
  }

  /** A one-page PDF of [lines] in Helvetica, ASCII only. */
  function pdf(lines) {
    var text = "BT /F1 11 Tf 50 800 Td 14 TL " + lines.map(function (l) {
      return "(" + l.replace(/[^\x20-\x7e]/g, "-").replace(/([\\()])/g, "\\$1") + ") '";
    }).join(" ") + " ET";
    var objects = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
      "<< /Length " + text.length + " >>\nstream\n" + text + "\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"];
    var out = "%PDF-1.4\n", offsets = [];
    objects.forEach(function (o, i) { offsets.push(out.length); out += (i + 1) + " 0 obj\n" + o + "\nendobj\n"; });
    var xref = out.length;
    out += "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n";
    offsets.forEach(function (o) { out += ("000000000" + o).slice(-10) + " 00000 n \n"; });
    return out + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n";
  }

  function report(input) {
    var s = JSON.parse(summary(input)), meta = input.meta || {}, k = garageScale(input.capture, finishOf(input.finish));
    var lines = [meta.title || "Exterior", meta.date || "", ""];
    if (s.roof) lines.push("Roof: " + s.roof.squares + " SQ at " + s.roof.pitchText + " (" + s.roof.pitchSource + ")");
    else lines.push("No roof: " + (s.reason || "no roof could be drawn"));
    input.capture.sides.forEach(function (side) {
      lines.push(side.name + ": " + (side.length_m * k).toFixed(2) + " m, " + side.openings.length + " opening(s), " + side.photos.length + " photo(s)");
    });
    lines.push(s.sizes, "", "Made with " + (meta.madeWith || ""));
    return base64(pdf(lines));
  }

  var ops = { summary: summary, prepare: prepare, take: take, report: report };

  return {
    version: "stand-in 1",
    run: function (id, op) {
      try {
        var fn = ops[op];
        if (!fn) throw new Error("No operation " + op + ".");
        ScanBridge.put(id, fn(JSON.parse(String(ScanBridge.input(id)))));
        ScanBridge.done(id, "");
      } catch (e) {
        ScanBridge.done(id, String(e && e.message || e));
      }
    }
  };
})();
