/*
 * Runs JUnit tests against the muTelnet MIDlet through the static screens and fields on
 * TerminalCanvas and muTelnet. Tests drive those screens directly and check the raw telnet bytes
 * that reach a socket accepted on loopback. The MIDlet is kept running across tests, while each
 * test gets its own server socket. stop() closes any session, deletes every saved host and closes
 * both sockets, so each test starts disconnected with an empty "hosts" store. Flows need their
 * calls in order: newHost must reach saveForm before a yes or no command, and accept() must follow
 * the step that makes the client connect.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host and drives the objects it created;
 * a ServerSocket on 127.0.0.1 plays the telnet server and reads what the client sends.
 */
public class MuTelnetTest
{
	/**
	 * Static so that it outlives the per-test instances JUnit creates; it holds the terminal text
	 * captured at the first launch, before any test writes to the screen.
	 */
	static String startScreen;
	ServerSocket server;
	Socket peer;

	@Before
	public void start() throws Exception
	{
		// The MIDlet is launched only when none is current, which covers the first test and the
		// test after exitClosesConnectionAndDestroysMidlet.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof muTelnet))
		{
			System.setProperty("java.awt.headless", "true");
			// The system class loader lets the MIDlet's classes be the same ones the test refers
			// to, so the instanceof check and the static field reads see the running app.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "muTelnet" });
			// Startup runs asynchronously, so the canvas becomes current only some time after main
			// returns.
			waitUntil(() -> muTelnet.display.getCurrent() == muTelnet.ui);
			if (startScreen == null)
				startScreen = screen();
		}
		// Port 0 picks a free ephemeral port; a backlog of 1 is enough for the single client.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// With this timeout, a client that never connects fails accept() instead of hanging the
		// test.
		server.setSoTimeout(5000);
	}

