/*
 * Polls a device over raw HTTP/1.0 sockets for a sound level and plays the device's audio stream.
 * start() sets ThreadRun and launches two threads. run() reads single-byte levels into the 17-slot
 * db_val history, repaints the bar chart drawn by paint(), and beeps at or above detection_level.
 * The inner AU thread requests audio and answers a WWW-Authenticate challenge with a header from
 * GetDigestAuthentication; it then parses the WAV header and plays the samples through a
 * SourceDataLine. Both threads use the host, port and credential read in init(), and each ends
 * when ThreadRun is cleared or a newer thread replaces it.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class sounddb extends Applet implements Runnable {
	/**
	 * Current level thread; run() loops only while this still refers to itself, so a later start()
	 * that replaces it makes the old thread finish.
	 */
	private Thread m_sounddb;
	private String  m_sRemoteHost;
	private URL     m_urlRemoteHost;
	private Integer m_iRemotePort;
	private String  m_sPassword;
	private URL serverAddress = null;
	/**
	 * Last 17 levels, newest at index 0, each clamped to 0..100; index i is drawn as the i-th bar
	 * from the left.
	 */
	private int[]   db_val = new int[17];  
	/**
	 * Level in 0..100 at or above which a beep sounds and bars turn magenta; 85 unless
	 * DetectionLevel is given.
	 */
	private int   detection_level = 85;
	private boolean ThreadRun = false;
	/**
	 * Picks the first audio request: 0 or 2 send Basic to /audio.cgi, any other value sends Basic
	 * to /dgaudio.cgi.
	 */
	private int algorithm = 0;
	/**
	 * Digest nonce count, sent as eight hex digits and incremented after each header is built.
	 */
	private int nc = 1;
	private AU m_trdCameraSound;

	/**
	 * Nonzero while the first second of a new audio stream is being discarded; holds the time that
	 * period began.
	 */
	private long mute_start_time = 0; 

	/**
	 * Parsing stops at the first exception, which is only printed, so the parameters after it keep
	 * their defaults.
	 */
	public void init() {
		try {
			if (this.getParameter("RemoteHost")!=null) {
				this.m_sRemoteHost = this.getParameter("RemoteHost");
   			} else {
				// Without RemoteHost, the host the applet was loaded from is used.
				this.m_urlRemoteHost = this.getCodeBase();
				this.m_sRemoteHost   = this.m_urlRemoteHost.getHost();
			}
			this.m_iRemotePort = Integer.valueOf(this.getParameter("RemotePort"));

            // Sent verbatim after "Basic " in every request, and base64-decoded into user and
            // password by GetDigestAuthentication.
            m_sPassword  = this.getParameter("DeviceSerialNo");
            if (getParameter("DetectionLevel")!=null) {
            	detection_level = Integer.parseInt(getParameter("DetectionLevel"));
           	}
            if (getParameter("Algorithm") != null) {
                algorithm = Integer.parseInt(getParameter("Algorithm"));
            }
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Each outer pass opens a connection, sends the request and reads until end of stream, timeout
	 * or stop; any exception closes the socket and the loop reconnects without delay.
	 */
	public void run (){
		Thread mythread = Thread.currentThread();
		Socket sktLevel = null;
		String str;
		
		// Clears the history so bars from an earlier run are not drawn.
		for (int i=0;i<17;i++) {
			db_val[i] = 0;
		}

		int  nRead = 0;
		byte[] rData = new byte[512];	
		byte[] rOption = new byte[512];
		DataInputStream  dataInput  = null;
		DataOutputStream dataOutput = null;
		byte[] levelRequest = null;

		while (ThreadRun && m_sounddb == mythread) {
			try {
				str = new String("GET /sounddb.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
				str = str.concat(this.m_sPassword);
				str = str.concat("\r\n\r\n");

				levelRequest = str.getBytes("8859_1");
				// Ports 8481 and 80 both connect to port 80; any other RemotePort is used as
				// given.
				if ((m_iRemotePort.intValue()==8481)||(m_iRemotePort.intValue()==80)) {
					sktLevel = new Socket(m_sRemoteHost,80);
				} else {
					sktLevel = new Socket(m_sRemoteHost,m_iRemotePort.intValue());
				}
				// A read blocking longer than 10 s throws, and the socket is closed. The outer loop
				// then opens a new connection while ThreadRun is set.
				sktLevel.setSoTimeout(10000);
				sktLevel.setKeepAlive(true);
				dataInput  = new DataInputStream(sktLevel.getInputStream());
				dataOutput = new DataOutputStream(sktLevel.getOutputStream());
				dataOutput.write(levelRequest);

				// Reads up to 256 bytes per pass; only a read that returns exactly one byte counts
				// as a level, and other chunks are ignored.
				while (ThreadRun && m_sounddb == mythread && (nRead = dataInput.read(rData,0,256)) >= 0 ) {
					// a single byte carries the current level
					if (nRead==1) {
						// Shifts the history right by one, dropping db_val[16], so the newest
						// level enters at index 0.
						for (int i=16; i>0; i--) {
							db_val[i] = db_val[i-1];
						}
						// The byte is signed, so values 128..255 arrive negative and clamp to 0; a
						// byte of 120 becomes 100.
						db_val[0] = rData[0];
						if (db_val[0]>100) {
							db_val[0] = 100;
						}
						if (db_val[0]<0) {
							db_val[0] = 0;
						}
						repaint();
					}
					// Checked after every read, so the beep repeats each half second while the
					// latest level stays at or above the threshold.
					if (db_val[0]>=detection_level) {
						Toolkit.getDefaultToolkit().beep();
					}
					// Paces reading to about two reads per second; data sent faster waits in the
					// socket.
					mythread.sleep(500);
				}
				dataInput.close();
				dataOutput.close();
				sktLevel.close();
				dataInput  = null;
				dataOutput = null;
				sktLevel   = null;
			} catch (Exception e) {
				e.printStackTrace();
				if (sktLevel != null) {
					try {
						sktLevel.close();
					} catch (Exception e2) {
						System.err.println(e2);
					}
				}
			}
		}
	}


	public void start () {
		ThreadRun = true;
		m_trdCameraSound = new AU();
   		m_trdCameraSound.start ();
		m_sounddb = new Thread (this);
		m_sounddb.start ();
	}
	public void stop () {
		// Clearing ThreadRun ends both threads only once their current pass or blocking read
		// returns. A start() before that replaces them, and they end all the same.
		ThreadRun = false;
	}
	public void destroy () {
		ThreadRun = false;
	}
	/**
	 * Chart is 576 by 240 pixels with grid lines every 40 pixels and 4 pixels per level unit above
	 * 40. A level of 70 gives a bar top at 240-(30*4)=120 and height 118. Bars are 30 wide at a 32
	 * pixel pitch, so the last one ends at x=574.
	 */
	public void paint (Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0,0,576,240);

		g.setColor(Color.gray);
		for (int i=0; i<6; i++) {
			g.drawLine(30,i*40,575,i*40);
		}

		g.setColor(Color.lightGray);
		g.fillRect(30,0,2,240);
		g.fillRect(30,238,546,2);

		g.drawString("100",2,10);
		g.drawString("90",8,45);
		g.drawString("80",8,85);
		g.drawString("70",8,125);
		g.drawString("60",8,165);
		g.drawString("50",8,205);
		g.drawString("40",8,235);

		for (int i=0; i<17; i++) {
			// Levels of 40 and below draw no bar, matching the 40 floor of the scale.
			if (db_val[i]>40) {
				if (db_val[i]>=detection_level) {
					g.setColor(Color.magenta);
				} else {
					g.setColor(Color.blue);
				}
				g.fillRect(32+i*32, 240-(db_val[i]-40)*4, 30, (db_val[i]-40)*4-2);
			}
		}

		g.setColor(Color.red);
		// The threshold line is pinned to the top or bottom edge when detection_level lies outside
		// 40..100.
		if (detection_level>=100) {
			g.drawLine(32, 0, 576, 0);
		}
		else if (detection_level<=40) {
			g.drawLine(32, 238, 576, 238);
		}
		else {
			g.drawLine(32, 240-(detection_level-40)*4, 576, 240-(detection_level-40)*4);
		}
	}
	/**
	 * paint fills the whole area itself, so the default clear before painting is skipped.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first; 0xA5 gives "a5", and empty
	 * input gives "". Masking after the shift removes the sign extension of negative bytes.
	 */
	public String CvtHex(byte[] b) {
		byte tmp;
		byte[] szBuff = new byte[b.length*2];
		for (int i=0;i<b.length;i++) {
			tmp = (byte)((b[i] >> 4) & 0x0f);
			if(tmp <= 9) {
				szBuff[i*2] = (byte)(tmp + 0x30);
			}
			else {
				szBuff[i*2] = (byte)(tmp + 0x61 - 10);
			}
			tmp = (byte)((b[i]) & 0x0f);
			if(tmp <= 9) {
				szBuff[i*2+1] = (byte)(tmp + 0x30);
			}
			else {
				szBuff[i*2+1] = (byte)(tmp + 0x61 - 10);
			}
		}
		return new String(szBuff);
	}

	/**
	 * Decodes groups of four base64 characters into three bytes each and returns null when inlen
	 * is not a multiple of 4. Each '=' contributes zero bits, but the output keeps its full
	 * length, so padding yields trailing zero bytes. For example, "YQ==" gives 'a' followed by two
	 * zero bytes, which is why the caller looks for a NUL.
	 */
	public String decode_base64(byte[] inbyte, int inlen) {
		int pos = 0;
		int p = 0;
		int j = 0;
		int nCnt;
		int nIndex;
		byte v[] = new byte[4];

		byte[] base64index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

		if (inlen % 4 != 0) {
			return null;
		}
		j = inlen / 4;
		p = 0;
		pos = j * 3;
		nCnt = 0;
		byte[] outbyte = new byte[pos];

		for (int i=0; i < j; i++) {
			for (int k=0; k < 4; k++) {
				if (inbyte[nCnt] != 0x3d) {
					for (nIndex=0; nIndex < 64; nIndex++) {
						if (inbyte[nCnt] == base64index[nIndex]) {
							v[k] = (byte)nIndex;
							break;
						}
					}
				}
				else {
					v[k] = 0;
					p++;
				}
				nCnt++;
			}

			// Packs the four 6-bit values into 24 bits: v[0] and the top two bits of v[1], then
			// the rest of v[1] and four bits of v[2], then the last two bits of v[2] and v[3].
			outbyte[i*3]   = (byte)((v[0]<<2&0xfc) | (v[1]>>4&0x03));
			outbyte[i*3+1] = (byte)((v[1]<<4&0xf0) | (v[2]>>2&0x0f));
			outbyte[i*3+2] = (byte)((v[2]<<6&0xc0) | v[3]);
		}

		return new String(outbyte);
	}

	/**
	 * HA1 = MD5(user:realm:password), HA2 = MD5(GET:resource), and response =
	 * MD5(HA1:nonce:nc:cnonce:qop:HA2), all in lowercase hex. With an empty qop, nc, cnonce and
	 * qop are left out of the hash but still listed in the header. A decoded credential without
	 * ':' makes substring throw.
	 */
	public String GetDigestAuthentication(String resource, String realm, String qop, String nonce) {
		byte[] cDigest   = null; 
		byte[] bA1Digest = null; 
		byte[] bA2Digest = null; 
		String szAuth = null;

		String strCNonce;
		String strNc;
		String szHexA1 = null;
		String szHexA2 = null;
		String szHexA3 = null;
		String method = new String("GET");

		// decoded credentials have the form "user:password", optionally NUL-terminated
		String UrPwd = decode_base64(m_sPassword.getBytes(), m_sPassword.length());
		String fUser = UrPwd.substring(0, UrPwd.indexOf(':'));
		String fPwd;
		if (UrPwd.indexOf(0) >= 0) {
			fPwd = UrPwd.substring(UrPwd.indexOf(':')+1, UrPwd.indexOf(0));
		}
		else {
			fPwd = UrPwd.substring(UrPwd.indexOf(':')+1);
		}

		// A fresh 16 random bytes per call give a 32-digit hex cnonce.
		SecureRandom rdm = new SecureRandom();
		byte[] cNonce = new byte[16];
		rdm.nextBytes(cNonce);
		strCNonce = CvtHex(cNonce);
		// Uppercase hex padded to eight digits, so 1 becomes "00000001".
		strNc = String.format("%1$08X", nc);
		nc++;

		try {
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			MD5.update(fUser.getBytes());
			MD5.update((byte)':');
			MD5.update(realm.getBytes());
			MD5.update((byte)':');
			MD5.update(fPwd.getBytes());
			bA1Digest = MD5.digest();
			szHexA1 = CvtHex(bA1Digest);
			MD5.reset();
			MD5.update(method.getBytes());
			MD5.update((byte)':');
			MD5.update(resource.getBytes());
			bA2Digest = MD5.digest();
			szHexA2 = CvtHex(bA2Digest);
			MD5.reset();
			MD5.update(szHexA1.getBytes());
			MD5.update((byte)':');
			MD5.update(nonce.getBytes());
			MD5.update((byte)':');
			if (qop.length() > 0) {
				MD5.update(strNc.getBytes());
				MD5.update((byte)':');
				MD5.update(strCNonce.getBytes());
				MD5.update((byte)':');
				MD5.update(qop.getBytes());
				MD5.update((byte)':');
			}
			MD5.update(szHexA2.getBytes());
			cDigest = MD5.digest();
			szHexA3 = CvtHex(cDigest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		szAuth = String.format("Digest username=\"%1$s\", realm=\"%2$s\", uri=\"%3$s\", algorithm=MD5, nonce=\"%4$s\", cnonce=\"%5$s\", qop=%6$s, nc=%7$s, response=\"%8$s\"", fUser, realm, resource, nonce, strCNonce, qop, strNc, szHexA3); 
		return szAuth;
	}

	class AU extends Thread {
		/**
		 * Size of each read buffer and of the line buffer requested from the audio system.
		 */
		int ExternalBufferSize = 64000;
		int InternalBufferSize = 64000;

		SourceDataLine line = null;
		String sTmp  = null;
		Socket m_sktSound = null;
		DataInputStream  m_soundInput  = null;
		DataOutputStream m_soundOutput = null;
		AudioFormat soundFormat = null;
		DataLine.Info info      = null;
		int    nRead = 0;

		int retry = 0;

		byte[] rData = new byte[ExternalBufferSize];
		byte[] m_GetSoundString;

		/**
		 * Challenge values from the last rejected response, used to build the next request.
		 */
		String realm  = null;
		String qop    = null;
		String nonce  = null;

		public void run() {
			// Each pass negotiates, streams until end of stream, stop or exception, then releases
			// the line and socket before the next pass.
			while (ThreadRun && m_trdCameraSound == this) {
				try {
					String resource;
					if (algorithm==0 || algorithm==2) {
						sTmp = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
					} else {
						sTmp = new String("GET /dgaudio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
					}

					sTmp = sTmp.concat(m_sPassword);
					sTmp = sTmp.concat("\r\n\r\n");
					m_GetSoundString = sTmp.getBytes("8859_1");

					// This loop only exits after a response with "HTTP/" and "200" in its first 64
					// bytes, or ends the thread once it is stopped. Otherwise it rebuilds the request
					// from the challenge and reconnects.
					while (true) {
						// Pause before every connection attempt, limiting the retry rate while
						// authentication keeps failing.
						Thread.currentThread().sleep(100);
						if (ThreadRun == false || m_trdCameraSound != this) {
							return;
						}

						if ((m_iRemotePort.intValue()==8481)||(m_iRemotePort.intValue()==80)) {
							m_sktSound = new Socket(m_sRemoteHost,80);
						} else {
							m_sktSound = new Socket(m_sRemoteHost,m_iRemotePort.intValue());
						}
						m_sktSound.setSoTimeout(30000);
						m_sktSound.setKeepAlive(true);
						
						m_soundInput  = new DataInputStream(m_sktSound.getInputStream());
						m_soundOutput = new DataOutputStream(m_sktSound.getOutputStream());
						m_soundOutput.write(m_GetSoundString);
						// A single read of at most 64 bytes; the status check sees only what
						// arrived in it.
						m_soundInput.read(rData, 0, 64);
						
						String strtmp = new String(rData,0,64);

						if (strtmp!=null && strtmp.indexOf("HTTP/")>=0 && strtmp.indexOf("200")>=0) {
							break;
						}

						// Reads the rest of the rejected response line by line, starting after
						// whatever the first read consumed.
						BufferedReader rbuf = new BufferedReader(new InputStreamReader(m_sktSound.getInputStream()));
						while ((strtmp=rbuf.readLine()) != null) {
							if (strtmp.indexOf("WWW-Authenticate: ")>=0) {
								int pos = 0;
								// Each value runs from just after name=" up to the next double
								// quote (0x22), so realm="abc" yields abc.
								pos = strtmp.indexOf("realm=") +7;
								realm = strtmp.substring(pos, strtmp.indexOf(0x22 ,pos));

								pos = strtmp.indexOf("qop=") +5;
								qop = strtmp.substring(pos, strtmp.indexOf(0x22 ,pos));

								pos = strtmp.indexOf("nonce=") +7;
								nonce = strtmp.substring(pos, strtmp.indexOf(0x22 ,pos));
								break;
							}
						}

						// Rebuilds the request for the next attempt: 0 sends Basic to /audio.cgi,
						// 1 sends Digest to /dgaudio.cgi, and any other value sends Digest to
						// /audio.cgi.
						if (algorithm == 0) {
							sTmp = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: Basic ");
							sTmp = sTmp.concat(m_sPassword);
						} else if (algorithm == 1) {
							resource = "/dgaudio.cgi";
							String pszAuth = GetDigestAuthentication(resource, realm, qop, nonce);
							sTmp = new String("GET /dgaudio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: ");
							sTmp = sTmp.concat(pszAuth);

						} else {
							resource = "/audio.cgi";
							String pszAuth = GetDigestAuthentication(resource, realm, qop, nonce);
							sTmp = new String("GET /audio.cgi HTTP/1.0\r\nUser-Agent: user\r\nAuthorization: ");
							sTmp = sTmp.concat(pszAuth);
						}
						sTmp = sTmp.concat("\r\n\r\n");
						m_GetSoundString = sTmp.getBytes("8859_1");
						
						m_soundInput.close();
						m_soundOutput.close();
						rbuf.close();
						m_sktSound.close();
						m_soundInput = null;
						m_soundOutput = null;
						rbuf = null;
						m_sktSound = null;
					}

					// find RIFF HEADER 
					nRead = 0;
					int startpos = 0;
					boolean fEndFlag = false;
					do {
						// A stream that ends, or fills rData, before the header is dropped.
						int nLen = m_soundInput.read(rData, nRead, rData.length - nRead);
						if (nLen <= 0) {
							throw new IOException("no WAV header");
						}
						nRead += nLen;
			
						// Rescans from the start for the blank line that ends the HTTP headers
						// followed directly by "RIFF"; startpos then points at the RIFF chunk.
						// Stopping at nRead-7 keeps i+7 inside the data read.
						for (int i=0; i<nRead-7; i++) {
							if (rData[i]==0x0D && rData[i+1]==0x0A && rData[i+2]==0x0D && rData[i+3]==0x0A && rData[i+4]==0x52 && rData[i+5]==0x49 && rData[i+6]==0x46 && rData[i+7]==0x46) {
								startpos = i+4;
								fEndFlag = true;
								break;
							}
						}
						Thread.currentThread().sleep(3);
					} while (fEndFlag==false);
			
					int nrp = 0;
					// Little-endian WAV header fields: sample rate at offset 24, channels at 22,
					// bits per sample at 34, and samples from offset 44. Bytes 40 1F 00 00 give
					// 8000 Hz.
					long format_freq = (rData[startpos+24]&0xff)+((long)(rData[startpos+25]&0xff)<<8)+((long)(rData[startpos+26]&0xff)<<16)+((long)(rData[startpos+27]&0xff)<<24);
					int format_channels = (rData[startpos+22]&0xff)+((rData[startpos+23]&0xff)<<8);
					int format_bitspersample = (rData[startpos+34]&0xff)+((rData[startpos+35]&0xff)<<8);
					nrp = startpos+44;

	                // Signed little-endian PCM with the rate, sample size and channels from the
	                // header.
	                soundFormat = new AudioFormat(format_freq, format_bitspersample, format_channels, true ,false);
	                info = new DataLine.Info(SourceDataLine.class, soundFormat, InternalBufferSize);
					line = (SourceDataLine) AudioSystem.getLine(info);
					line.open(soundFormat, InternalBufferSize);
					// The size actually granted, which may differ from the size requested.
					int InBufSize = line.getBufferSize();

					mute_start_time = System.currentTimeMillis();
					int mutelength = (rData[nrp+63]<<8) + rData[nrp+62];
			
					nRead = 0;
					retry = 0;
					int bcnt = 0;
					// Queued bytes are measured in units of channels*256, so mono stops accepting
					// writes at 50*256=12800 queued bytes and stereo at 25600.
					int buffLimitOff = format_channels * 256;

					while (nRead != -1 && ThreadRun == true && m_trdCameraSound == this) {
						// discard incoming audio for the first second before starting playback
						if (mute_start_time != 0) {
							if (System.currentTimeMillis()-mute_start_time > 1000) {
								line.start();
								mute_start_time = 0;
							} else {
								m_soundInput.read(rData, 0, rData.length);
							}
							Thread.currentThread().sleep(50);
							continue;
						}
						Thread.currentThread().sleep(8);
						nRead = m_soundInput.read(rData, 0, rData.length);
						if (nRead>0) {
							// A chunk is written only when fewer than 50 units are queued and the
							// whole chunk fits. Otherwise it is dropped, and if it did not fit,
							// the queue is flushed too, keeping playback delay bounded at the cost
							// of gaps.
							bcnt = (InBufSize - line.available()) / buffLimitOff;
							if (bcnt < 50) {
								if (line.available()>=nRead) {
									line.write(rData, 0, nRead);
								} else {
									line.flush();
								}
							}
						}
					}
				} catch (Exception e) {
					System.err.println(e);
				}
				// Runs after every pass, whether it ended normally or threw, so the next pass
				// opens a new line and socket.
				try {
					if (line != null) {
						line.flush();
						line.stop();
						line.close();
					}

					line = null;
					soundFormat = null;
					info = null;

					m_soundInput.close();
					m_soundOutput.close();
					m_sktSound.close();

					m_soundInput = null;
					m_soundOutput = null;
					m_sktSound = null;
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}
}
