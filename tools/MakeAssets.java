import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resources from the plain sources under assets/.
 *
 * Run from the project root: java tools/MakeAssets.java
 *
 * Writes into src/main/resources/: image.pak (143 PNGs, assets/images.txt), text.pak (10 UTF-8
 * texts, assets/text/N.txt), map.pak (17 maps, assets/maps/N.txt), logo1-3.png and loading.png
 * (also from images.txt), bgm.mid, hurt.wav, kick.wav and haha.wav (made here).
 * Pak layout (see the game's DrawUtil.openPak): int count, then per entry int length and the bytes.
 */
public class MakeAssets {

	static final Path ASSETS = Paths.get("assets");
	static final Path OUT = Paths.get("src", "main", "resources");

	static final int IMAGE_COUNT = 143;
	static final int TEXT_COUNT = 10;
	static final int MAP_COUNT = 17;
	static final int TILE = 12;

	/** Map characters, in tile-number order: tile n of the tileset is drawn for TILES.charAt(n). */
	static final String TILES = ".#=B-DE+";

	/** Must have as many entries as GameScreen.levelIds (placement index < 21). */
	static final int PLACEMENT_KINDS = 21;

	public static void main(String[] args) throws Exception {
		Files.createDirectories(OUT);
		images();
		texts();
		maps();
		sounds();
		System.out.println("done: " + OUT.toAbsolutePath());
	}

	// ------------------------------------------------------------------ images

	/**
	 * images.txt: "id width height colours [indexed]", then an optional "# note". id is 0..142
	 * (an image.pak entry) or a file name such as logo1.png. colours is rrggbb or aarrggbb; a
	 * comma-separated list gives one colour per 12x12 cell, row by row (the last repeats).
	 * "indexed" writes an 8-bit palette PNG (colour type 3) with a PLTE chunk.
	 */
	static void images() throws IOException {
		byte[][] pak = new byte[IMAGE_COUNT][];
		for (String raw : Files.readAllLines(ASSETS.resolve("images.txt"), StandardCharsets.UTF_8)) {
			String line = raw;
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			line = line.trim();
			if (line.isEmpty())
				continue;
			String[] f = line.split("\\s+");
			if (f.length < 4)
				throw new IOException("images.txt: bad line: " + raw);
			int w = Integer.parseInt(f[1]);
			int h = Integer.parseInt(f[2]);
			String[] cs = f[3].split(",");
			int[] colours = new int[cs.length];
			for (int i = 0; i < cs.length; i++)
				colours[i] = parseColour(cs[i]);
			boolean indexed = f.length > 4 && f[4].equals("indexed");
			byte[] png = indexed ? palettePng(w, h, colours[0]) : rgbaPng(w, h, colours);
			if (f[0].matches("\\d+")) {
				int id = Integer.parseInt(f[0]);
				if (id >= IMAGE_COUNT || pak[id] != null)
					throw new IOException("images.txt: bad or repeated index " + id);
				pak[id] = png;
			} else {
				Files.write(OUT.resolve(f[0]), png);
			}
		}
		for (int i = 0; i < IMAGE_COUNT; i++)
			if (pak[i] == null)
				throw new IOException("images.txt: image " + i + " missing");
		writePak("image.pak", pak);
	}

	static int parseColour(String s) {
		long v = Long.parseLong(s, 16);
		if (s.length() == 6)
			v |= 0xff000000L;
		return (int) v;
	}

	static byte[] rgbaPng(int w, int h, int[] colours) throws IOException {
		int cellsAcross = Math.max(1, w / TILE);
		byte[] raw = new byte[h * (1 + w * 4)];
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				int cell = (y / TILE) * cellsAcross + Math.min(x / TILE, cellsAcross - 1);
				int c = colours[Math.min(cell, colours.length - 1)];
				raw[p++] = (byte) (c >> 16);
				raw[p++] = (byte) (c >> 8);
				raw[p++] = (byte) c;
				raw[p++] = (byte) (c >>> 24);
			}
		}
		return png(w, h, 6, null, null, raw);
	}

	/** Palette entry 0 is the colour; entry 1 is a spare, fully transparent (tRNS). */
	static byte[] palettePng(int w, int h, int colour) throws IOException {
		byte[] plte = { (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour, 0, 0, 0 };
		byte[] trns = { (byte) (colour >>> 24), 0 };
		byte[] raw = new byte[h * (1 + w)];
		return png(w, h, 3, plte, trns, raw);
	}

	static byte[] png(int w, int h, int colourType, byte[] plte, byte[] trns, byte[] raw) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.writeByte(8);
		d.writeByte(colourType);
		d.writeByte(0);
		d.writeByte(0);
		d.writeByte(0);
		chunk(out, "IHDR", ihdr.toByteArray());
		if (plte != null)
			chunk(out, "PLTE", plte);
		if (trns != null)
			chunk(out, "tRNS", trns);
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	// ------------------------------------------------------------------ texts

	/** text/N.txt, UTF-8, stored as is (a leading byte-order mark is dropped). */
	static void texts() throws IOException {
		byte[][] pak = new byte[TEXT_COUNT][];
		for (int i = 0; i < TEXT_COUNT; i++) {
			byte[] b = Files.readAllBytes(ASSETS.resolve("text").resolve(i + ".txt"));
			if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf)
				b = java.util.Arrays.copyOfRange(b, 3, b.length);
			try {
				StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(b));
			} catch (CharacterCodingException e) {
				throw new IOException("text/" + i + ".txt is not UTF-8");
			}
			pak[i] = b;
		}
		writePak("text.pak", pak);
	}

	// ------------------------------------------------------------------ maps

	/**
	 * maps/N.txt: a "[grid]" section, one line per tile row, one character per tile (TILES), and a
	 * "[place]" section, one line per placement: "index x y w h", then any note. index is a
	 * GameScreen.levelIds index; x, y, w, h are pixels, written as a number, "Nt" (N tiles = N*12)
	 * or "Nt+K" / "Nt-K". Lines starting with "//" are comments.
	 *
	 * Output (GameScreen.loadLevel): u8 columns, u8 rows, u8 12, u8 12, the tile numbers row by
	 * row, u8 placement count, then per placement u8 index and x, y, w, h as little-endian u16.
	 */
	static void maps() throws IOException {
		byte[][] pak = new byte[MAP_COUNT][];
		for (int i = 0; i < MAP_COUNT; i++)
			pak[i] = map(ASSETS.resolve("maps").resolve(i + ".txt"));
		writePak("map.pak", pak);
	}

	static byte[] map(Path file) throws IOException {
		List<String> grid = new ArrayList<>();
		List<int[]> places = new ArrayList<>();
		String section = "";
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("//"))
				continue;
			if (line.startsWith("[")) {
				section = line;
				continue;
			}
			if (section.equals("[grid]")) {
				grid.add(line);
			} else if (section.equals("[place]")) {
				String[] f = line.split("\\s+");
				int[] p = new int[5];
				for (int k = 0; k < 5; k++)
					p[k] = value(f[k], file);
				if (p[0] >= PLACEMENT_KINDS)
					throw new IOException(file + ": no such placement index: " + line);
				places.add(p);
			} else {
				throw new IOException(file + ": line outside a section: " + raw);
			}
		}
		int cols = grid.get(0).length();
		int rows = grid.size();
		if (cols > 255 || rows > 255 || places.size() > 255)
			throw new IOException(file + ": too large");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cols);
		out.write(rows);
		out.write(TILE);
		out.write(TILE);
		for (String row : grid) {
			if (row.length() != cols)
				throw new IOException(file + ": rows differ in length: " + row);
			for (int x = 0; x < cols; x++) {
				int t = TILES.indexOf(row.charAt(x));
				if (t < 0)
					throw new IOException(file + ": unknown tile '" + row.charAt(x) + "'");
				out.write(t);
			}
		}
		out.write(places.size());
		for (int[] p : places) {
			out.write(p[0]);
			for (int k = 1; k < 5; k++) {
				if (p[k] < 0 || p[k] > 0xffff)
					throw new IOException(file + ": value out of range: " + p[k]);
				out.write(p[k] & 0xff);
				out.write(p[k] >> 8);
			}
		}
		return out.toByteArray();
	}

	static int value(String s, Path file) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(t([+-]\\d+)?)?").matcher(s);
		if (!m.matches())
			throw new IOException(file + ": bad value " + s);
		int v = Integer.parseInt(m.group(1));
		if (m.group(2) != null) {
			v *= TILE;
			if (m.group(3) != null)
				v += Integer.parseInt(m.group(3));
		}
		return v;
	}

	// ------------------------------------------------------------------ sounds

	static final int RATE = 8000;

	static void sounds() throws IOException {
		Random random = new Random(7);
		// hurt: a falling square tone, 0.18 s
		byte[] hurt = new byte[RATE * 18 / 100];
		double phase = 0;
		for (int i = 0; i < hurt.length; i++) {
			double t = (double) i / hurt.length;
			phase += (700 - 450 * t) / RATE;
			hurt[i] = sample((phase % 1 < 0.5 ? 1 : -1) * 0.5 * (1 - t));
		}
		// kick: a short low thump with a little noise, 0.1 s
		byte[] kick = new byte[RATE / 10];
		phase = 0;
		for (int i = 0; i < kick.length; i++) {
			double t = (double) i / kick.length;
			phase += (160 - 100 * t) / RATE;
			double v = Math.sin(2 * Math.PI * phase) * 0.8 + (random.nextDouble() - 0.5) * 0.3 * (1 - t);
			kick[i] = sample(v * (1 - t));
		}
		// haha: two short buzzy bursts, 0.36 s
		byte[] haha = new byte[RATE * 36 / 100];
		phase = 0;
		for (int i = 0; i < haha.length; i++) {
			double t = i / (double) RATE;
			double local = t < 0.15 ? t / 0.15 : (t >= 0.2 ? (t - 0.2) / 0.15 : -1);
			phase += (t < 0.2 ? 320 : 280) / (double) RATE;
			double v = local < 0 || local > 1 ? 0 : Math.sin(2 * Math.PI * phase) * 0.6 * Math.sin(Math.PI * local);
			haha[i] = sample(v + (phase % 1 < 0.1 ? 0.15 : 0) * (local < 0 || local > 1 ? 0 : 1));
		}
		Files.write(OUT.resolve("hurt.wav"), wav(hurt));
		Files.write(OUT.resolve("kick.wav"), wav(kick));
		Files.write(OUT.resolve("haha.wav"), wav(haha));
		Files.write(OUT.resolve("bgm.mid"), midi());
	}

	static byte sample(double v) {
		int s = (int) Math.round(128 + 127 * Math.max(-1, Math.min(1, v)));
		return (byte) s;
	}

	/** 8 kHz, 8-bit unsigned, mono PCM. */
	static byte[] wav(byte[] pcm) {
		ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length);
		b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
		return b.array();
	}

	/** Format 0, one track: a short 16-note tune over a held bass, looped by the game. */
	static byte[] midi() throws IOException {
		int[] tune = { 72, 76, 79, 76, 77, 81, 79, 76, 74, 77, 76, 72, 74, 71, 72, 0 };
		int[] bass = { 48, 53, 55, 48 };
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20 }); // 120 bpm
		t.write(new byte[] { 0, (byte) 0xc0, 11 }); // channel 0: vibraphone
		t.write(new byte[] { 0, (byte) 0xc1, 32 }); // channel 1: acoustic bass
		for (int i = 0; i < tune.length; i++) {
			if (i % 4 == 0) {
				t.write(new byte[] { 0, (byte) 0x91, (byte) bass[i / 4], 80 });
			}
			if (tune[i] > 0)
				t.write(new byte[] { 0, (byte) 0x90, (byte) tune[i], 90 });
			t.write(varLen(96)); // a quarter note at 96 ticks per quarter
			if (tune[i] > 0)
				t.write(new byte[] { (byte) 0x80, (byte) tune[i], 0 });
			else
				t.write(new byte[] { (byte) 0x80, 60, 0 });
			if (i % 4 == 3)
				t.write(new byte[] { 0, (byte) 0x81, (byte) bass[i / 4], 0 });
		}
		t.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write("MThd".getBytes(StandardCharsets.US_ASCII));
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.write("MTrk".getBytes(StandardCharsets.US_ASCII));
		out.writeInt(t.size());
		out.write(t.toByteArray());
		return bytes.toByteArray();
	}

	static byte[] varLen(int v) {
		if (v < 0x80)
			return new byte[] { (byte) v };
		return new byte[] { (byte) (0x80 | (v >> 7)), (byte) (v & 0x7f) };
	}

	// ------------------------------------------------------------------ pak

	static void writePak(String name, byte[][] entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.length);
		for (byte[] e : entries) {
			out.writeInt(e.length);
			out.write(e);
		}
		Files.write(OUT.resolve(name), bytes.toByteArray());
	}
}
