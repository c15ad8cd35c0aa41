package psft.pt8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Attachments through the start servlet: a multipart post is parsed by FileAttach and sent to the
 * application server in chunks; view and detach bring the file back.
 */
public class FileUploadTest
{
	static final String ATTACH = SignOnTest.PAGE + "?cmd=attach";

	@Test
	public void uploadGoesToTheServerInChunksAndComesBackByViewAndDetach() throws Exception
	{
		Browser b = SignOnTest.signOn("PS", "PS");
		StringBuilder text = new StringBuilder();
		for (int i = 0; text.length() < 1536 * 1024; i++)
			text.append("line ").append(i).append('\n');
		byte[] data = text.toString().getBytes("UTF-8");	// more than one 1 MB chunk
		String answer = b.upload(ATTACH, new String[] { "checknum", "7001" }, "#ICOrigFileName", "big file.bin", data);
		assertTrue(answer, answer.startsWith("result=0\ndir=ATT"));
		String dir = answer.substring(answer.indexOf("dir=") + 4).trim();
		assertArrayEquals(data, Files.readAllBytes(new File(WebApp.get().appServer.data().fileStore, dir + "/7001").toPath()));

		String query = "?cmd=viewattach&dir=" + dir + "&file=7001";
		assertEquals(text.toString(), b.get(SignOnTest.PAGE + query));
		assertEquals("application/octet-stream", b.contentType);
		assertEquals(text.toString(), b.get(SignOnTest.PAGE + query + "&action=4"));
		b.get(SignOnTest.PAGE + "?cmd=viewattach&dir=" + dir + "&file=none");
		assertEquals(404, b.status);
	}

	@Test
	public void sizeLimitAndMissingFileAreRefusedBeforeTheServer() throws Exception
	{
		Browser b = SignOnTest.signOn("PS", "PS");
		String answer = b.upload(ATTACH, new String[] { "maxfilesize", "1", "checknum", "7002" }, "#ICOrigFileName", "a.txt",
				new byte[2048]);
		assertEquals("result=6\ndir=\n", answer);
		answer = b.upload(ATTACH, new String[] { "checknum", "7003" }, "#ICOrigFileName", "", new byte[0]);
		assertEquals("result=11\ndir=\n", answer);
	}
}
