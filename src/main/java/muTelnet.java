/*
 * Keeps the saved host list for the MIDlet, loading it from the "hosts" record store when
 * constructed and handing it to the terminal canvas. The static vectors hosts and hostRecordIds
 * run in parallel, with index i naming the same entry in both, so every add or remove touches
 * both.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class muTelnet extends MIDlet {
	public static Display display;
	public static TerminalCanvas ui;
	public static Vector hosts;
	public static Vector hostRecordIds;

	public muTelnet() {
		display = Display.getDisplay(this);
		ui = new TerminalCanvas(this, display, loadHosts(), false);
	}
	
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		TelnetConnection session = TerminalCanvas.session;
		if (session != null) session.close();
		notifyDestroyed();
	}
	
	private Vector loadHosts() {
		hosts = new Vector();
		hostRecordIds = new Vector();
		// If the store does not exist yet, opening it fails and both lists stay empty.
		try {
			RecordStore rs = RecordStore.openRecordStore("hosts", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// A second enumeration over the same records supplies their IDs, keeping step with re.
			RecordEnumeration rei = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				hostRecordIds.addElement(new Integer(rei.nextRecordId()));
				final String[] host = new String[5];
				String recordText = new String(re.nextRecord());
				// each record holds five newline-terminated fields
				int oldpos = 0;
				for (int i = 0; i < 5; i++) {
				    // Each field ends at the next newline, and oldpos then moves past it.
				    host[i] = recordText.substring(oldpos, oldpos = recordText.indexOf('\n', oldpos));
				    oldpos++;
				}
				hosts.addElement(host);
			}
			re.destroy();
			rei.destroy();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		
		return hosts;
	}

	public void removeHost(int index) {
		hosts.removeElementAt(index);
		int recordId = ((Integer) hostRecordIds.elementAt(index)).intValue();
		try {
			RecordStore rs = RecordStore.openRecordStore("hosts", false);
			rs.deleteRecord(recordId);
			rs.closeRecordStore();
		} catch(Exception ex){}
		hostRecordIds.removeElementAt(index);
	}

	public void addHost(String[] host) {
		try {
			RecordStore rs = RecordStore.openRecordStore("hosts", true);
			// getNextRecordID gives the ID that the following addRecord assigns, so the list entry
			// matches the stored record.
			hostRecordIds.addElement(new Integer(rs.getNextRecordID()));
			hosts.addElement(host);
			String recordText = "";
			for (int i = 0; i < 5; i++)
				recordText += host[i] + '\n';
			byte[] record = recordText.getBytes();
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception ex) {}
	}
}
