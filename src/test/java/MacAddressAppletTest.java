/*
 * Tests MacAddressApplet by handing it name=value parameters through a stub AppletStub, calling
 * init(), then reading the components at fixed child indexes: 0 is the TextArea, 1 the MAC combo
 * box, 2 the resource combo box and 3 the Button. Expected MAC entries are built independently
 * from NetworkInterface in enumeration order. The association test starts AssociationServer on a
 * free port and presses the button against it. A second test uses a closed port and checks the
 * error text instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

/**
 * Runs the applet as a page does: its parameters handed through an AppletStub, then init().
 */
public class MacAddressAppletTest {

	/** Makes an applet from "name=value" parameters and initialises it. */
	private static MacAddressApplet applet(String... params) {
		final Map<String, String> values = new HashMap<String, String>();
		for (String param : params) {
			String[] nameValue = param.split("=", 2);
			values.put(nameValue[0], nameValue[1]);
		}
		MacAddressApplet applet = new MacAddressApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// An absent name yields null, the same as a missing HTML param.
			public String getParameter(String name) { return values.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// init() must come after setStub, because the applet reads its parameters through the
		// stub.
		applet.init();
		return applet;
	}

	/** This machine's six-byte hardware addresses, as "XX-XX-XX-XX-XX-XX", each with its interface name. */
	private static List<String[]> localMacs() throws Exception {
		List<String[]> macs = new ArrayList<String[]>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = ni.getHardwareAddress();
			// This skips interfaces with no hardware address and addresses that are not six bytes
			// long.
			if (mac != null && mac.length == 6) {
				StringBuilder text = new StringBuilder();
				for (byte b : mac) {
					// Masking with 0xFF prints bytes unsigned, so byte -1 becomes "FF" rather than
					// a negative number. The dash goes in before every byte after the first.
					text.append(text.length() > 0 ? "-" : "").append(String.format("%02X", b & 0xFF));
				}
				macs.add(new String[] { text.toString(), ni.getDisplayName() });
			}
		}
		return macs;
	}

	/** An associateRes applet sending to url, its second resource and first MAC chosen, after "Action!". */
	private static MacAddressApplet pressAction(String url) {
		MacAddressApplet applet = applet("action=associateRes", "url=" + url, "numberOfResources=2",
				"resource0Id=3", "resource0Name=Front gate", "resource1Id=7", "resource1Name=Lab door");
		((JComboBox) applet.getComponent(2)).setSelectedIndex(1);
		Button ok = (Button) applet.getComponent(3);
		// Each registered listener is called directly and synchronously, so the result is in the
		// TextArea when this returns.
		for (ActionListener listener : ok.getActionListeners()) {
			listener.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
		}
		return applet;
	}

	@Test
	public void associateResListsMacsAndResourcesAndSendsTheChoice() throws Exception {
		// Port 0 lets the server bind to any free loopback port.
		HttpsServer server = AssociationServer.start(0);
		try {
			MacAddressApplet applet = pressAction("https://localhost:" + server.getAddress().getPort() + "/associate");
			JComboBox macs = (JComboBox) applet.getComponent(1);
			JComboBox resources = (JComboBox) applet.getComponent(2);
			assertEquals(2, resources.getItemCount());
			assertEquals("Front gate", resources.getItemAt(0));
			assertEquals("Lab door", resources.getItemAt(1));
			List<String[]> expected = localMacs();
			assertEquals(expected.size(), macs.getItemCount());
			for (int i = 0; i < expected.size(); i++) {
				assertEquals(expected.get(i)[0] + " (" + expected.get(i)[1] + ")", macs.getItemAt(i));
			}
			// The expected text uses the server's reply format with the first local MAC.
			assertEquals("Lab door (7) associated to " + expected.get(0)[0], ((TextArea) applet.getComponent(0)).getText());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void associateResShowsTheErrorWhenTheServerIsUnreachable() throws Exception {
		// Binding and then closing the socket yields a port that is very likely unused, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String text = ((TextArea) pressAction("https://localhost:" + port + "/associate").getComponent(0)).getText();
		assertTrue(text, text.contains("Connection refused"));
	}

	@Test
	public void checkMacMatchesOnlyThisMachinesUppercaseAddress() throws Exception {
		// This throws if the machine has no six-byte hardware address.
		String mac = localMacs().get(0)[0];
		assertTrue(applet("action=checkMac", "mac=" + mac).rightMac());
		// The lowercase form fails, so the match is case-sensitive.
		assertFalse(applet("action=checkMac", "mac=" + mac.toLowerCase()).rightMac());
		assertFalse(applet("action=checkMac").rightMac());
	}

	@Test
	public void colorSetsTheBackground() {
		assertEquals(new Color(0x123456), applet("color=#123456").getBackground());
		// With no color parameter, the background is #1e4F54.
		assertEquals(Color.decode("#1e4F54"), applet().getBackground());
	}
}
