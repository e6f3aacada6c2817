/*
 * Thread that drains one process stream line by line into a string; read getOutput only after
 * join() so the whole stream has been collected.
 */
package mlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MOSExecStream extends Thread {
	private InputStream iInputStream;
	private String iOutputValue;
		
	public MOSExecStream(InputStream stream) {
		iInputStream = stream;
		iOutputValue = "";
	}
	
	@Override
	public void run() {
		try {
			InputStreamReader is = new InputStreamReader(iInputStream);
			BufferedReader br = new BufferedReader(is);
					
			String ln = null;
			
			// Every line gets "<br>" appended, so "a\nb" becomes "a<br>b<br>".
			while((ln = br.readLine()) != null)
				iOutputValue += ln + "<br>";
		} catch (IOException e) {
			// On a read error the text gathered so far is kept.
			e.printStackTrace();
		}
	}
	
	public String getOutput() {
		return iOutputValue;
	}
}
