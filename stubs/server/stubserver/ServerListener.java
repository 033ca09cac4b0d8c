package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in for the shop's admin server and the registration server, which cannot be
 * had here, before the tests of this JVM run and stops it after them (surefire registers it as a
 * listener).
 */
public final class ServerListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		ShopServer.start();
	}

	@Override
	public void testRunFinished(Result result) {
		ShopServer.stop();
	}
}
