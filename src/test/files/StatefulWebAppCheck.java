import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

class StatefulWebAppCheck extends HttpServlet {
  private HttpSession session; // Noncompliant {{Usage of this object indicates stateful web application patterns}}
  private String name;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    HttpSession s = req.getSession(); // Noncompliant {{Usage of this object indicates stateful web application patterns}}
    s.setAttribute("user", name); // Noncompliant {{This method invocation indicates stateful web application patterns}}
    req.getSession().getId(); // Noncompliant
    req.getParameter("a");
    current(req).invalidate(); // Noncompliant
    helper();
  }

  HttpSession current(HttpServletRequest r) {
    return null;
  }

  void helper() {
  }
}