	@After
	public void stop() throws Exception
	{
		if (TerminalCanvas.session != null)
			TerminalCanvas.session.close();
		// Removing hosts through the app keeps savedHosts and the record store in step; tests that
		// compare records() to a single record need the store empty at the start.
		while (muTelnet.hosts.size() > 0)
			TerminalCanvas.app.removeHost(0);
		server.close();
		if (peer != null)
			peer.close();
		Thread.sleep(300); // lets the canvas loop of the closed session end
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, then asserts once more, so a condition that turns
	 * true late still passes.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static void shown(Displayable d) throws InterruptedException
	{
		waitUntil(() -> muTelnet.display.getCurrent() == d);
	}

	/**
	 * Sets the selection, then calls the canvas's commandAction directly instead of going through
	 * the emulator's event dispatch.
	 */
	static void choose(List list, int index)
	{
		list.setSelectedIndex(index, true);
		muTelnet.ui.commandAction(List.SELECT_COMMAND, list);
	}

	static void command(Command command, Displayable d)
	{
		muTelnet.ui.commandAction(command, d);
	}

	/**
	 * Translates the game action to this canvas's key code and sends a press followed by a
	 * release, as a real key would.
	 */
	static void press(int gameAction)
	{
		int key = muTelnet.ui.getKeyCode(gameAction);
		muTelnet.ui.keyPressed(key);
		muTelnet.ui.keyReleased(key);
	}

	static String screen()
	{
		// Lines are joined without separators, so a check for "login: Password:" passes when both
		// prompts sit on one terminal line.
		return String.join("", TerminalCanvas.lines);
	}

	static Alert alert(String text) throws Exception
	{
		waitUntil(() -> muTelnet.display.getCurrent() instanceof Alert);
		Alert alert = (Alert) muTelnet.display.getCurrent();
		assertEquals(text, alert.getString());
		return alert;
	}

	static Displayable afterAlert() throws Exception
	{
		// Read by reflection and as a static field (get(null)); it holds the screen that becomes
		// current once the alert is dismissed.
		Field next = Alert.class.getDeclaredField("nextDisplayable");
		next.setAccessible(true);
		return (Displayable) next.get(null);
	}

	static String confirmText(Form form)
	{
		// Confirmation forms keep their question in a StringItem at index 0.
		return ((StringItem) form.get(0)).getText();
	}

	static java.util.List<String> records() throws Exception
	{
		java.util.List<String> records = new java.util.ArrayList<>();
		// Passing true creates the store if it is missing, so an empty store yields an empty list
		// rather than an exception.
		RecordStore rs = RecordStore.openRecordStore("hosts", true);
		for (RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement(); )
			records.add(new String(re.nextRecord()));
		rs.closeRecordStore();
		return records;
	}

	/** Menu Connect (and <new> where hosts are saved), the form filled for the test's server, OK. */
	void newHost(String user, String password) throws Exception
	{
		// Menu item 1 reads "Connect" while disconnected; once hosts are saved, a host list with
		// "<new>" at index 0 appears before the form.
		choose(TerminalCanvas.menuList, 1);
		if (TerminalCanvas.savedHosts.size() > 0)
		{
			shown(TerminalCanvas.hostList);
			choose(TerminalCanvas.hostList, 0);
		}
		shown(TerminalCanvas.newHostForm);
		TerminalCanvas.hostField.setString("127.0.0.1");
		TerminalCanvas.portField.setString("" + server.getLocalPort());
		TerminalCanvas.userField.setString(user);
		TerminalCanvas.passwordField.setString(password);
		// OK does not connect yet; the client first asks whether to save, and the connection
		// starts only once that is answered.
		command(TerminalCanvas.okCommand, TerminalCanvas.newHostForm);
		shown(TerminalCanvas.saveForm);
		assertEquals("Save host info?", confirmText(TerminalCanvas.saveForm));
	}

	/** Connect to a new host without saving it; the server accepts. */
	void connectNew(String user, String password) throws Exception
	{
		newHost(user, password);
		command(TerminalCanvas.noCommand, TerminalCanvas.saveForm);
		accept();
	}

	void accept() throws Exception
	{
		peer = server.accept();
		peer.setSoTimeout(5000);
		expect(255, 253, 1); // DO ECHO, the client's first bytes
		// Waits for both the flag and the menu label to change, because the client updates them
		// after the socket opens.
		waitUntil(() -> TerminalCanvas.connected && TerminalCanvas.menuList.getString(1).equals("Close"));
	}

	void expect(int... bytes) throws Exception
	{
		InputStream in = peer.getInputStream();
		for (int i = 0; i < bytes.length; i++)
			assertEquals("byte " + i, bytes[i], in.read());
	}

	void expect(String text) throws Exception
	{
		expect(text.chars().toArray());
	}

	void send(int... bytes) throws Exception
	{
		for (int b : bytes)
			peer.getOutputStream().write(b);
	}

	void send(String text) throws Exception
	{
		// ISO-8859-1 maps each char to exactly one byte, matching how expect(String) compares
		// chars with bytes.
		peer.getOutputStream().write(text.getBytes("ISO-8859-1"));
	}

	void typeText(String text) throws Exception
	{
		// Menu item 0 opens the input menu, whose item 0 is text input; OK sends the text with no
		// newline appended.
		choose(TerminalCanvas.menuList, 0);
		shown(TerminalCanvas.inputMenu);
		choose(TerminalCanvas.inputMenu, 0);
		shown(TerminalCanvas.textInputBox);
		TerminalCanvas.textInputBox.setString(text);
		command(TerminalCanvas.okCommand, TerminalCanvas.textInputBox);
	}

	@Test
	public void startShowsTerminalAndFireOrTapPopsUpMenu() throws Exception
	{
		assertTrue(startScreen, startScreen.contains("Press SELECT key or tap screen to pop up menu."));
		press(Canvas.FIRE);
		shown(TerminalCanvas.menuList);
		command(TerminalCanvas.cancelCommand, TerminalCanvas.menuList);
		shown(muTelnet.ui);
		// Any tap on the canvas opens the menu, like FIRE does.
		muTelnet.ui.pointerPressed(10, 10);
		shown(TerminalCanvas.menuList);
	}

	@Test
	public void connectNegotiatesOptionsLogsInAndShowsText() throws Exception
	{
		connectNew("user", "secret");
		// Server sends DO TTYPE, SB TTYPE SEND, DO NAWS, WILL ECHO, WILL SGA and DO STATUS, using
		// the telnet codes IAC 255, SB 250, SE 240, WILL 251, DO 253.
		send(255, 253, 24, 255, 250, 24, 1, 255, 240, 255, 253, 31, 255, 251, 1, 255, 251, 3, 255, 253, 5);
		expect(255, 251, 24);
		expect(255, 250, 24, 0, 'a', 'n', 's', 'i', 255, 240);
		// Each NAWS dimension goes out as two bytes with a zero high byte, so this match holds
		// only while visible columns and lines stay below 256.
		expect(255, 251, 31, 255, 250, 31, 0, TerminalCanvas.visibleColumns, 0, TerminalCanvas.visibleLines, 255, 240);
		// The client answers WILL ECHO with DO, WILL SGA with DONT (254) and DO STATUS with WONT
		// (252).
		expect(255, 253, 1, 255, 254, 3, 255, 252, 5);
		send("Note: hi\r\nlogin: ");
		expect("user\n");
		// Gives the client time to reply to the "Note: hi" line; zero bytes available then shows
		// that only "login:" drew an answer.
		Thread.sleep(300);
		assertEquals("only the login prompt is answered", 0, peer.getInputStream().available());
		send("Password: ");
		expect("secret\n");
		// The colour escapes must vanish from the screen, and the tab must show as one space,
		// giving "red ok".
		send("\r\n\033[1;31mred\033[0m\tok\r\n\r\n\b\bafter\r\n");
		waitUntil(() -> screen().contains("after"));
		assertTrue(screen().contains("red ok"));
		assertTrue(screen().contains("login: Password:"));
		assertFalse(screen().contains("[") || screen().contains("\033"));
	}

	@Test
	public void saveHostThenOverwriteIt() throws Exception
	{
		newHost("", "");
		command(TerminalCanvas.yesCommand, TerminalCanvas.saveForm);
		shown(TerminalCanvas.hostNameBox);
		assertEquals("127.0.0.1", TerminalCanvas.hostNameBox.getString());
		TerminalCanvas.hostNameBox.setString("box");
		command(TerminalCanvas.okCommand, TerminalCanvas.hostNameBox);
		accept();
		// The host is saved with blank user and fifth fields before connecting.
		assertEquals("[box\n127.0.0.1\n" + server.getLocalPort() + "\n\n\n]", records().toString());
		TerminalCanvas.session.close();

		// A second instance reloads savedHosts from the record store, showing that the saved host
		// persists.
		new muTelnet();
		assertArrayEquals(new String[] { "box", "127.0.0.1", "" + server.getLocalPort(), "", "" }, (String[]) TerminalCanvas.savedHosts.elementAt(0));

		newHost("u2", "");
		command(TerminalCanvas.yesCommand, TerminalCanvas.saveForm);
		TerminalCanvas.hostNameBox.setString("box");
		command(TerminalCanvas.okCommand, TerminalCanvas.hostNameBox);
		// Saving under an existing name asks before overwriting; yes replaces the record, so the
		// count stays at 1.
		shown(TerminalCanvas.overwriteForm);
		assertEquals("Overwrite 'box' ?", confirmText(TerminalCanvas.overwriteForm));
		command(TerminalCanvas.yesCommand, TerminalCanvas.overwriteForm);
		accept();
		assertEquals("[box\n127.0.0.1\n" + server.getLocalPort() + "\nu2\n\n]", records().toString());
		assertEquals(1, TerminalCanvas.savedHosts.size());
	}

	@Test
	public void savedHostOpenEditRemove() throws Exception
	{
		TerminalCanvas.app.addHost(new String[] { "home", "127.0.0.1", "" + server.getLocalPort(), "", "" });
		choose(TerminalCanvas.menuList, 1);
		shown(TerminalCanvas.hostList);
		// Saved hosts follow "<new>", so saved host i sits at list index i + 1.
		assertEquals("<new>", TerminalCanvas.hostList.getString(0));
		assertEquals("home", TerminalCanvas.hostList.getString(1));
		choose(TerminalCanvas.hostList, 1);
		shown(TerminalCanvas.hostActionList);
		// Host actions are 0 open, 1 edit and 2 remove.
		choose(TerminalCanvas.hostActionList, 0);
		accept();
		TerminalCanvas.session.close();

		choose(TerminalCanvas.menuList, 1);
		choose(TerminalCanvas.hostList, 1);
		choose(TerminalCanvas.hostActionList, 1);
		shown(TerminalCanvas.editHostForm);
		assertEquals("home", TerminalCanvas.nameField.getString());
		TerminalCanvas.userField.setString("bob");
		command(TerminalCanvas.okCommand, TerminalCanvas.editHostForm);
		shown(TerminalCanvas.hostList);
		// The edit is written back into the same record, not added as a new one.
		assertEquals("[home\n127.0.0.1\n" + server.getLocalPort() + "\nbob\n\n]", records().toString());

		choose(TerminalCanvas.hostList, 1);
		choose(TerminalCanvas.hostActionList, 2);
		shown(TerminalCanvas.removeForm);
		assertEquals("Remove home?", confirmText(TerminalCanvas.removeForm));
		command(TerminalCanvas.yesCommand, TerminalCanvas.removeForm);
		shown(TerminalCanvas.hostList);
		assertEquals(1, TerminalCanvas.hostList.size());
		assertEquals(0, TerminalCanvas.savedHosts.size());
		assertEquals(0, records().size());
	}

	@Test
	public void textInputAndHistory() throws Exception
	{
		connectNew("", "");
		typeText("ls");
		expect("ls");
		shown(muTelnet.ui);
		// Input menu item 2 is history, and picking an entry sends it again.
		choose(TerminalCanvas.inputMenu, 2);
		shown(TerminalCanvas.historyMenu);
		choose(TerminalCanvas.historyMenu, 0);
		expect("ls");
		typeText("pwd");
		typeText("ls");
		expect("pwdls");
		// Typing "ls" again moves it to the top instead of adding a duplicate: [ls, pwd].
		assertEquals(2, TerminalCanvas.historyMenu.size());
		assertEquals("ls", TerminalCanvas.historyMenu.getString(0));
		for (int i = 0; i < 11; i++)
			typeText("t" + i);
		// History keeps 10 entries, newest first: after t0 to t10 the list runs t10 down to t1,
		// and t0, ls and pwd are gone.
		assertEquals(10, TerminalCanvas.historyMenu.size());
		assertEquals("t10", TerminalCanvas.historyMenu.getString(0));
		assertEquals("t1", TerminalCanvas.historyEntries.elementAt(9));
	}

	@Test
	public void characterInput() throws Exception
	{
		connectNew("", "");
		choose(TerminalCanvas.inputMenu, 1);
		shown(TerminalCanvas.characterMenu);
		choose(TerminalCanvas.characterMenu, 0);
		shown(TerminalCanvas.controlCharMenu);
		assertEquals("Ctrl-C", TerminalCanvas.controlCharMenu.getString(4));
		// Control character index 3 sends ESC (27).
		choose(TerminalCanvas.controlCharMenu, 3);
		expect(27);
		choose(TerminalCanvas.characterMenu, 1);
		shown(TerminalCanvas.symbolMenu);
		choose(TerminalCanvas.symbolMenu, 8);
		expect("~");
		choose(TerminalCanvas.characterMenu, 2);
		shown(TerminalCanvas.asciiInputBox);
		// The box takes a decimal code: 65 is sent as 'A' and recorded in history as "char #65".
		TerminalCanvas.asciiInputBox.setString("65");
		command(TerminalCanvas.okCommand, TerminalCanvas.asciiInputBox);
		expect("A");
		assertEquals("char #65", TerminalCanvas.historyMenu.getString(0));
		assertEquals("~ tilde", TerminalCanvas.historyMenu.getString(1));
		assertEquals("ESC", TerminalCanvas.historyMenu.getString(2));

		TerminalCanvas.asciiInputBox.setString("");
		// Empty input sends nothing and leaves history unchanged.
		command(TerminalCanvas.okCommand, TerminalCanvas.asciiInputBox);
		shown(muTelnet.ui);
		assertEquals("char #65", TerminalCanvas.historyMenu.getString(0));
		press(Canvas.RIGHT);
		expect("\n"); // nothing came before it
	}

	@Test
	public void keysOnTerminal() throws Exception
	{
		connectNew("", "");
		typeText("ab");
		expect("ab");
		press(Canvas.LEFT);
		expect("\b");
		// The screen now ends in "a", so the typed "ab" is shown locally and the backspace removes
		// the "b".
		assertTrue(screen().endsWith("a"));
		press(Canvas.RIGHT);
		expect("\n");

		int bottom = TerminalCanvas.scrollTop;
		press(Canvas.DOWN);
		// DOWN at the bottom leaves scrollTop unchanged; the bottom + 1 UP presses below stop at
		// 0.
		assertEquals(bottom, TerminalCanvas.scrollTop);
		for (int i = 0; i <= bottom; i++)
			press(Canvas.UP);
		assertEquals(0, TerminalCanvas.scrollTop);
		press(Canvas.DOWN);
		assertEquals(1, TerminalCanvas.scrollTop);

		// Keys 1, 2 and 3 open text input, the character menu and history.
		muTelnet.ui.keyPressed(Canvas.KEY_NUM1);
		shown(TerminalCanvas.textInputBox);
		muTelnet.ui.keyPressed(Canvas.KEY_NUM2);
		shown(TerminalCanvas.characterMenu);
		muTelnet.ui.keyPressed(Canvas.KEY_NUM3);
		shown(TerminalCanvas.historyMenu);
		muTelnet.ui.keyReleased(Canvas.KEY_NUM3);
	}

	@Test
	public void closeByMenuAndByServer() throws Exception
	{
		connectNew("", "");
		choose(TerminalCanvas.menuList, 1);
		// -1 shows that the client closed its socket; the alert text ends with a space.
		assertEquals(-1, peer.getInputStream().read());
		assertTrue(screen().endsWith("Connection lost."));
		assertEquals("Connect", TerminalCanvas.menuList.getString(1));
		alert("Connection lost ");

		connectNew("", "");
		peer.close();
		waitUntil(() -> TerminalCanvas.menuList.getString(1).equals("Connect")); // set last by the reader thread
		assertTrue(screen().endsWith("Connection lost."));
		assertFalse(TerminalCanvas.connected);
	}

	@Test
	public void refusedConnection() throws Exception
	{
		server.close();
		newHost("", "");
		command(TerminalCanvas.noCommand, TerminalCanvas.saveForm);
		alert("Unable to connect to host 127.0.0.1 on port " + server.getLocalPort() + ".");
		// After the failure alert, the new host form returns, so the user can retry.
		assertSame(TerminalCanvas.newHostForm, afterAlert());
		assertTrue(screen().endsWith("Connection failed."));
		assertFalse(TerminalCanvas.connected);
	}

	@Test
	public void inputWhileNotConnected() throws Exception
	{
		choose(TerminalCanvas.menuList, 0);
		alert("Not connected");
	}

	@Test
	public void keysHelpAndAbout() throws Exception
	{
		choose(TerminalCanvas.menuList, 2);
		// Menu item 2 shows the key help; item 3 writes the About text to the terminal; item 4
		// exits.
		Alert keys = alert("[SELECT] Menu\n[UP/DOWN] Scroll up/down\n[RIGHT] Return\n[LEFT] Backspace\n[1] Input Text\n[2] Input Character\n[3] History");
		assertEquals("Keys", keys.getTitle());
		choose(TerminalCanvas.menuList, 3);
		shown(muTelnet.ui);
		assertTrue(screen().startsWith("- muTelnet v2.0.1 -"));
	}

	@Test
	public void exitClosesConnectionAndDestroysMidlet() throws Exception
	{
		connectNew("", "");
		choose(TerminalCanvas.menuList, 4);
		assertEquals(-1, peer.getInputStream().read());
		waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof muTelnet));
		// a real exit ends the VM; the next test starts the MIDlet again from the state a new VM has
		TerminalCanvas.exiting = false;
		TerminalCanvas.connected = false;
		TerminalCanvas.session = null;
	}
}
