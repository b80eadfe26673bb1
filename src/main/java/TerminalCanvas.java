/*
 * Draws a scrolling text terminal on a small screen and drives the menus, forms and dialogs for
 * picking or saving a host, connecting and sending input. Almost all state is static: lines is a
 * fixed array twice the visible height, printChar appends to it and scrolls it, and paint draws
 * the window that starts at scrollTop. commandAction works as a state machine keyed on which
 * screen raised the command. It hands host fields through static form fields and pendingHost to
 * run(), which a new thread executes to open the TelnetConnection and then loop for cursor blink,
 * batched repaints and key repeat until the connection drops.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TerminalCanvas extends Canvas implements CommandListener, Runnable
{
	public static muTelnet app;
	
	public static TelnetConnection session;
	
	public static boolean connected;
	public static boolean connecting;
	
	public static Display display;
	
	public static List menuList;
	public static List inputMenu;
	public static List characterMenu;
	public static List controlCharMenu;
	public static List symbolMenu;
	public static List historyMenu;
	
	public static TextBox textInputBox;
	public static TextBox asciiInputBox;
	
	public static Form newHostForm;
	public static Form editHostForm;
	public static TextField nameField;
	public static TextField hostField;
	public static TextField portField;
	public static TextField userField;
	public static TextField passwordField;
	
	public static Form saveForm;
	public static Form overwriteForm;
	/**
	 * Index in savedHosts of the entry whose name matches the one just typed; that entry is
	 * replaced if the user confirms the overwrite.
	 */
	public static int overwriteIndex;
	public static Form removeForm;
	public static TextBox hostNameBox;
	
	public static List hostList;
	public static List hostActionList;
	
	public static Command okCommand;
	public static Command cancelCommand;
	public static Command yesCommand;
	public static Command noCommand;
	
	public static int canvasWidth;
	public static int canvasHeight;
	
	public static boolean needsRepaint;
	
	public static Font font;
	/**
	 * Buffer of totalLines rows; row cursorLine receives output, and the window shows rows
	 * scrollTop to scrollTop+visibleLines-1.
	 */
	public static String[] lines;
	public static int cursorLine;
	/**
	 * Pixel width of the cursor row, compared with canvasWidth to decide when to wrap.
	 */
	public static int cursorLineWidth;
	public static int scrollTop;
	public static int totalLines;
	public static int lineHeight;
	public static boolean cursorBlinkOn;
	public static int cursorDrawX;
	public static int cursorDrawY;
	public static int charWidth;
	public static int baseline;
	/**
	 * True only while the cursor row lies inside the scrolled window; the blink loop turns the
	 * cursor on only when this is set.
	 */
	public static boolean cursorVisible;
	
	/**
	 * Last pressed key and the time of its first press (0 when no key is held), read by run() for
	 * the scroll auto-repeat.
	 */
	public int heldKeyCode;
	public long keyPressTime;
	public static boolean repeatFired;
	
	public static int visibleLines;
	public static int visibleColumns;
	
	/**
	 * Five-slot host records in the layout readHostFields builds; hostList shows each one row
	 * below its index because row 0 is '<new>'.
	 */
	public static Vector savedHosts;
	
	/**
	 * Host fields handed from the menus to run(); editingHost records whether they came from the
	 * saved list, which decides the screen shown after a failed connect.
	 */
	public static String[] pendingHost;
	public static boolean editingHost;
	
	/**
	 * Strings sent so far, newest first, kept index for index with the labels in historyMenu.
	 */
	public static Vector historyEntries;
	
	public static final String[] controlNames = { "Space", "TAB", "DEL", "ESC", "Ctrl-C", "Ctrl-D", "Backspace", "Return" };
	/**
	 * Parallel to controlNames: the menu index picks both the label and the character sent, so
	 * both arrays must keep the same order and length.
	 */
	public static final char[] controlChars = { ' ', '\t', 127, 27, 3, 4, '\b', '\n' };
	public static final String[] symbolNames = { "/ slash", "\\ backslash", "& amperstand", "| pipe", "< lower", "> greater", "* asterisk", "_ underscore", "~ tilde", "$ dollar", "' quote", "\" double quote", "# pound" };
	/**
	 * Parallel to symbolNames in the same way.
	 */
	public static final char[] symbolChars = { '/', '\\', '&', '|', '<', '>', '*', '_', '~', '$', '\'', '"', '#' };
	
	/**
	 * Set before the app is destroyed so the closing connection shows no 'Connection lost' alert.
	 */
	public static boolean exiting;
	
	/**
	 * Stores everything in static fields, builds the shared commands and menus, sizes the buffer
	 * from the small monospace font and shows the canvas with a hint about the menu key.
	 */
	public TerminalCanvas(muTelnet app, Display display, Vector savedHostsVector, boolean rotatedRight)
	{
		this.app = app;
		this.display = display;
		savedHosts = savedHostsVector;
		
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		yesCommand = new Command("Yes", Command.OK, 1);
		noCommand = new Command("No", Command.CANCEL, 1);
		
		menuList = new List("Menu", List.IMPLICIT);
		menuList.append("Input", null);
		menuList.append("Connect", null);
		menuList.append("Keys", null);
		menuList.append("About", null);
		menuList.append("Exit", null);
		menuList.addCommand(cancelCommand);
		menuList.setCommandListener(this);
		
		inputMenu = new List("Input", List.IMPLICIT);
		inputMenu.append("Text", null);
		inputMenu.append("Character", null);
		inputMenu.append("History", null);
		inputMenu.addCommand(cancelCommand);
		inputMenu.setCommandListener(this);
		
		characterMenu = new List("Character", List.IMPLICIT);
		characterMenu.append("Control char", null);
		characterMenu.append("Symbol", null);
		characterMenu.append("ASCII code", null);
		characterMenu.addCommand(cancelCommand);
		characterMenu.setCommandListener(this);
		
		controlCharMenu = new List("Control char", List.IMPLICIT);
		for (int i=0; i<controlNames.length; i++)
			controlCharMenu.append(controlNames[i], null);
		controlCharMenu.addCommand(cancelCommand);
		controlCharMenu.setCommandListener(this);
		
		symbolMenu = new List("Symbol", List.IMPLICIT);
		for (int i=0; i<symbolNames.length; i++)
			symbolMenu.append(symbolNames[i], null);
		symbolMenu.addCommand(cancelCommand);
		symbolMenu.setCommandListener(this);
		
		historyEntries = new Vector(10);
		historyMenu = new List("History", List.IMPLICIT);
		historyMenu.addCommand(cancelCommand);
		historyMenu.setCommandListener(this);

		asciiInputBox = new TextBox("ASCII code", null, 3, TextField.NUMERIC);
		asciiInputBox.addCommand(okCommand);
		asciiInputBox.addCommand(cancelCommand);
		asciiInputBox.setCommandListener(this);
		
		textInputBox = new TextBox("Text", null, 128, TextField.ANY);
		textInputBox.addCommand(okCommand);
		textInputBox.addCommand(cancelCommand);
		textInputBox.setCommandListener(this);
		
		canvasWidth = getWidth(); canvasHeight = getHeight();
			
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		// E.g. a 176x208 canvas with 11-pixel lines and a 6-pixel 'W' gives 18 visible lines, 36
		// buffered rows and 29 columns.
		visibleLines = canvasHeight/lineHeight;
		// Doubling the visible height leaves one screenful of scrollback above the live area.
		totalLines = visibleLines*2;
		lines = new String[totalLines];
		
		charWidth = font.charWidth('W');
		visibleColumns = canvasWidth/charWidth;
		baseline = font.getBaselinePosition();

		clearLines();
		print("");
		print("\n\nPress "+getKeyName(getKeyCode(Canvas.FIRE))+" key"+(hasPointerEvents() ? " or tap screen" : "")+" to pop up menu.");
		
		display.setCurrent(this);
	}
	
	/**
	 * Called from TelnetConnection.close, on whichever thread hit the closed or failed stream; it
	 * restores the 'Connect' menu entry and alerts the user before returning to the canvas.
	 */
	public void disconnected()
	{
		if (exiting)
			return;
		connected = false;
		session = null;
		print("\nConnection lost.");
		repaint();
		menuList.set(1, "Connect", null);
		showAlert(null, "Connection lost ", this);
	}
	
	public void print(String data)
	{
		for (int i=0; i<data.length(); i++)
			printChar(data.charAt(i));
	}

	/**
	 * Changes only the buffer and sets needsRepaint; the run() loop does the repaint, which
	 * batches the many calls made by the reader thread.
	 */
	public void printChar(char c)
	{
		if (c == '\b')
		{
			// Backspace: step back to the previous line when the current one is empty and that one is not
			if (lines[cursorLine].equals("") && cursorLine > 0 && !lines[cursorLine-1].equals(""))
				cursorLine--;
			// Removes one character from whichever row is now current; on an empty first row
			// nothing changes.
			String currentLine = lines[cursorLine];
			if (!currentLine.equals(""))
				lines[cursorLine] = currentLine.substring(0, currentLine.length()-1);
		}
		else if ((cursorLineWidth + font.charWidth(c) > canvasWidth) || (c == '\n') || (c == '\r'))
		{
			// Reached on newline or carriage return, or when the next character would pass the
			// right edge, e.g. a 126-pixel row on a 128-pixel canvas with a 6-pixel character. At
			// the last row every row shifts up one and the oldest is lost; otherwise the cursor
			// just moves down.
			if (cursorLine == totalLines-1)
			{
				// Scroll lines up
				for (int i=0; i<cursorLine; i++)
					lines[i] = lines[i+1];
				lines[cursorLine] = "";
			}
			else
				cursorLine++;
		}

		// Only '\n' and '\b' are kept out of the buffer; a wrapping character begins the new row.
		if (c != '\n' && c != '\b')
			lines[cursorLine] = lines[cursorLine]+c;

		updateCursor();
		needsRepaint = true;
	}

	/**
	 * Recomputes the cursor's pixel position in window coordinates from the row width, and hides
	 * the cursor when its row is scrolled out of view. A row with no room for one more 'W' puts
	 * the cursor at the start of the next screen row, where printChar would place the next
	 * character.
	 */
	private void updateCursor()
	{
		cursorLineWidth = font.stringWidth(lines[cursorLine]);
		
		if (cursorLine >= scrollTop && cursorLine < scrollTop+visibleLines)
		{
			cursorVisible = true;
			cursorDrawX = cursorLineWidth; cursorDrawY = (cursorLine-scrollTop)*lineHeight;
			if (cursorLineWidth + charWidth > canvasWidth)
				{ cursorDrawX = 0; cursorDrawY += lineHeight; }
		}
		else
		{
			cursorBlinkOn = false;
			cursorVisible = false;
		}
	}
	
	/**
	 * Empties every row and puts both the cursor and the window at row visibleLines, the top of
	 * the lower half, leaving the upper half as blank scrollback.
	 */
	private void clearLines()
	{
		cursorLine = visibleLines; scrollTop = visibleLines;

		for (int i=0; i<totalLines; i++)
			lines[i] = "";

		cursorDrawX = 0; cursorDrawY = 0; cursorLineWidth = 0;
	}
	
	/**
	 * Redraws the whole window; the cursor block is charWidth wide and baseline tall, and is drawn
	 * only while connected and in the on phase of the blink.
	 */
	public void paint(Graphics g)
	{
		// Clear the whole screen
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		g.setFont(font);
		g.setColor(0xFFFFFF);

		for (int i=0, y=0; i<visibleLines; i++, y+=lineHeight)
			g.drawString(lines[scrollTop+i], 0, y, Graphics.LEFT | Graphics.TOP);
		
		if (cursorBlinkOn && connected)
			g.fillRect(cursorDrawX, cursorDrawY, charWidth, baseline);
	}

	/**
	 * Executed on a new thread by connect() because opening the socket blocks; pendingHost must be
	 * set before the thread starts.
	 */
	public void run()
	{
		connecting = true;
		clearLines();
		print("Connecting to "+pendingHost[1]+"...");
		repaint();
		
		try
			{ session = new TelnetConnection(this, pendingHost); }
		catch (Exception e)
		{
			print("\nConnection failed.");
			repaint();
			// On failure the user returns to the saved host list if the host came from it,
			// otherwise to the new-host form, so they can retry or edit.
			showAlert(null, "Unable to connect to host "+pendingHost[1]+" on port "+pendingHost[2]+".", editingHost ? hostList : newHostForm);
			connecting = false;
			return;
		}
		
		connecting = false;
		// Once connected, references to the new-host form and the used host fields are dropped.
		newHostForm = null; hostField = null; portField = null; userField = null; passwordField = null; pendingHost = null;

		connected = true;
		
		clearLines();
		repaint();
		
		menuList.set(1, "Close", null);
		
		// Ticks every 250 ms until connected becomes false, which happens on disconnect or through
		// the menu's Close.
		for (int i=0; connected; i++)
		{
			// Every fourth tick, about once a second, the cursor toggles and only its rectangle is
			// repainted.
			if (i % 4 == 0)
			{
				if (!cursorBlinkOn && cursorVisible)
					cursorBlinkOn = true;
				else
					cursorBlinkOn = false;

				repaint(cursorDrawX, cursorDrawY, charWidth, baseline);
			}
			
			// All output printed since the last tick is drawn in a single full repaint.
			if (needsRepaint)
			{
				this.repaint();
				needsRepaint = false;
			}
			
			if (keyPressTime != 0)
			{
				int gameAction = getGameAction(heldKeyCode);
				// UP or DOWN held for over a second scrolls again on each tick; repeatFired keeps
				// the repeat going until keyReleased resets it.
				if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
					if (System.currentTimeMillis() - keyPressTime > 1000 || repeatFired)
						{ keyPressed(heldKeyCode); repeatFired = true; }
			}
			
			try
				{ Thread.sleep(250); }
			catch (InterruptedException ignored)
				{}
		}
	}
	
	/**
	 * Builds the host form and stores its fields in the static TextFields that readHostFields and
	 * the edit branch read later, so it must run before those. With null the form is titled
	 * 'Connect to', has no name field and a port of 23; otherwise it is titled 'Edit' and filled
	 * from the record.
	 */
	private Form hostForm(String[] hostFields)
	{
		Form form = new Form(hostFields == null ? "Connect to" : "Edit");
		
		if (hostFields != null)
		{
			nameField = new TextField("Name", hostFields[0], 32, TextField.ANY);
			form.append(nameField);
		}
		
		hostField = new TextField("Host", hostFields != null ? hostFields[1] : null, 32, TextField.ANY);
		form.append(hostField);
		
		portField = new TextField("Port", hostFields != null ? hostFields[2] : "23", 5, TextField.NUMERIC);
		form.append(portField);
		
		userField = new TextField("Username (opt)", hostFields != null ? hostFields[3] : null, 32, TextField.ANY);
		form.append(userField);
		
		passwordField = new TextField("Password (opt)", hostFields != null ? hostFields[4] : null, 32, TextField.PASSWORD);
		form.append(passwordField);

		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		
		return form;
	}

	/**
	 * Yes/No dialog; the caller keeps the returned form in a static field, and commandAction tells
	 * the dialogs apart by that identity.
	 */
	private Form confirmForm(String message)
	{
		Form form = new Form(null);
		form.append(message);		
		form.addCommand(yesCommand); form.addCommand(noCommand);
		form.setCommandListener(this);
		return form;
	}
	
	/**
	 * The alert stays until dismissed, and then nextDisplayable is shown.
	 */
	public void showAlert(String title, String text, Displayable nextDisplayable)
	{
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, nextDisplayable);
	}
	
	/**
	 * Puts data at the front of the history and keeps historyEntries and historyMenu aligned. A
	 * string already present moves to the front with the new label; otherwise, when there are
	 * already 10 entries, the oldest at index 9 is dropped first, so the list never grows past 10.
	 */
	private void addHistoryEntry(String data, String info)
	{
		int existingIndex;
		
		if ((existingIndex = historyEntries.indexOf(data)) != -1)
		{
			// duplicate entry, shift to top
			historyEntries.removeElementAt(existingIndex); historyMenu.delete(existingIndex);
		}
		else if (historyEntries.size() == 10)
			{ historyEntries.removeElementAt(9); historyMenu.delete(9); }

		historyEntries.insertElementAt(data, 0);
		historyMenu.insert(0, info, null);
	}
	
	/**
	 * Collects the host form's current values into the five-slot record, name first; the name is
	 * null for a connection that is not saved.
	 */
	private String[] readHostFields(String hostName)
	{
		String hostFields[] = new String[5];
		
		hostFields[0] = hostName;
		hostFields[1] = hostField.getString();
		hostFields[2] = portField.getString();
		hostFields[3] = userField.getString();
		hostFields[4] = passwordField.getString();
		
		return hostFields;
	}
	
	/**
	 * Shows the canvas and starts run() on its own thread to connect.
	 */
	private void connect()
	{
		display.setCurrent(this);
		new Thread(this).start();
	}
	
	/**
	 * Chooses the next screen from the displayable that raised the command; branches that show an
	 * alert or start connecting leave nextDisplayable null, so the final setCurrent does not
	 * replace that screen.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		Displayable nextDisplayable = null;
		
		// Cancel, from any screen that offers it, returns to the terminal.
		if (command == cancelCommand)
		{
			nextDisplayable = this;
		}
		else if (displayable == menuList)
		{
			switch (menuList.getSelectedIndex())
			{
				case 0:
					if (connected)
					{
						nextDisplayable = inputMenu;
					}
					else
						showAlert(null, "Not connected", this);
				break;
				
				// The second entry is a toggle whose label run() and disconnected() switch between
				// 'Close' and 'Connect'.
				case 1:
					if (connecting)
					{
						nextDisplayable = this;
					}
					else if (connected)
					{
						connected = false; // ends the canvas update loop
						// close() then calls disconnected(), which prints the loss message and
						// resets the label.
						session.close();
					}
					else
					{
						// Row 0 of the host list is '<new>', so saved host i appears at row i+1,
						// and every later lookup subtracts one.
						if (savedHosts.size() > 0)
						{
							hostList = new List("Hosts", List.IMPLICIT);
							hostList.append("<new>", null);
							for (int i=0; i<savedHosts.size(); i++)
								hostList.append(((String[]) savedHosts.elementAt(i))[0], null);
							hostList.addCommand(cancelCommand);
							hostList.setCommandListener(this);
							nextDisplayable = hostList;
						}
						else
						{
							newHostForm = hostForm(null);
							nextDisplayable = newHostForm;
						}
					}
				break;
				
				case 2:
					showAlert("Keys", "["+getKeyName(getKeyCode(Canvas.FIRE))+"] Menu\n"+
							"["+getKeyName(getKeyCode(Canvas.UP))+"/"+getKeyName(getKeyCode(Canvas.DOWN))+"] Scroll up/down\n"+
							"["+getKeyName(getKeyCode(Canvas.RIGHT))+"] Return\n"+
							"["+getKeyName(getKeyCode(Canvas.LEFT))+"] Backspace\n"+
							"["+getKeyName(KEY_NUM1)+"] Input Text\n"+
							"["+getKeyName(KEY_NUM2)+"] Input Character\n"+
							"["+getKeyName(KEY_NUM3)+"] History", this);
				break;

				case 3:
					clearLines();
					print("- muTelnet v2.0.1 -\nOfficial website: www.telnet-client.example\n(c) 2001 Jordan Example");
					nextDisplayable = this;
					repaint();
				break;

				case 4:
					// Set first so the closing connection skips its alert.
					exiting = true;
					app.destroyApp(true);
				break;
			}
		}
		else if (displayable == hostList)
		{
			int selectedIndex = hostList.getSelectedIndex();
			if (selectedIndex == 0)
			{
				newHostForm = hostForm(null);
				nextDisplayable = newHostForm;
			}
			else
			{
				// The action list is titled with the chosen host's name.
				hostActionList = new List(((String[]) savedHosts.elementAt(selectedIndex-1))[0], List.IMPLICIT);
				hostActionList.append("Open", null);
				hostActionList.append("Edit", null);
				hostActionList.append("Remove", null);
				hostActionList.addCommand(cancelCommand);
				hostActionList.setCommandListener(this);
				nextDisplayable = hostActionList;
			}
		}
		else if (displayable == hostActionList)
		{
			int selectedIndex = hostActionList.getSelectedIndex();
			if (selectedIndex == 0)
			{
				editingHost = true;
				// hostList keeps its selection behind this menu, so that selection still
				// identifies the record.
				pendingHost = (String[]) savedHosts.elementAt(hostList.getSelectedIndex()-1);
				connect();
			}
			else if (selectedIndex == 1)
			{
				editHostForm = hostForm((String[]) savedHosts.elementAt(hostList.getSelectedIndex()-1));
				nextDisplayable = editHostForm;
			}
			else if (selectedIndex == 2)
			{
				removeForm = confirmForm("Remove "+((String[]) savedHosts.elementAt(hostList.getSelectedIndex()-1))[0]+"?");
				nextDisplayable = removeForm;
			}
			// Dropped after every choice; a new list is built the next time a host is picked.
			hostActionList = null;
		}
		else if (displayable == editHostForm)
		{
			// Replaces the saved record with the edited fields and moves its name to the end of
			// hostList.
			int selectedIndex = hostList.getSelectedIndex();
			String[] tempHostFields = readHostFields(nameField.getString());
			app.removeHost(selectedIndex-1);
			app.addHost(tempHostFields);
			hostList.delete(selectedIndex);
			hostList.append(tempHostFields[0], null);
			nextDisplayable = hostList;
		}
		else if (displayable == newHostForm)
		{
			// Marks a new host, so a failed connect returns to newHostForm.
			editingHost = false;
			saveForm = confirmForm("Save host info?");
			nextDisplayable = saveForm;
		}
		else if (displayable == saveForm)
		{
			if (command == yesCommand)
			{
				// The name box starts with the host address as a suggested name.
				hostNameBox = new TextBox("Name", hostField.getString(), 32, TextField.ANY);
				hostNameBox.addCommand(okCommand);
				hostNameBox.setCommandListener(this);
				nextDisplayable = hostNameBox;
			}
			else
			{
				// No: connect without saving, leaving the record's name null.
				pendingHost = readHostFields(null);
				connect();
			}
			saveForm = null;
		}
		else if (displayable == removeForm)
		{
			if (command == yesCommand)
			{
				int selectedIndex = hostList.getSelectedIndex();
				app.removeHost(selectedIndex-1);
				hostList.delete(selectedIndex);
			}
			removeForm = null;
			nextDisplayable = hostList;
		}
		else if (displayable == overwriteForm)
		{
			if (command == yesCommand)
			{
				pendingHost = readHostFields(hostNameBox.getString());
				// Yes replaces the record with the same name by the new fields before connecting;
				// No goes back to the name box to pick another name.
				app.removeHost(overwriteIndex);
				app.addHost(pendingHost);
				connect();
			}
			else
				nextDisplayable = hostNameBox;
			overwriteForm = null;
		}
		else if (displayable == hostNameBox)
		{
			hostList = null;
			pendingHost = readHostFields(hostNameBox.getString());
			boolean nameExists = false;
			// Names are compared exactly, case included, and the first match is the one offered
			// for overwriting.
			for (int i=0; i<savedHosts.size(); i++)
				if (((String[]) savedHosts.elementAt(i))[0].equals(hostNameBox.getString()))
				{
					nameExists = true;
					overwriteIndex = i;
					break;
				}
			if (nameExists)
			{
				overwriteForm = confirmForm("Overwrite '"+hostNameBox.getString()+"' ?");
				nextDisplayable = overwriteForm;
			}
			else
			{
				// A new name is saved and the connection starts at once.
				app.addHost(pendingHost);
				connect();
			}
		}
		else if (displayable == inputMenu)
		{
			switch (inputMenu.getSelectedIndex())
			{
				case 0:
					nextDisplayable = textInputBox;
					break;
				case 1:
					nextDisplayable = characterMenu;
					break;
				case 2:
					nextDisplayable = historyMenu;
					break;
			}
		}
		else if (displayable == characterMenu)
		{
			switch (characterMenu.getSelectedIndex())
			{
				case 0:
					nextDisplayable = controlCharMenu;
					break;
				case 1:
					nextDisplayable = symbolMenu;
					break;
				case 2:
					nextDisplayable = asciiInputBox;
					break;
			}
		}
		else if (displayable == textInputBox || displayable == controlCharMenu || displayable == symbolMenu || displayable == historyMenu || displayable == asciiInputBox)
		{
			// Each source gives the text to send and a label for the history menu; data stays null
			// when nothing valid was chosen.
			String data = null;
			String info = null;

			if (displayable == textInputBox)
			{
				// The box is emptied so it opens blank the next time.
				data = info = textInputBox.getString();
				textInputBox.setString("");
			}
			else if (displayable == controlCharMenu)
			{
				int selectedIndex = controlCharMenu.getSelectedIndex();
				data = "" + controlChars[selectedIndex];
				info = controlNames[selectedIndex];
			}
			else if (displayable == symbolMenu)
			{
				int selectedIndex = symbolMenu.getSelectedIndex();
				data = "" + symbolChars[selectedIndex];
				info = symbolNames[selectedIndex];
			}
			else if (displayable == historyMenu)
			{
				int selectedIndex = historyMenu.getSelectedIndex();
				data = (String) historyEntries.elementAt(selectedIndex);
				// Resending a history item moves it to the front through addHistoryEntry.
				info = historyMenu.getString(selectedIndex);
			}
			else
			{
				try
				{
					int ascii = Integer.parseInt(asciiInputBox.getString());
					// Only codes 1 to 255 are sent, e.g. '65' sends 'A' labelled 'char #65'; 0,
					// larger values or empty input send nothing.
					if ((ascii > 0) && (ascii < 256))
					{
						data = "" + ((char) ascii);
						info = "char #"+ascii;
					}
				}
				catch (NumberFormatException ignored)
				{
				}
			}
			
			if (data != null)
			{
				session.send(data);
				addHistoryEntry(data, info);
			}
			
			// Every input screen returns to the terminal, whether or not anything was sent.
			nextDisplayable = this;
		}
		if (nextDisplayable != null)
			display.setCurrent(nextDisplayable);
	}
	
	/**
	 * Handles canvas keys and is also called by run() to repeat a held UP or DOWN; keyPressTime
	 * keeps the time of the first press so repeats do not restart the one-second delay.
	 */
	public void keyPressed(int keyCode)
	{
		Displayable nextDisplayable = null;
		
		heldKeyCode = keyCode;
		if (keyPressTime == 0)
			keyPressTime = System.currentTimeMillis();
		
		// Menu
		int gameAction = getGameAction(keyCode);
		// FIRE opens the menu; UP and DOWN move the window within 0 to totalLines-visibleLines,
		// and updateCursor hides or shows the cursor as its row leaves or enters view.
		if (gameAction == Canvas.FIRE)
			nextDisplayable = menuList;
		else if (gameAction == Canvas.UP && (scrollTop > 0))
			{ scrollTop--; updateCursor(); repaint(); }
		else if (gameAction == Canvas.DOWN && (scrollTop < totalLines-visibleLines))
			{ scrollTop++; updateCursor(); repaint(); }
		else if (connected)
		{
			// Other keys act only while connected: RIGHT sends a newline, LEFT a backspace, and
			// keys 1 to 3 open the text box, the character menu or the history.
			if (gameAction == Canvas.RIGHT)
				session.send("\n");
			else if (gameAction == Canvas.LEFT)
				session.send("\b");
			else
				switch (keyCode)
				{
					case KEY_NUM1:
						nextDisplayable = textInputBox;
						break;
						
					case KEY_NUM2:
						nextDisplayable = characterMenu;
						break;
						
					case KEY_NUM3:
						nextDisplayable = historyMenu;
						break;
				}
		}

		if (nextDisplayable != null)
			display.setCurrent(nextDisplayable);
	}
	
	/**
	 * Releasing any key ends the auto-repeat.
	 */
	public void keyReleased(int keyCode)
	{
		keyPressTime = 0;
		repeatFired = false;
	}
	
	/**
	 * Any tap opens the menu, wherever it lands.
	 */
	public void pointerPressed(int x, int y)
	{
		display.setCurrent(menuList);
	}
}
