// Stand-in application server (stands in for the real application server domain): one service of
// the server. Each service is its own class, registered by name in AppServer.
package appserver;

import java.io.IOException;

public interface ServiceHandler
{
	/** Answers the call (Call.reply...) or throws CallError for a refusal. */
	void handle(Call call) throws IOException, CallError;
}
