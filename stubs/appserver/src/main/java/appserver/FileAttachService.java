// Stand-in application server (stands in for the real application server domain): "FileAttach"
// service, stream FileAttach {int action, ...}.
// Action 1 (attach, one chunk per call): {str checkNum, str fileSize, str chunkSize, int first,
// int last, bin chunk}; the chunks are appended to a file named checkNum in a new directory of the
// file store; reply FileAttachRep {int 1, int rc (0 ok, 2 no upload started, 3 size differs),
// str saveDir}.
// Action 4 (detach) and 2 (view): {str dir, str file}; reply FileDetachRep {int action, int size,
// int rc (0 ok, 2 not found), bin data when found}.
package appserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FileAttachService implements ServiceHandler
{
	private final Map<String, String> uploads = new ConcurrentHashMap<>();	// user/checkNum -> dir
	private final AtomicInteger seq = new AtomicInteger();

	public void handle(Call call) throws IOException, CallError
	{
		AppData.User u = Ctx.signedOn(call);
		BufReader.Item req = call.stream("FileAttach");
		int action = req.getInt();
		if (action == 1)
			attach(call, u, req);
		else if (action == 4 || action == 2)
			detach(call, req, action);
		else
			throw CallError.service(10, "FileAttach: unknown action " + action);
	}

	private void attach(Call call, AppData.User u, BufReader.Item req) throws IOException
	{
		File store = call.server.data().fileStore;
		String checkNum = req.getString();
		long fileSize = Long.parseLong(req.getString());
		req.getString();	// chunk size
		boolean first = req.getInt() == 1;
		boolean last = req.getInt() == 1;
		byte[] chunk = req.getBin();
		String key = u.id + "/" + checkNum;
		String dir = first ? "ATT" + seq.incrementAndGet() : uploads.get(key);
		int rc = 0;
		if (dir == null)
			rc = 2;
		else {
			File d = new File(store, dir);
			d.mkdirs();
			File f = new File(d, safeName(checkNum));
			try (FileOutputStream out = new FileOutputStream(f, !first)) {
				out.write(chunk);
			}
			uploads.put(key, dir);
			if (last) {
				uploads.remove(key);
				if (f.length() != fileSize)
					rc = 3;
			}
		}
		BufWriter reply = new BufWriter();
		reply.stream("FileAttachRep").putInt(1).putInt(rc).putString(dir == null ? "" : dir).end();
		call.reply(reply);
	}

	private void detach(Call call, BufReader.Item req, int action) throws IOException
	{
		File store = call.server.data().fileStore.getCanonicalFile();
		File f = new File(new File(store, req.getString()), req.getString()).getCanonicalFile();
		BufWriter reply = new BufWriter();
		BufWriter.Item s = reply.stream("FileDetachRep").putInt(action);
		if (f.isFile() && f.getPath().startsWith(store.getPath() + File.separator)) {
			byte[] data = Files.readAllBytes(f.toPath());
			s.putInt(data.length).putInt(0).putBin(data);
		} else
			s.putInt(0).putInt(2);
		s.end();
		call.reply(reply);
	}

	private static String safeName(String s)
	{
		String n = s.replaceAll("[^A-Za-z0-9._-]", "_");
		return n.isEmpty() || n.startsWith(".") ? "_" + n : n;
	}
}
