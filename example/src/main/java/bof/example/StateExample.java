package bof.example;

import bof.framework.IRequestListener;
import bof.state.IStateModule;
import bof.state.StateModule;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.xml.sax.SAXException;

/**
 * Runs the state module in Jetty: a filter binds each request, a servlet logs in, logs out and
 * answers with the sessions dump. The first argument is the port (8080 without one).
 */
public class StateExample {
  public static void main(String[] args) throws Exception {
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addFilter(new FilterHolder(new StateFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(StateServlet.class, "/*");
    server.setHandler(context);
    server.start();
    server.join();
  }

  /** The framework's request filter: hands each request to the module. */
  public static class StateFilter implements Filter {
    private final IRequestListener listener = StateModule.getInstance();

    public void init(FilterConfig config) {
      StateModule.getInstance().activate();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      listener.doStartRequest(request);
      try {
        chain.doFilter(request, response);
      }
      finally {
        listener.doEndRequest();
      }
    }

    public void destroy() {
    }
  }

  /** ?user=NAME logs NAME in, ?logout logs out; every answer is the sessions dump. */
  public static class StateServlet extends HttpServlet {
    private final IStateModule state = StateModule.getInstance();

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
      String name = request.getParameter("user");
      if (name != null) {
        state.setCurrentUser(() -> name);
      }
      if (request.getParameter("logout") != null) {
        state.invalidate();
      }
      response.setContentType("text/xml");
      try {
        state.dumpSessionsInfo(response.getOutputStream());
      }
      catch (SAXException e) {
        throw new IOException(e);
      }
    }
  }
}
