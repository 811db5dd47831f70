package stubs;

import org.apache.activemq.broker.BrokerService;

/**
 * Not a stand-in: the real ActiveMQ broker, embedded, listening on loopback only, without persistence. The program's
 * JMS messages (queue PXP.MIGRATE.PROD) reach it with -Djms.broker.url=tcp://127.0.0.1:PORT.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LocalBroker -Dexec.args="PORT"
 */
public final class LocalBroker {

    private LocalBroker() {
    }

    /** Starts a broker on a loopback port (0: a free one); its URL is getTransportConnectors().get(0).getPublishableConnectString(). */
    public static BrokerService start(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("local");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        BrokerService broker = start(Integer.parseInt(args[0]));
        System.out.println("JMS broker on " + broker.getTransportConnectors().get(0).getPublishableConnectString());
        broker.waitUntilStopped();
    }
}
