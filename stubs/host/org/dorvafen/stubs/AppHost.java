/*
 * The start command: runs the app in its host (Robolectric) and carries out the command lines of
 * -Dhost.run (one a line) or of the file -Dhost.file. Not a test: surefire's includes leave it out.
 *   mvn -q test -Dtest=AppHost -Dhost.run="open"
 */
package org.dorvafen.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		String lines = System.getProperty("host.file") != null
				? new String(Files.readAllBytes(Paths.get(System.getProperty("host.file"))), "UTF-8")
				: System.getProperty("host.run", "open");
		Host host = new Host();
		for (String line : lines.split("\n")) {
			if (!line.trim().isEmpty())
				host.exec(line);
		}
	}
}
