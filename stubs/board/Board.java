/*
 * Stand-in for the daughter board that IpdoorPeer drives over TCP (a device, not rebuilt). It
 * listens on the address and port given (default 127.0.0.1:80), answers each 48-byte command
 * packet (four little-endian ints cmd, val, par1, par2, then 32 bytes of text) with a packet of the
 * same cmd, answers reads from its own state (inputs, temperature, version), and reports in words
 * the outputs, LEDs, NFC and watchdog commands it receives. A person drives it by typing:
 *
 *   key N          press and release bell key N (1-4)
 *   input N 0|1    set input N (input 2 is the alarm)
 *   presence on|off
 *   badge CODE     show an NFC badge
 *   master         show the master badge
 *   temp ADC       set the temperature sensor's 12-bit reading
 *   show           print the board's state
 *
 * Run: java stubs/board/Board.java [address] [port]
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Board {
	static final int READ_TEMP = 2, CONFIG_OUT = 3, SETTING_OUT = 4, CONFIG_NFC = 6, CONFIG_DATA = 7, PROX_SENS = 8,
			SETTING_LED = 9, LIGHT_SENS = 10, READ_IN = 11, NFC_MASTER = 12, CONFIG_WDOG = 13, GET_VER = 14;
	static final int SIGN_KEY = 32, SIGN_IN = 33, SIGN_PROX = 34, SIGN_MASTER = 37, SIGN_BADGE = 38;

	static OutputStream out;
	static final Map<Integer, Integer> inputs = new TreeMap<>();
	static final List<String> badges = new ArrayList<>();
	static int temperatureAdc = 2048;
	static boolean leds;

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(address));
		say("board listening on " + address + ":" + port);
		Thread accept = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					say("board connected");
					synchronized (Board.class) {
						out = s.getOutputStream();
					}
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] p = new byte[48];
					while (true) {
						in.readFully(p);
						command(p);
					}
				} catch (Exception e) {
					synchronized (Board.class) {
						out = null;
					}
					say("board disconnected");
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = r.readLine()) != null)
			person(line.trim().split("\\s+"));
		System.exit(0);
	}

	static void command(byte[] p) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		int cmd = b.getInt(), val = b.getInt(), par1 = b.getInt(), par2 = b.getInt();
		String text = new String(p, 16, 32, StandardCharsets.US_ASCII).replace("\0", "");
		int aval = val, apar1 = par1;
		switch (cmd) {
			case SETTING_OUT:
				say("output " + val + (par1 == 2 ? " pulse" : par2 != 0 ? " on" : " off"));
				break;
			case CONFIG_OUT:
				say("output " + val + " configured: " + (par1 == 0 ? "pulse of " + par2 + " s" : "state"));
				break;
			case SETTING_LED:
				leds = val != 0;
				say("leds " + (leds ? "on" : "off"));
				break;
			case CONFIG_NFC:
				if (val == 1)
					badges.clear();
				else
					say("badges: " + badges);
				break;
			case CONFIG_DATA:
				badges.add(text + (val == 1 ? " (master)" : "") + " gates " + par1 + "," + par2);
				break;
			case NFC_MASTER:
				say("master badge registration " + (val != 0 ? "started" : "stopped"));
				break;
			case CONFIG_WDOG:
				say("watchdog " + (val != 0 ? "on" : "off"));
				break;
			case PROX_SENS:
				say("proximity sensor configured: " + val + " " + par1 + " " + par2);
				break;
			case LIGHT_SENS:
				say("light sensor configured: max " + par1 + " min " + par2);
				break;
			case READ_IN:
				aval = inputs.getOrDefault(1, 0);
				break;
			case READ_TEMP:
				aval = temperatureAdc;
				break;
			case GET_VER:
				aval = 1;
				apar1 = 0;
				break;
			default:
				break;
		}
		send(cmd, aval, apar1, par2, "");
	}

	static void person(String[] w) throws Exception {
		switch (w[0]) {
			case "key": {
				int k = Integer.parseInt(w[1]) - 1;
				send(SIGN_KEY, 0, k, 1, "");
				Thread.sleep(200);
				send(SIGN_KEY, 0, k, 0, "");
				break;
			}
			case "input":
				inputs.put(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				send(SIGN_IN, Integer.parseInt(w[2]), Integer.parseInt(w[1]), 0, "");
				break;
			case "presence":
				send(SIGN_PROX, w[1].equals("on") ? 1 : 0, 0, 0, "");
				break;
			case "badge":
				send(SIGN_BADGE, 0, 0, 0, w[1]);
				break;
			case "master":
				send(SIGN_MASTER, 0, 0, 0, "");
				break;
			case "temp":
				temperatureAdc = Integer.parseInt(w[1]);
				break;
			case "show":
				say("inputs " + inputs + ", temperature reading " + temperatureAdc + ", leds " + (leds ? "on" : "off") + ", badges " + badges);
				break;
			default:
				say("board: key N | input N 0|1 | presence on|off | badge CODE | master | temp ADC | show");
		}
	}

	static synchronized void send(int cmd, int val, int par1, int par2, String text) throws Exception {
		if (out == null) {
			say("board: not connected");
			return;
		}
		ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(cmd).putInt(val).putInt(par1).putInt(par2);
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		b.put(t, 0, Math.min(t.length, 32));
		out.write(b.array());
		out.flush();
	}

	static void say(String s) {
		System.out.println(s);
		System.out.flush();
	}
}
