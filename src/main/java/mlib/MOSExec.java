package mlib;

public class MOSExec {
	public static Object[] cmd(String command) throws MException {
		int exitValue = -1;
		
		MOSExecStream stdout = null;
		MOSExecStream stderr = null;

		try {
			// Runs through cmd.exe /C, so it needs Windows and the shell interprets the whole
			// command string.
			String[] cmd = new String[] { "cmd.exe", "/C", command };

			// execute the command
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd);

			// get command's output stream and
			// put a buffered reader input stream on it.
			stdout = new MOSExecStream(proc.getInputStream());
			stdout.start();

			// get command's error stream and
			// put a buffered reader input stream on it.
			stderr = new MOSExecStream(proc.getErrorStream());
			stderr.start();

			exitValue = proc.waitFor();
			stdout.join();
			stderr.join();
		} catch(Exception e) {
			
			throw new MException(e);
		}

		// Returns {Integer exit code, stdout text, stderr text}.
		return new Object[] { 
				new Integer(exitValue),
				stdout.getOutput(),
				stderr.getOutput()
		};
	}
}
