import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.swing.JComboBox;

/**
 * Applet used to retrieve the MAC address from the user's computer in order to associate it
 * to the resource desired.
 */
public class MacAddressApplet extends Applet implements ActionListener{

	private static final long serialVersionUID = 1L;
	private static String sep = "-";
	private static String format = "%02X";
	private static Button okButton;
	private static TextArea messages;
	private static JComboBox macList;
	private static JComboBox resourcesList;
	private static int [] resources;
	private static String [] resourcesNames;
	private static String [] macAddresses;
	private static String link;
	private static boolean rightMac=false;
	
	 public void init() {
		 String color;
		 if ((color = getParameter("color")) != null)
	              setBackground(Color.decode(color));
		 else
			 setBackground(Color.decode("#1e4F54"));
		 String action;
		 if((action=getParameter("action"))!=null){
				// url is read only when action is present, and associateRes also needs url.
				// Without url, the checkMac branch is tested instead.
				if ((link=getParameter("url")) != null && action.compareTo("associateRes")==0){
				 	associateToResource();	  
				}
			else if(action.compareTo("checkMac")==0){
				// The result is kept so that rightMac() can report it after init.
				rightMac=checkMac();
			}	
		 }
			
	        
		
	 }
	 /**
	  * Checks whether the MAC address given by the server belongs to this computer.
	  */
	 private boolean checkMac(){
		 try {
			 String macFromServer=getParameter("mac");
			ArrayList<String[]> macs = getMacAddresses ();
			for(String[] mac: macs){
				// Matching is exact and case-sensitive, so the server must send the address in
				// this same uppercase, dash-separated form. A missing mac parameter throws here,
				// is caught, and gives false.
				if(mac[0].compareTo(macFromServer)==0)
					return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		 return false;
	 }
	 public boolean rightMac (){
		 return rightMac;
	 }
	 /**
	  * Builds the form listing the local MAC addresses and the resources given as parameters.
	  */
	 private void associateToResource(){
		 	setLayout(new FlowLayout());
		 	
			// A missing or non-numeric count throws out of init. Zero leaves the resource list
			// empty.
			int numberRes = Integer.parseInt(getParameter("numberOfResources"));
			okButton = new Button("Action!");
		 	messages = new TextArea("Choose the resource to associate to this computer", 2, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
			messages.setEditable(false);
			macList = new JComboBox();
		 	resourcesList = new JComboBox();
		 	add(messages);
		 	add(macList);
		 	add(resourcesList);
		 	add(okButton);
		 	okButton.addActionListener(this); 
			resources = new int [numberRes];
			resourcesNames = new String [numberRes];
			for(int i=0;i<numberRes;i++){
				resources[i]=Integer.parseInt(getParameter("resource"+i+"Id"));
				resourcesNames[i]=getParameter("resource"+i+"Name");
				resourcesList.addItem(resourcesNames[i]);
			}
			ArrayList<String[]> macs = getMacAddresses ();
			macAddresses = new String [macs.size()];
			int i=0;
			for(String[] mac: macs){
				macList.addItem(mac[0]+" ("+mac[1]+")");
				macAddresses[i]=mac[0];
				i++;
			}

	 }
	 
	 /** 
	  * Invoked when an action occurs on the onscreen button. 
	  */ 
	 public void actionPerformed(ActionEvent evt) { 
	  if (evt.getSource() == okButton && resourcesList.getSelectedIndex() >= 0 && macList.getSelectedIndex() >= 0){
		  	// The combo boxes were filled in the same order as these arrays, so a selected index
		  	// picks the matching entry.
		  	int resource = resources[resourcesList.getSelectedIndex()];
		  	String resourceName=resourcesNames[resourcesList.getSelectedIndex()];
		  	String mac = macAddresses[macList.getSelectedIndex()];
		  	messages.setText(sendStuff(resource,resourceName,mac));
	  }
	}

	/**
	 * Sends the association to the server and returns the first line of its answer,
	 * or the error message if the request fails.
	 */
	public static String sendStuff(int res, String resName, String mac)  {
	    try {
	        // Construct data
	        String dataToSend = "?res=" + URLEncoder.encode(String.valueOf(res), "UTF-8");
	        dataToSend += "&" + "resName" + "=" + URLEncoder.encode(resName, "UTF-8");
	        dataToSend += "&" + "mac" + "=" + URLEncoder.encode(mac, "UTF-8");
	        System.err.println(link+dataToSend);
        	    // Setting the default context changes it for every later HTTPS connection in this
        	    // JVM, not only this one. A null trust manager array means the installed default
        	    // trust managers are used.
        	    SSLContext sc = SSLContext.getInstance("SSL");
		    sc.init(new KeyManager[0], null, new SecureRandom());
		    SSLContext.setDefault(sc);
		    URL url = new URL(link+dataToSend);
		    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		    conn.setDoOutput(true);
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            
            String line = "";
	        try {
	            while ((line =  rd.readLine()) != null)  break;
	        } finally {
	            rd.close();
	        }
	        
	        return line;
	    } catch (Exception e) {
	    		// The exception message takes the place of the server answer in the text area.
	    		return e.getMessage();
	    }
	}

	/**
	 * From a {@link NetworkInterface} get the String representation of the Mac Address
	 *
	 * @link NetworkInterface#getHardwareAddress()
	 * @param ni the {@link NetworkInterface}
	 * @return the Mac Address and the display name of the interface, or null if it has no
	 *         hardware address or the address is not 17 characters long
	 * @throws SocketException
	 */
	public static String[] macToString(NetworkInterface ni) throws SocketException
	{
	    byte[] mac = ni.getHardwareAddress();

	    if (mac != null)
	    {
	    	String [] macAndName= new String[2];
	        StringBuffer macAddress = new StringBuffer("");
	        String separator = "";
	
	        for (byte o : mac)
	        {
	            // Each byte becomes two uppercase hex digits, with the separator placed before
	            // every byte but the first, e.g. 00-1A-2B-3C-4D-5E.
	            macAddress.append(separator).append(String.format(format, o));
	            separator = sep;
	        }
	        
	        // Six bytes at two hex digits each plus five separators give 6*2+5 = 17 characters, so
	        // any hardware address not exactly six bytes long is dropped.
	        if(macAddress.toString().length()==17){
	        	macAndName [0] = macAddress.toString();
	        	macAndName [1] = ni.getDisplayName();
	        	return macAndName;
	        }

	    }

	    return null;
	}
	/**
	 * 
	 * @return a list of the MAC addresses with their interface names, or null on error
	 */
	public static ArrayList<String[]> getMacAddresses ()
	{
	    try
	    {
	        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
	        String [] mac;
	        ArrayList<String[]> macs = new ArrayList<String[]>();

	        while (nis.hasMoreElements())
	        {
	        	mac = macToString(nis.nextElement());
	        	if(mac != null && mac[0]!="")
	            	macs.add(mac);
	        }
	        return macs;
	    }
	    catch (SocketException ex)
	    {
	        System.err.println( "SocketException:: " + ex.getMessage() );
	        ex.printStackTrace();
	    }
	    catch (Exception ex)
	    {
	        System.err.println( "Exception:: " + ex.getMessage() );
	        ex.printStackTrace();
	    }
	    return null;
	}
	
}
