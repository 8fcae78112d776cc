// Stand-in for Windows: lets the JDK's socket, process and AWT code start under the real
// os.name, then sets os.name to "Windows 10" (or -Dwindows.name=...) and runs Time.
// java -cp target/classes stubs/WindowsHost.java [url offset]
import java.net.ServerSocket;
import javax.swing.JOptionPane;

public class WindowsHost {
	public static void main(String[] args) throws Exception {
		new ServerSocket(0).close();
		Class.forName("java.lang.ProcessImpl");
		new JOptionPane().createDialog("").dispose();
		System.setProperty("os.name", System.getProperty("windows.name", "Windows 10"));
		Time.main(args);
	}
}
