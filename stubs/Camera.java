/*
 * Camera: a plain stand-in for the network camera, a device that is not rebuilt here. It serves
 * what the sounddb applet asks of it, on 127.0.0.1 only, and prints each request's path and answer:
 *   GET /sounddb.cgi (Basic): a second after each second of WAVFILE, that second's level, one byte;
 *   GET /audio.cgi (Basic, or Digest when started with "digest") and GET /dgaudio.cgi (Digest):
 *     WAVFILE's 44-byte WAV header and its PCM data, in real time;
 *   any other GET or HEAD: a file of the current folder or of target/ (sounddb.jnlp, sounddb.jar).
 * Run from the project root: java stubs/Camera.java PORT WAVFILE USER:PASSWORD [digest]
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Camera {
	static final String REALM = "camera";
	// Padding that puts the end of each response's headers past its 64th byte: the applet reads
	// 64 bytes first and looks for the challenge and the WAV header only after them.
	static final String SERVER = "Server: sounddb camera stand-in\r\n";
	static String user, password;
	static boolean digestAudio;
	static byte[] wav;
	static int bytesPerSecond;
	static Set<String> nonces = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		AudioInputStream audio = AudioSystem.getAudioInputStream(new File(args[1]));
		AudioFormat format = audio.getFormat();
		bytesPerSecond = (int)format.getFrameRate() * format.getFrameSize();
		ByteArrayOutputStream canonical = new ByteArrayOutputStream();
		AudioSystem.write(audio, AudioFileFormat.Type.WAVE, canonical);
		wav = canonical.toByteArray();
		user = args[2].substring(0, args[2].indexOf(':'));
		password = args[2].substring(args[2].indexOf(':')+1);
		digestAudio = args.length > 3 && args[3].equals("digest");

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("camera listening on 127.0.0.1:" + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String[] request = String.valueOf(in.readLine()).split(" ");
			String auth = "";
			for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
				if (h.regionMatches(true, 0, "Authorization:", 0, 14)) {
					auth = h.substring(14).trim();
				}
			}
			if (request.length < 2) {
				return;
			}
			String path = request[1];
			OutputStream out = socket.getOutputStream();
			if (!path.equals("/sounddb.cgi") && !path.equals("/audio.cgi") && !path.equals("/dgaudio.cgi")) {
				serveFile(request[0], path, out);
				return;
			}
			boolean digest = path.equals("/dgaudio.cgi") || (digestAudio && path.equals("/audio.cgi"));
			boolean authorized = digest ? digestAuthorized(auth, path)
				: auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("ISO-8859-1")));
			System.out.println(request[0] + " " + path + " " + (authorized ? 200 : 401));
			if (!authorized) {
				String challenge = "Basic realm=\"" + REALM + "\"";
				if (digest) {
					byte[] random = new byte[16];
					new SecureRandom().nextBytes(random);
					String nonce = hex(random);
					nonces.add(nonce);
					challenge = "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"";
				}
				out.write(("HTTP/1.0 401 Unauthorized\r\n" + SERVER + "Content-Length: 0\r\nWWW-Authenticate: " + challenge + "\r\n\r\n").getBytes("ISO-8859-1"));
				return;
			}
			if (path.equals("/sounddb.cgi")) {
				out.write(("HTTP/1.0 200 OK\r\n" + SERVER + "Content-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
				for (int start = 44; start < wav.length; start += bytesPerSecond) {
					Thread.sleep(1000);
					out.write(level(start, Math.min(start + bytesPerSecond, wav.length)));
					out.flush();
				}
				return;
			}
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			head.write(("HTTP/1.0 200 OK\r\n" + SERVER + "Content-Type: audio/wav\r\n\r\n").getBytes("ISO-8859-1"));
			head.write(wav, 0, 44);
			out.write(head.toByteArray());
			int chunk = Math.max(bytesPerSecond / 10, 1);
			for (int start = 44; start < wav.length; start += chunk) {
				out.write(wav, start, Math.min(chunk, wav.length - start));
				out.flush();
				Thread.sleep(100);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	// round(20*log10(RMS)) of the 16-bit little-endian samples in wav[start..end), 0 for silence
	static int level(int start, int end) {
		double sum = 0;
		for (int i = start; i + 1 < end; i += 2) {
			int sample = (wav[i] & 0xff) | (wav[i+1] << 8);
			sum += (double)sample * sample;
		}
		double rms = Math.sqrt(sum / Math.max((end - start) / 2, 1));
		return rms < 1 ? 0 : (int)Math.round(20 * Math.log10(rms));
	}

	// RFC 2617: response = MD5(HA1:nonce:nc:cnonce:qop:HA2), HA1 = MD5(user:realm:password), HA2 = MD5(GET:uri)
	static boolean digestAuthorized(String auth, String path) throws Exception {
		if (!auth.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> f = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth);
		while (m.find()) {
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		if (!user.equals(f.get("username")) || !path.equals(f.get("uri")) || !nonces.contains(f.get("nonce"))) {
			return false;
		}
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5("GET:" + f.get("uri"));
		return md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2).equals(f.get("response"));
	}

	static void serveFile(String method, String path, OutputStream out) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = new File(name);
		if (!file.isFile()) {
			file = new File("target", name);
		}
		if (!file.isFile()) {
			System.out.println(method + " " + path + " 404");
			out.write(("HTTP/1.0 404 Not Found\r\n" + SERVER + "Content-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = name.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/java-archive";
		System.out.println(method + " " + path + " 200");
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		if (!method.equals("HEAD")) {
			out.write(body);
		}
	}

	static String md5(String s) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")));
	}

	static String hex(byte[] b) {
		return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
	}
}
