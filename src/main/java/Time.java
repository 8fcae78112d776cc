/*
 * Reads one text response from a time server over a raw socket, shifts its hh:mm by the gap
 * between the local zone offset (plus daylight saving) and the server's offset, and on Windows
 * runs the shell time command to set the clock. main passes a caller-given server and offset to
 * doit, or else tries a fixed chain of servers until a doit call returns true. If every call
 * returns false, it shows an error dialog and exits. doit may itself end the process when it
 * refuses to set the time or when running the command fails.
 */
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;

public class Time {
	public static void main(String args[]) {
  		if (args.length==2) {
	  		// args[0] must carry its port, like the built-in links, and args[1] is the server's
	  		// hour offset from UTC; the boolean result is ignored here.
	  		doit(args[0],Float.parseFloat(args[1]));
		}
	  	else {
	 		// format like this http://time.nist.gov:13 or http://localhost:13
			if (! doit("http://stdtime.gov.hk:13",8) )
				if (! doit("http://time.nist.gov:13",0) )
					if (! doit("http://time-a.timefreq.bldrdoc.gov:13",0) )
						if (! doit("http://time.ien.it:13",1) )
							if (! doit("http://ntp.dgf.uchile.cl:13",-3) ) { // second parameter is the offset UTC to the TimeZone
								System.out.print("\nNo time info return from time server or not run in win."); 
	
								JOptionPane.showMessageDialog(new Frame(),  "No time info return from time server or not run in win.", "Error", JOptionPane.PLAIN_MESSAGE); 
								System.exit(1);
							}
		}
	}
	/**
	 * Returns true only after the time command was started; it returns false after a connection
	 * failure, on a non-Windows system, or when the response lacks two colons three characters
	 * apart.
	 */
	public static boolean doit(String URLlink, float SERVERoff) {
			boolean ret_bol=false;
	  		URL time_url=null;
  		  	BufferedReader dis = null;
			Socket time_conn = null;
			String inputLine = "";
            //input sreams
			try {
            	time_url = new URL(URLlink);
            	// The URL object is used only to split the link into host and port.
            	time_conn = new Socket(time_url.getHost(), time_url.getPort());
         		dis = new BufferedReader(new InputStreamReader(time_conn.getInputStream()));
         		// All lines of the response are joined with no separator; a null first line means
         		// the server sent nothing.
         		inputLine =dis.readLine(); 
         		String nextLine;
         		while ((nextLine = dis.readLine()) != null) { 
            		inputLine =new StringBuffer().append(inputLine).append(nextLine).toString(); 
         		}
         		dis.close();
            }
			catch (MalformedURLException e)	{ System.out.println("Unable to connect to URL"); }
			catch (IOException e) 	{System.out.println("IOException when connecting to URL"); }
			finally { try { if (time_conn != null) time_conn.close(); } catch (IOException e) {} }
			// empty response from server
			if (inputLine == null) inputLine = "";
            	//get time
            	Calendar cal = Calendar.getInstance();
            	int curr_h =cal.get(Calendar.HOUR_OF_DAY);
            	int curr_m =cal.get(Calendar.MINUTE);
            	// ZONE_OFFSET and DST_OFFSET are in milliseconds, so 19800000 becomes 5.5 hours.
            	float tz_off =(float)(cal.get(Calendar.ZONE_OFFSET)/(1000*60*60.0));
            	float adjust_off =(float)(cal.get(Calendar.DST_OFFSET)/(1000*60*60.0));
				//time string
	   			String str =new StringBuffer().append("Time on machine : ").append((new Date()).toString()).append(" (GMT").append(tz_off>=0?"+":"").append(tz_off).append(adjust_off>0?" DT":"").append(")\nTime from server: ").append(inputLine).toString();
                	System.out.println(str);
            	// For a response containing 14:05:30, the hour is the two characters before the
            	// first colon and the minutes the two after it. With local offset 5.5 and server
            	// offset 0, the hour gains 5 and the minutes gain (50 % 100) × 0.6 = 30, which
            	// gives 19:35.
            	int idx=inputLine.indexOf(":");   
				//Find index of colon. 
				// (XXXXX:dd:dd TX): UTC time format
            	if((inputLine.lastIndexOf(":") - idx)==3 && System.getProperty("os.name").startsWith("Windows") ) {  
					//if system is winXXXX, then reset time display at windows desktop 
	               	int min = (int)(((tz_off+adjust_off-SERVERoff)*100 %100)*0.6) ; 
	                // min+: +, -:-
					float hour = Float.parseFloat(inputLine.substring(idx-2,idx)) +(int)(tz_off+adjust_off-SERVERoff); //hh format   
					//hour+: +
	                int minute = Integer.parseInt(inputLine.substring(idx+1,idx+3)) +min;  //minutes
					//minute+: +
	                if (minute < 0)			{	minute =minute +60; hour = hour -1; }
					//minold -60:-1h
	               	if (minute > 59)			{ 	minute =minute -60; hour = hour +1; }
	                // These steps wrap the hour into 0–23 after the minute carry; the date itself
	                // is never changed.
	                if (hour < 0)			{ 	hour = hour + 24; }
					//hourold+24: +1d
	                if (hour >= 24)			{	hour = hour - 24; }
            		int hour_int= 0 +(int)hour; // input next day
            		// The hour is not zero-padded, and the seconds come straight from the server,
            		// for example 9:05:30.
            		String tim_str= new StringBuffer().append(String.valueOf(hour_int)).append(":").append(minute>9?"":"0").append(String.valueOf(minute)).append(inputLine.substring(idx+3,idx+6)).toString();
					//ready
                	str= new StringBuffer().append(str).append("\nSet the Time to ==> ").append(tim_str).toString();
	            	// A gap of 23 hours, such as local 23 against 0, also appears when the target
	            	// crosses midnight.
	            	if ( Math.abs(curr_h - hour_int) >= 23) {
                		System.out.println("Due to the large time difference, this program will not work for safety purpose.");
						str= new StringBuffer().append(str).append(" ... fail\n\nDue to the large time difference, this program will not work for safety purpose.").toString();
						Frame fra = new Frame(); 
						JOptionPane.showMessageDialog(fra,  str, "Warning!!", JOptionPane.WARNING_MESSAGE); 
						fra.dispose(); 
                		System.exit(1);
					}
            		// At 23:59 local time the process exits without setting, because the new time
            		// could fall on another day.
            		if (curr_h == 23 && curr_m == 59) { 
                		System.out.println("This program will not work while near midnight.  Please run it again later.");
						str= new StringBuffer().append(str).append(" ... fail\n\nThis program will not work while near midnight.  Please run it again later.").toString();
						Frame fra = new Frame(); 
						JOptionPane.showMessageDialog(fra,  str, "Information", JOptionPane.INFORMATION_MESSAGE); 
						fra.dispose(); 
                		System.exit(1);
					}
            		String command;
					// An os.name starting with Windows 9 or Windows M uses command.com; every
					// other Windows name uses cmd.
					if (System.getProperty("os.name").startsWith("Windows 9") || System.getProperty("os.name").startsWith("Windows M")  ) {
	                	command = new StringBuffer().append("command.com /c time ").append(tim_str).toString();
					}
					else {
	                	command = new StringBuffer().append("cmd /c time ").append(tim_str).toString();
					}
                	try	{
                		// only a plain hh:mm:ss value may reach the shell
                		if (!tim_str.matches("\\d{1,2}:\\d{2}:\\d{2}")) throw new IllegalArgumentException(tim_str);
                		// The regex check before this call sends a bad string to the catch below,
                		// which exits. exec does not wait, so OK means only that the command was
                		// started.
                		Runtime.getRuntime().exec(command);
                	} 
	            	catch	(Exception e )	{
                		System.out.println("Fail to set time ..." );
                		System.exit(1);
					}
                	System.out.println("Time set OK.");
            		str=new StringBuffer().append(str).append(" ... OK").toString();
		    		ret_bol=true;
					Frame fra = new Frame(); 
					JOptionPane.showMessageDialog(fra,  str, "Time Set OK.", JOptionPane.PLAIN_MESSAGE); 
					fra.dispose(); 
            	}
		return ret_bol;
	}
}
