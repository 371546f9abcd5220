import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

class DetectJMSCheck {
  private ConnectionFactory factory; // Noncompliant {{Initializing this object likely indicates external dependency usage}}
  private String queueName;

  void send(Session session) throws JMSException {
    TextMessage msg = session.createTextMessage(queueName); // Noncompliant {{This method invocation likely indicates external dependency usage}}
    String text = (String) msg.getText();
    Object o = (TextMessage) lookup(); // Noncompliant
    Queue q = queue(); // Noncompliant
    lookup();
    queueName.length();
    MessageListener listener = new MessageListener() { // Noncompliant
      @Override
      public void onMessage(Message message) {
      }
    };
  }

  Object lookup() {
    return null;
  }

  Queue queue() {
    return null;
  }
}
