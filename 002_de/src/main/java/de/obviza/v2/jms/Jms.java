/*
 * Sends one text message per call to a named queue on an ActiveMQ broker, opening and closing its
 * own connection each time, and reports success as a boolean instead of throwing. The instance
 * also registers itself as the connection's exception listener, so connection failures reported
 * asynchronously are printed to standard output.
 */
package de.obviza.v2.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jms implements ExceptionListener {

  private static final Logger log = LoggerFactory.getLogger(Jms.class);

  private String brokerUrl;

  private String queueName;

  public Jms(String brokerUrl, String queueName) {
    this.brokerUrl = brokerUrl;
    this.queueName = queueName;
  }

  /**
   * Send message to jms
   * 
   * @param xml
   * @return true when message is send
   */
  public boolean sendMessage(String xml) {
    String user = "";
    String password = "";
    Connection connection = null;
    try {
      ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(user, password,
              brokerUrl);
      connection = connectionFactory.createConnection();
      connection.setExceptionListener(this);
      connection.start();
      // The session is transacted, so the acknowledge mode is ignored and the sent message reaches
      // the queue only when commit succeeds.
      Session session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
      Destination destination = session.createQueue(queueName);
      MessageProducer producer = session.createProducer(destination);
      // Persistent delivery makes the broker store the message so it survives a broker restart.
      producer.setDeliveryMode(DeliveryMode.PERSISTENT);
      // Create a message
      TextMessage message = session.createTextMessage(xml);
      message.setText(xml);
      producer.send(message);
      session.commit();
      return true;
    }
    catch (Exception e) {
      // Any failure, including a failed commit, ends here; nothing is retried.
      log.error("Error send jms.", e);
      return false;
    }
    finally {
      try {
        // Closing the connection also closes the session and producer created from it.
        connection.close();
      }
      catch (Exception e) {
        // this can be ignored
      }
    }
  }

  @Override
  public void onException(JMSException exception) {
    System.out.println("Jms Exception. " + exception.getClass().getName() + " - "
            + exception.getMessage());
    exception.printStackTrace(System.out);
  }

}
