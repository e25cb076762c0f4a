package com.fendaza.ezmaxmobile.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** H3: the two command-line programs, each in its own process and folder as the README runs them. */
public class CommandLineTest {

	private static String run(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = IOUtils.toString(p.getInputStream(), "UTF-8");
		p.waitFor();
		return out;
	}

	@Test
	public void connectionCheckAndPropertyEncryption() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "h3").toFile();
		String hello = "com.fendaza.ezmaxmobile.common.mxsession.HelloEZMaxMobile";
		String out = run(dir, hello, "localhost/stubserver", "alex", "alex1234", "weblogic");
		assertTrue(out, out.contains("Hello") && !out.contains("exception"));
		out = run(dir, hello, "localhost/stubserver", "alex", "wrong", "weblogic");
		assertTrue(out, out.contains("INVALID USER/PWD"));

		// the key is blank: the file is rewritten with its values as they were
		File props = new File(dir, "mobile.properties");
		FileUtils.copyFile(new File("src/main/resources/mobile.properties"), props);
		out = run(dir, "com.fendaza.ezmaxmobile.common.util.EncryptProperties");
		assertTrue(out, out.contains("completed successfully"));
		String text = FileUtils.readFileToString(props, "UTF-8");
		assertTrue(text.contains("maximo.db.password=maximo"));
		assertFalse(text.contains("[enc]"));

		// the output cannot be written (a full disk): the file stays as it was
		FileUtils.copyFile(new File("src/main/resources/mobile.properties"), props);
		Files.createSymbolicLink(new File(dir, "mobile.properties_encrypted").toPath(), new File("/dev/full").toPath());
		out = run(dir, "com.fendaza.ezmaxmobile.common.util.EncryptProperties");
		assertFalse(out, out.contains("completed successfully"));
		assertTrue(FileUtils.contentEquals(new File("src/main/resources/mobile.properties"), props));
	}
}
