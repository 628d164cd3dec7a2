package com.sollanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lecture d'un flux sur un vrai partage Samba (SMB1, celui de jcifs 1.x) ouvert sur la boucle locale.
 */
public class MyUtilSmbTest {

	private static final int PORT = 1445;

	private static Process smbd;

	@BeforeClass
	public static void startSamba() throws Exception {
		final File dir = new File("target/samba").getAbsoluteFile();
		FileUtils.deleteDirectory(dir);
		final File share = new File(dir, "share");
		final File state = new File(dir, "state");
		share.mkdirs();
		state.mkdirs();
		Files.write(new File(share, "activisu.txt").toPath(), "ligne 1\r\n_UMSJOB=42\nligne 3".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(share, "autre.txt").toPath(), "UMSJOB=42\r\n".getBytes(StandardCharsets.UTF_8));
		final File conf = new File(dir, "smb.conf");
		Files.writeString(conf.toPath(), String.join("\n", "[global]",
				"server min protocol = NT1", "ntlm auth = yes", "map to guest = Bad User", "guest account = root",
				"smb ports = " + PORT, "interfaces = lo", "bind interfaces only = yes", "disable netbios = yes",
				"pid directory = " + state, "lock directory = " + state, "state directory = " + state,
				"cache directory = " + state, "private dir = " + state, "log file = " + state + "/log",
				"[share]", "path = " + share, "guest ok = yes", "read only = yes", ""));
		smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(state, "smbd.out")).start();
		MyEasyLocalServiceTest.attendPort(PORT, true);
	}

	@AfterClass
	public static void stopSamba() throws InterruptedException {
		smbd.destroy();
		smbd.waitFor();
	}

	@Test
	public void readsAStreamFromTheShareAndRecognisesActivisu() throws IOException {
		MyUtil.initJcif(Logger.getLogger(MyUtilSmbTest.class));

		final String flux = MyUtil.getContent(new SmbFile("smb://guest:@127.0.0.1:" + PORT + "/share/activisu.txt"));
		final String autre = MyUtil.getContent(new SmbFile("smb://guest:@127.0.0.1:" + PORT + "/share/autre.txt"));

		assertEquals("ligne 1\n_UMSJOB=42\nligne 3\n", flux);
		assertTrue(MyUtil.testFluxActivisu(flux));
		assertEquals("UMSJOB=42\n", autre);
		assertFalse(MyUtil.testFluxActivisu(autre));
	}
}
