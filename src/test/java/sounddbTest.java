/*
 * Tests of the sounddb applet, driven through an AppletStub as a browser would drive it, against a
 * Camera process started from stubs/Camera.java on a port of the test's own. The Camera prints one
 * line per request, such as "GET /audio.cgi 200", and a reader thread copies those lines into the
 * shared log. Tests then poll counts of those lines with waitFor. Sound that reaches the audio
 * device is checked through the WAV file at PLAYED. After each test, stopAll stops the applet,
 * ends every started process and closes any server the test opened.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

public class sounddbTest {
	static final String SERIAL = "YWUkaM59x0YpbvG0"; // admin:secret, as in sounddb.jnlp
	static final File PLAYED = new File("target/played.wav"); // written by stubs/asound.conf
	static final File NOISE = new File("target/noise16k.wav");
	/**
	 * Static, so it survives JUnit making a fresh instance for each test: the first test gets
	 * 18000, the next 18001, and so on.
	 */
	static int nextPort = 18000;

	int port = nextPort++;
	/**
	 * Synchronized because a reader thread appends while the test counts; streaming a synchronized
	 * list still needs the lock that count takes.
	 */
	List<String> log = Collections.synchronizedList(new ArrayList<>());
	List<Process> processes = new ArrayList<>();
	ServerSocket server;
	sounddb applet;

	// The host's part: an AppletStub with the page's parameters and the camera as codebase, then init().
	sounddb applet(String... params) throws Exception {
		Map<String, String> map = new HashMap<>();
		// Alternating name/value pairs; an odd count throws at params[i+1]. A repeated name keeps
		// its last value.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i+1]);
		}
		// The same port the Camera process or the test's server listens on.
		URL codeBase = new URL("http://127.0.0.1:" + port + "/");
		applet = new sounddb();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return map.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		return applet;
	}

	/**
	 * The page parameters come first, so a later pair overrides them: start("DeviceSerialNo", x)
	 * replaces SERIAL with x, because map.put keeps the last value.
	 */
	sounddb start(String... params) throws Exception {
		List<String> all = new ArrayList<>(List.of("RemotePort", "" + port, "DeviceSerialNo", SERIAL));
		all.addAll(List.of(params));
		applet(all.toArray(new String[0])).start();
		return applet;
	}

	Process run(String... command) throws Exception {
		// Merging stderr into stdout lets one reader drain both, so a chatty process can't block
		// on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(process);
		return process;
	}

	void camera(String wav, String... mode) throws Exception {
		// Runs the source file directly with the current JDK's launcher.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/Camera.java", "" + port, wav, "admin:secret"));
		command.addAll(List.of(mode));
		BufferedReader out = new BufferedReader(new InputStreamReader(run(command.toArray(new String[0])).getInputStream()));
		// Camera prints this only after its ServerSocket is bound, so the applet never connects
		// too early. If the process dies first, readLine gives null and the test fails with a
		// NullPointerException.
		assertTrue(out.readLine().startsWith("camera listening"));
		new Thread(() -> out.lines().forEach(log::add)).start();
	}

	long count(Predicate<String> which) {
		synchronized (log) {
			return log.stream().filter(which).count();
		}
	}

	// The applet's level and audio threads
	static Thread[] threads(sounddb a) throws Exception {
		// Read with setAccessible, so the fields' access modifiers don't matter; call this after
		// start, while both fields hold threads.
		Field level = sounddb.class.getDeclaredField("m_sounddb"), audio = sounddb.class.getDeclaredField("m_trdCameraSound");
		level.setAccessible(true);
		audio.setAccessible(true);
		return new Thread[] {(Thread)level.get(a), (Thread)audio.get(a)};
	}

	static void assertEnded(Thread[] threads) throws Exception {
		for (Thread thread : threads) {
			// Up to 2.5 s per thread, so two threads may take 5 s before failing.
			thread.join(2500);
			assertFalse(thread.isAlive());
		}
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 100 ms; the condition is tried before the deadline check, so a condition
		// that holds at the deadline still passes. After 15 s the test fails with "timed out".
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	// What the sound-device stand-in wrote, once it holds 8 KiB of played sound
	static byte[] played() throws Exception {
		// A one-slot array lets the lambda hand back the last read.
		byte[][] played = new byte[1][];
		waitFor(() -> {
			try {
				played[0] = Files.readAllBytes(PLAYED.toPath());
			} catch (Exception e) {
				// A missing or half-written file counts as not ready yet.
				return false;
			}
			// 44 bytes of WAV header plus 8192 bytes of sound.
			return played[0].length > 44 + 8192;
		});
		return played[0];
	}

	static void assertPlayedFrom(byte[] source, byte[] played) {
		// ISO_8859_1 maps each byte to one char, so the substring search is a byte search. The
		// 4096 bytes after the header must appear verbatim in the source PCM.
		assertTrue(new String(source, ISO_8859_1).contains(new String(played, 44, 4096, ISO_8859_1)));
	}

	static String md5(String s) throws Exception {
		// %032x restores leading zeros that BigInteger drops, giving 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	// Two seconds of 16 kHz noise: its rate's low byte is 0x80, and no window of it repeats
	static byte[] noise16k() throws Exception {
		// 16000 frames/s × 2 bytes × 2 s = 64000 bytes, which is 32000 frames of 2 bytes each.
		// Seed 1 makes the bytes the same on every run.
		byte[] pcm = new byte[16000 * 2 * 2];
		new Random(1).nextBytes(pcm);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, NOISE);
		return pcm;
	}

	@After
	public void stopAll() throws Exception {
		if (applet != null) {
			applet.stop();
			applet.destroy();
		}
		for (Process process : processes) {
			process.destroy();
			// Waiting for the exit keeps a dying Camera from overlapping the next test.
			process.waitFor();
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void digestResponseFollowsRfc2617() throws Exception {
		String realm = "testrealm@host.com", nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093", uri = "/dir/index.html";
		// nc and cnonce come from the applet's own header, and the expected response is rebuilt
		// from them.
		Map<String, String> f = fields(applet("RemotePort", "8000", "DeviceSerialNo", base64("Mufasa:Circle Of Life")).GetDigestAuthentication(uri, realm, "auth", nonce));
		assertEquals("Mufasa", f.get("username"));
		assertEquals(md5(md5("Mufasa:" + realm + ":Circle Of Life") + ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + md5("GET:" + uri)), f.get("response"));

		// empty qop: MD5(HA1:nonce:HA2); the padded serial decodes with NULs, which end the password
		f = fields(applet("RemotePort", "8000", "DeviceSerialNo", "YTpiYw==").GetDigestAuthentication(uri, realm, "", nonce));
		assertEquals(md5(md5("a:" + realm + ":bc") + ":" + nonce + ":" + md5("GET:" + uri)), f.get("response"));
	}

	static Map<String, String> fields(String header) {
		Map<String, String> f = new HashMap<>();
		// Matches name=value, with or without an opening quote, stopping at a quote or comma. For
		// example, 'Digest username="Mufasa", nc=00000001' gives username→Mufasa and nc→00000001;
		// "Digest" has no "=" and is skipped.
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(header);
		while (m.find()) {
			f.put(m.group(1), m.group(2));
		}
		return f;
	}

	@Test
	public void decodeBase64() throws Exception {
		sounddb a = applet();
		assertEquals("a:bc\0\0", a.decode_base64("YTpiYw==".getBytes(), 8));
		assertNull(a.decode_base64("YTpiYw".getBytes(), 6));
	}

	@Test
	public void detectionLevelThatIsNoNumberKeeps85() throws Exception {
		BufferedImage image = new BufferedImage(576, 240, BufferedImage.TYPE_INT_RGB);
		applet("RemotePort", "8000", "DetectionLevel", "loud").paint(image.getGraphics());
		// The threshold line sits 4 pixels per level above 40, counted up from the bottom: for 85
		// that is 240-(85-40)*4 = row 60. Red there shows the default was kept.
		assertEquals(Color.red.getRGB(), image.getRGB(300, 240-(85-40)*4));
	}

	@Test
	public void levelGraphDrawsLoudBarsMagentaAndQuietOnesBlue() throws Exception {
		camera("stubs/sample.wav");
		sounddb a = start("DetectionLevel", "70");
		Set<Color> bars = new HashSet<>();
		waitFor(() -> {
			BufferedImage image = new BufferedImage(576, 240, BufferedImage.TYPE_INT_RGB);
			a.paint(image.getGraphics());
			bars.clear();
			// 17 bars in 32-pixel slots; x = 32+i*32+15 samples each slot's middle (47, 79, …,
			// 559) near the bottom row. Clearing first keeps only the latest paint.
			for (int i = 0; i < 17; i++) {
				bars.add(new Color(image.getRGB(32+i*32+15, 236)));
			}
			return bars.contains(Color.magenta) && bars.contains(Color.blue);
		});
	}

	@Test
	public void loudLevelsBeep() throws Exception {
		File config = new File("target/xkbevd.cf"), bells = new File("target/bells");
		bells.delete();
		// Each bell makes xkbevd append a line to target/bells, so the file's growth counts bells.
		Files.write(config.toPath(), ("Bell() shell \"echo bell >> " + bells + "\"\n").getBytes());
		run("xkbevd", "-cfg", config.getPath());
		waitFor(() -> bells.length() > 0); // xkbevd rings once as it starts
		// Baseline, so only bells after it count, such as the startup bell.
		long startup = bells.length();
		camera("stubs/sample.wav");
		start("DetectionLevel", "70");
		waitFor(() -> bells.length() > startup);
	}

	@Test
	public void basicAudioPlaysTheCameraPcmAtItsRate() throws Exception {
		byte[] pcm = noise16k();
		// Deleted first so played() can't see an earlier test's output.
		PLAYED.delete();
		camera(NOISE.getPath());
		start("Algorithm", "0");
		byte[] played = played();
		// Bytes 24–27 of a WAV header hold the sample rate, little-endian.
		assertEquals(16000, ByteBuffer.wrap(played, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertPlayedFrom(pcm, played);
	}

	@Test
	public void digestAudioPlaysFromDgaudioAndAudio() throws Exception {
		byte[] sample = Files.readAllBytes(new File("stubs/sample.wav").toPath());
		camera("stubs/sample.wav", "digest");
		for (String algorithm : new String[] {"1", "2"}) {
			// Each algorithm's run must write its own file.
			PLAYED.delete();
			sounddb a = start("Algorithm", algorithm);
			assertPlayedFrom(sample, played());
			a.stop();
			Thread.sleep(500);
		}
		// Together, the two runs must have reached both endpoints with success.
		assertTrue(count("GET /dgaudio.cgi 200"::equals) > 0 && count("GET /audio.cgi 200"::equals) > 0);
	}

	@Test
	public void wrongSerialIsRefusedAndNothingPlays() throws Exception {
		PLAYED.delete();
		camera("stubs/sample.wav");
		start("DeviceSerialNo", base64("admin:wrong"));
		// Repeated refusals show that both streams keep retrying.
		waitFor(() -> count("GET /audio.cgi 401"::equals) >= 3 && count("GET /sounddb.cgi 401"::equals) >= 2);
		assertFalse(PLAYED.exists());
		// No request of any kind was authorized.
		assertEquals(0, count(line -> line.endsWith(" 200")));
		// Taken before stop, so the joined threads are the ones that ran.
		Thread[] threads = threads(applet);
		applet.stop();
		assertEnded(threads);
	}

	@Test
	public void streamsThatFailBeforePlayingAreClosed() throws Exception {
		// A camera that answers 200 and, to /audio.cgi, more than the applet's 64000-byte buffer
		// with no WAV header; then it falls silent. It logs each connection's path, and "closed"
		// after it once the applet closes it.
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> {
						try (socket) {
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							// From "GET /path HTTP/1.0", index 1 is the path.
							String path = in.readLine().split(" ")[1];
							log.add(path);
							socket.getOutputStream().write("HTTP/1.0 200 OK\r\nServer: a camera that falls silent\r\n\r\n".getBytes());
							socket.getOutputStream().write(new byte[path.equals("/audio.cgi") ? 65536 : 0]);
							// readLine gives null only once the applet closes its end; an error
							// skips the "closed" line.
							while (in.readLine() != null) {
							}
							log.add(path + " closed");
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
		// Only the port and the default serial.
		start();
		// the level stream's read times out after 10 s
		waitFor(() -> count("/sounddb.cgi closed"::equals) > 0 && count("/audio.cgi closed"::equals) > 0);
	}

	@Test
	public void threadsReconnectUntilStoppedAndARestartEndsTheOldOnes() throws Exception {
		camera("stubs/sample.wav");
		sounddb a = start();
		// Two successes for each path show that each thread reconnected after a stream ended.
		waitFor(() -> count("GET /sounddb.cgi 200"::equals) >= 2 && count("GET /audio.cgi 200"::equals) >= 2);
		// their streams go on for six seconds, and a restart follows the stop at once
		Thread[] old = threads(a);
		a.stop();
		a.start();
		// The old threads must end even though the restart ran before they could finish.
		assertEnded(old);
		Thread[] running = threads(a);
		a.stop();
		assertEnded(running);
	}
}
