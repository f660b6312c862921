import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the replacement server (stubs/server) once, before the first test of the run. */
public class StubServerListener extends RunListener {
    @Override public void testRunStarted(Description description) throws Exception {
        StubServer.start(System.getProperty("stub.keystore"));
    }
}
