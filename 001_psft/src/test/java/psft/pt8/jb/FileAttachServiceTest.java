package psft.pt8.jb;

import static org.junit.Assert.*;

import appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import psft.pt8.net.AppServerFixture;
import psft.pt8.net.NetSession;

public class FileAttachServiceTest
{
	@Test
	public void fileOverOneMiBAttachedInChunksAndDetachedBack() throws Exception
	{
		AppServer server = AppServerFixture.start();
		File work = Files.createTempDirectory("attach").toFile();
		try {
			NetSession ns = AppServerFixture.signOn(server, "PS", "PS");
			File upload = new File(work, "upload");
			upload.mkdir();
			byte[] content = new byte[1048576 + 300000];
			new Random(7).nextBytes(content);
			Files.write(new File(upload, "sys_report.bin").toPath(), content);

			// as JBEntry.fileUpload: one chunk per request until all bytes are sent
			FileAttachService attach = new FileAttachService(ns, null, content.length, "report.bin",
				"sys_report.bin", upload.getPath(), "report.bin");
			attach.requestService();
			int calls = 1;
			while (attach.getBytesRemaining() != 0 && attach.getReturnCode() == 0) {
				attach.reset(null);
				attach.requestService();
				calls++;
			}
			assertEquals(0, attach.getReturnCode());
			assertEquals(2, calls);

			FileDetachService detach = new FileDetachService(ns, attach.getSaveDir(), "report.bin", work.getPath());
			detach.requestService();
			assertEquals(0, detach.getReturnCode());
			File back = new File(work.getPath() + detach.getSaveDir(), detach.getSaveFile());
			assertArrayEquals(content, Files.readAllBytes(back.toPath()));

			FileDetachService missing = new FileDetachService(ns, attach.getSaveDir(), "other.bin", work.getPath());
			missing.requestService();
			assertEquals(2, missing.getReturnCode());
			ns.endSession(true);
		} finally {
			server.stop();
		}
	}
}
