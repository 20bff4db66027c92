package com.zentaria.ipdoor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The daughter board's stand-in (stubs/board/Board.java), run for a test on 127.0.0.1:80. */
public class BoardProcess {
	private final Process p;
	public final List<String> said = new CopyOnWriteArrayList<>();

	public BoardProcess() throws Exception {
		p = new ProcessBuilder("java", "stubs/board/Board.java", "127.0.0.1", "80").redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		said.add(r.readLine());
		Thread t = new Thread(() -> {
			try {
				String line;
				while ((line = r.readLine()) != null)
					said.add(line);
			} catch (Exception e) {
				// gone
			}
		}, "test board");
		t.setDaemon(true);
		t.start();
	}

	/** Types a command to the board (key N, presence on, input N 0|1, badge CODE...). */
	public void type(String command) throws Exception {
		OutputStream o = p.getOutputStream();
		o.write((command + "\n").getBytes());
		o.flush();
	}

	public boolean said(String line) {
		return said.contains(line);
	}

	public void stop() {
		p.destroy();
	}
}
