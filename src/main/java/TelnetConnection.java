/*
 * Opens a socket to a host, answers the telnet option negotiation, and feeds the server's text to
 * a TerminalCanvas one character at a time. The constructor opens both streams and then starts a
 * reader thread running run(). That loop runs while connected: it handles command sequences that
 * begin with byte 255, drops escape sequences and some control bytes, and types the stored login
 * details at ':' prompts. send() writes user input and may echo it on the screen. close() ends the
 * loop, shuts the streams and tells the screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class TelnetConnection implements Runnable
{
	public TerminalCanvas screen;
	public StreamConnection connection;
	public InputStream input;
	public OutputStream output;
	public String username;
	public String password;
	/**
	 * Parser state that carries across reads: inEscape is set by ESC (27) and lasts one byte;
	 * inCsiSequence is set when that byte is '[' and lasts until a letter ends the sequence.
	 */
	public boolean inCsiSequence;
	public boolean inEscape;
	public boolean connected;
	/**
	 * Cleared when the server says it will echo and set again when it says it won't, so typed text
	 * is not shown twice.
	 */
	public boolean localEcho = true;

	/**
	 * hostFields holds name, host, port, username and password at indices 0 to 4; only 1 to 4 are
	 * read. An empty username turns off the whole auto-login, while an empty password turns off
	 * only the password step.
	 */
	public TelnetConnection(TerminalCanvas screen, String[] hostFields) throws IOException
	{
		this.screen = screen;
		connection = (StreamConnection) Connector.open("socket://"+hostFields[1]+":"+hostFields[2], Connector.READ_WRITE, false);
		input = connection.openInputStream();
		output = connection.openOutputStream();
		username = hostFields[3];
		password = hostFields[4];
		if (username.equals(""))
		{
			username = null;
			password = null;
		}
		else if (password.equals(""))
			password = null;
		connected = true;
		// The thread is started last, so run() finds the streams and login fields already set.
		new Thread(this).start();
	}

	public void send(String data)
	{
		try
		{
			// getBytes uses the platform default encoding; with local echo on, the same text is
			// printed as if typed.
			output.write(data.getBytes());
			if (localEcho)
				screen.print(data);
		}
		catch (IOException ioe)
		{
			close();
		}
	}

	public void close()
	{
		// Returns at once when already closed, so a second call neither closes the streams again
		// nor notifies the screen again.
		if (!connected)
			return;
		try
		{
			// Cleared before the streams close so the reader loop stops at its next check instead
			// of reading again.
			connected = false;
			input.close();
			output.close();
			connection.close();
		}
		catch (IOException ignored)
		{
		}
		screen.disconnected();
	}
	
	public void run()
	{
		try
		{
			// Asks the server to echo (IAC DO option 1) before anything is read.
			output.write(255); output.write(253); output.write(1); // Do Echo
			while (connected)
			{
				int inbyte, command, option;
				
				inbyte = input.read();
				if (inbyte == -1)
				{
					// Disconnection
					close();
					return;
				}
				
				if (inbyte == 255)
				{
					// IAC control command	
					command = input.read();
					
					// Respond to common control operations
					if (command >= 250 && command < 255)
					{
						// Commands 250 to 254 (SB, WILL, WON'T, DO, DON'T) carry one option byte;
						// any other byte after IAC, including a second 255, is consumed and
						// dropped.
						option = input.read();

						// The server asks us to DO an option: agree (251, WILL) to terminal type
						// and window size, and refuse (252, WON'T) everything else.
						if (command == 253)
						{
							output.write(255);
							if (option == 24)
							{
								// "Terminal Type" request: agree to send it
								output.write(251); output.write(option);
							}
							else if (option == 31)
							{
								// "Window Size" query: respond with current width/height
								output.write(251); output.write(option);
								output.write(255);
								output.write(250);
								output.write(option);
								// Width and height go out as two bytes each with the high byte 0,
								// so only the low byte of each value is sent; e.g. 40 columns by
								// 20 lines gives 0 40 0 20.
								output.write(0); output.write(screen.visibleColumns);
								output.write(0); output.write(screen.visibleLines);
								output.write(255);
								output.write(240);
							}
							else
							{
								output.write(252);
								output.write(option);
							}
						}
						else if (command == 250)
						{
							if (option == 24)
							{
								// "Terminal Type" subrequest: respond with "ansi"
								input.read(); // "SEND" byte
								// These two reads consume the IAC SE that closes the server's
								// request before the reply is built.
								input.read(); input.read();
								output.write(255);
								output.write(250);
								output.write(option);
								output.write(0);
								output.write("ansi".getBytes());
								output.write(255);
								output.write(240);
							}
						}
						else if (command == 251)
						{
							// Reject option control but respond if it's the "Echo" option
							output.write(255);
							if (option == 1)
							{
								output.write(253);
								localEcho = false;
							}
							else
								output.write(254);
							output.write(option);
						}
						else if (command == 252 && option == 1)
							localEcho = true;
					}

					continue;
				}
					
				// Filter incoming stream of chars
				if (inbyte == 27)
					inEscape = true;
				else if (inEscape)
				{
					inEscape = false;
					if (inbyte == 91)
						inCsiSequence = true;
				}
				else if (inCsiSequence)
					if ((inbyte >= 65 && inbyte <= 90) || (inbyte >= 97 && inbyte <= 122))
					{
						inCsiSequence = false;
						continue;
					}
				// Drops NUL, BEL, CR and ESC, plus every byte inside a CSI sequence; a byte after
				// ESC other than '[' is printed normally.
				if (inbyte == 0 || inbyte == 7 || inbyte == 13 || inbyte == 27 || inCsiSequence)
					continue;
				
				// Answer prompts ending in ':' (the last byte sent so far, but for a trailing space) with the stored username, then the password
				if (username != null && inbyte == ':' && input.available() <= 1)
				{
					// The ':' itself is still printed below; clearing the username lets the next
					// prompt receive the password.
					output.write((username+'\n').getBytes());
					username = null;
				}
				else if (password != null && inbyte == ':' && input.available() <= 1)
				{
					output.write((password+'\n').getBytes());
					password = null;
				}
				else if (inbyte == 9)
					inbyte = ' ';
				
				screen.printChar((char) inbyte);
			}
		}
		catch (IOException ioe)
		{
			close();
		}
	}
}
