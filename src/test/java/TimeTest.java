/*
 * Starts a daytime server through xinetd once for the class; each test then launches the program
 * in its own JVM with a chosen UTC offset, reads its merged output until an expected message
 * appears, and checks what landed in the clock log. run must come before clockSet, since run picks
 * the log path each time. westOf places the child's local clock at a chosen minute, so the noon
 * and midnight cases hold whenever the suite runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs Time as a user does on the stand-ins in stubs/: the Windows launcher in a subprocess,
// against xinetd's daytime service in UTC on 127.0.0.1:13, reading its output and the clock log.
class TimeTest {
	static final String HOST = "stubs/WindowsHost.java", URL = "http://localhost:13", OK = "Time set OK.";
	static final Pattern SERVER = Pattern.compile("Time from server: .*(\\d\\d:\\d\\d:\\d\\d)");
	static Process xinetd;
	File log;

	@BeforeAll
	static void startServer() throws Exception {
		ProcessBuilder pb = new ProcessBuilder("xinetd", "-f", "stubs/daytime.conf", "-dontfork").inheritIO();
		pb.environment().put("TZ", "UTC");
		xinetd = pb.start();
		// Polls the port every 100 ms and rethrows the last connection error after 51 failed
		// attempts, so no test starts before xinetd accepts.
		for (int i = 0; ; i++) {
			try { new Socket("127.0.0.1", 13).close(); return; }
			catch (IOException e) { if (i == 50) throw e; Thread.sleep(100); }
		}
	}

	@AfterAll
	static void stopServer() { xinetd.destroy(); }

	// Minutes west of UTC of a zone whose local time is now the given minute of the day.
	static int westOf(int localMinute) {
		// Current UTC minute minus the wanted local minute, wrapped into 0..1439; at 14:10 UTC,
		// westOf(720) is 850 - 720 = 130, and GMT-02:10 then reads 12:00.
		return Math.floorMod(LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 - localMinute, 1440);
	}

	// Runs java with these arguments until it prints expected (a dialog then waits) or ends.
	String run(String expected, int west, String... args) throws Exception {
		log = File.createTempFile("clock", ".log");
		// Only the path is kept, so the file exists afterwards only if a child wrote to CLOCK_LOG,
		// which clockSet relies on.
		log.delete();
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", "target/classes", String.format("-Duser.timezone=GMT-%02d:%02d", west / 60, west % 60)));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Putting stubs first makes commands the program starts resolve there before the system's
		// own.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("CLOCK_LOG", log.getPath());
		Process p = pb.start();
		// Kills a hung child after 60 seconds so the read loop below reaches end of stream.
		CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(p::destroyForcibly);
		StringBuilder out = new StringBuilder();
		// Reads byte by byte and stops as soon as expected appears, since a dialog may keep the
		// child alive.
		for (int c; out.indexOf(expected) < 0 && (c = p.getInputStream().read()) >= 0; ) out.append((char) c);
		// Lets child processes finish writing the log before the child itself, possibly blocked on
		// a dialog, is killed.
		p.descendants().forEach(h -> h.onExit().join());
		p.destroyForcibly();
		return out.toString();
	}

	String clockSet() throws IOException { return log.exists() ? Files.readString(log.toPath()) : ""; }

	// The line cmd got for the server's time in the output, moved west.
	static String setTo(String out, int west) {
		Matcher m = SERVER.matcher(out);
		assertTrue(m.find(), out);
		// minusMinutes wraps past midnight; server time 14:10:05 with west 130 gives "cmd /c time
		// 12:00:05".
		LocalTime t = LocalTime.parse(m.group(1)).minusMinutes(west);
		return String.format("cmd /c time %d:%02d:%02d\n", t.getHour(), t.getMinute(), t.getSecond());
	}

	@Test
	void setsTheClockFromTheNamedServerInAHalfHourZoneBehindIt() throws Exception {
		// Whole hours west plus 30 puts local time between 11:30 and 12:29, in a zone not a whole
		// number of hours off.
		int west = westOf(720) / 60 * 60 + 30;
		assertEquals(setTo(run(OK, west, HOST, URL, "0"), west), clockSet());
	}

	@Test
	void triesTheListUntilAServerSetsTheClock() throws Exception {
		// Rounding down to whole hours puts local time between 12:00 and 12:59.
		int west = westOf(720) / 60 * 60;
		String out = run(OK, west, "-Djdk.net.hosts.file=stubs/hosts", HOST);
		assertTrue(out.startsWith("IOException when connecting to URL"), out);
		assertEquals(setTo(out, west), clockSet());
	}

	@Test
	void withNoServerInTheListAnsweringSetsNothing() throws Exception {
		String message = "No time info return from time server or not run in win.";
		assertTrue(run(message, 0, "-Djdk.net.hosts.file=/dev/null", HOST).contains(message));
		assertEquals("", clockSet());
	}

	@Test
	void windows9xSetsTheClockThroughCommandCom() throws Exception {
		run(OK, westOf(720) / 60 * 60, "-Dwindows.name=Windows 98", HOST, URL, "0");
		assertTrue(clockSet().startsWith("command.com /c time "));
	}

	@Test
	void notOnWindowsPrintsBothTimesAndSetsNothing() throws Exception {
		String out = run(OK, 0, "Time", URL, "0");
		assertTrue(out.startsWith("Time on machine : ") && SERVER.matcher(out).find(), out);
		assertEquals("", clockSet());
	}

	@Test
	void refusesANewTimeAcrossMidnight() throws Exception {
		String message = "Due to the large time difference, this program will not work for safety purpose.";
		// Rounding down to whole hours puts local time between 00:00 and 00:59.
		assertTrue(run(message, westOf(0) / 60 * 60, HOST, URL, "1").contains(message));
		assertEquals("", clockSet());
	}

	@Test
	void refusesAt2359() throws Exception {
		while (LocalTime.now().getSecond() > 45) Thread.sleep(500);
		String message = "This program will not work while near midnight.  Please run it again later.";
		String out = run(message, westOf(1439), HOST, URL, "12");
		assertTrue(out.contains(message), out);
		assertEquals("", clockSet());
	}
}
