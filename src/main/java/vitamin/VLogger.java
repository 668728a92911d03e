/*
 * Writes text lines to a log file under the sketch path, through one shared instance made on the
 * first getSingleton call. The writer opens once in the constructor; log appends and flushes each
 * line, and release closes it, after which writes fail and are reported on standard output.
 */
package vitamin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class VLogger {

	String _filename;
	
	private static VLogger _singleton = null;
	FileWriter out;
	
	private VLogger() {
		_filename = "vitamin.txt";
	    
		String pathName = VStringUtil.sketchPath(_filename);
		// If opening fails, out stays null and every later log call does nothing.
		try{
			out = new FileWriter(new File(pathName));
	    }catch(IOException e){
	    	 System.err.println("(VLogger)" + " " + " failed to init logger.." + e);
	    }
	}
	
	public void setFileName(String n){
		_filename = n;
	}
	
	public void log(String text){
		if(_filename != null && out != null){
			try {
				text += " ";
				out.write(text + "\n");
				out.flush();
			} catch (IOException e) {
				System.out.println("failed to log message.." + e);
			}
		}
	}
	
	public void release(){
	    try {
			if(out != null) out.close();
		} catch (IOException e) {
			
		}
	}

	public static VLogger getSingleton() {
		if(_singleton == null)
			_singleton = new VLogger();
	          
	    return _singleton;
	}
	
	/**
	 * Refuses copies so the shared instance stays the only one.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
    }
}
