import java.rmi.MarshalledObject;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

class DetectRpcRmiCheck {
  void rmi(String s) throws Exception {
    Registry registry = LocateRegistry.getRegistry("localhost"); // Noncompliant {{This method invocation likely indicates RPC / RMI usage}}
    String.valueOf(1);
    registry();
    MarshalledObject<MarshalledObject<String>> m = new MarshalledObject<>(new MarshalledObject<>(s)); // Noncompliant {{Initializing this object likely indicates RPC / RMI usage}}
    new MarshalledObject<>(m); // Noncompliant
  }

  Registry registry() {
    return null;
  }
}
