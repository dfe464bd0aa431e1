/*
 * Tests the StateModule singleton the way the request filter drives it: a request carrying a
 * session is bound to the current thread with doStartRequest and unbound with doEndRequest. The
 * module and the SessionsInfo registry are shared by every test, so sessions from earlier tests
 * remain registered and each test needs its own session ids. Unbinding after every test ensures
 * that no test inherits a bound request.
 */
package bof.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.user.IDepartment;
import bof.user.IHierarchy;
import bof.user.IUser;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Calls StateModule as the framework does: each request is bound with doStartRequest and
 * unbound with doEndRequest. Each test uses sessions of its own ids.
 */
public class StateModuleTest {
  /**
   * One singleton is shared by every test instance, so anything a test leaves in it stays visible
   * to later tests.
   */
  private final StateModule module = StateModule.getInstance();
  /**
   * IUser has a single method, so a lambda can stand in for a user; the tests compare users with
   * assertSame, by identity.
   */
  private final IUser alice = () -> "alice";
  private final IUser bob = () -> "bob";

  /**
   * Runs even when a test fails mid-request, so noBoundSessionIsSessionInvalid always starts with
   * nothing bound.
   */
  @After
  public void unbind() {
    module.doEndRequest();
  }

  private MockHttpSession session(String id) {
    // The fixed id lets assertions find this session by id in the dump XML.
    return new MockHttpSession(null, id);
  }

  /** Starts a request on the session; the previous one on this thread ends first. */
  private MockHttpServletRequest start(MockHttpSession session) {
    // Pairs every bind with an unbind, as the filter's finally block does, before binding the next
    // session on this thread.
    module.doEndRequest();
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setSession(session);
    module.doStartRequest(request);
    return request;
  }

  private String dump() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    module.dumpSessionsInfo(os);
    // The dump is written as bytes and decoded as UTF-8 for string matching.
    return os.toString("UTF-8");
  }

  @Test
  public void requestAndSessionAreBoundUntilTheRequestEnds() throws Exception {
    // This request has no session; the test expects doStartRequest to create one holding a State
    // under "state", which the dump shows with user NotLogin.
    MockHttpServletRequest request = new MockHttpServletRequest();
    module.doStartRequest(request);
    assertSame(request, module.getRequest());
    assertSame(request.getSession(false), module.getSession());
    assertTrue(module.getSession().getAttribute("state") instanceof State);
    assertTrue(dump().contains("<session id=\"" + module.getSession().getId() + "\" user=\"NotLogin\""));
    module.doEndRequest();
    assertNull(module.getSession());
    assertNull(module.getRequest());
  }

  @Test
  public void eachSessionKeepsItsUserAcrossRequests() {
    MockHttpSession one = session("user-one");
    MockHttpSession two = session("user-two");
    // Trace: alice is set on session one; session two starts with no user and gets bob; switching
    // back returns alice, then bob.
    start(one);
    module.setCurrentUser(alice);
    start(two);
    assertNull(module.getCurrentUser());
    module.setCurrentUser(bob);
    start(one);
    assertSame(alice, module.getCurrentUser());
    start(two);
    assertSame(bob, module.getCurrentUser());
  }

  @Test
  public void requestAttributesUseTheBoundRequest() {
    MockHttpServletRequest request = start(session("request-attributes"));
    module.setRequestAttribute("a", "1");
    assertEquals("1", request.getAttribute("a"));
    assertEquals("1", module.getRequestAttribute("a"));
  }

  @Test
  public void sessionAttributesUseTheBoundSession() {
    MockHttpSession session = session("session-attributes");
    start(session);
    module.setSessionAttribute("a", "1");
    assertEquals("1", session.getAttribute("a"));
    assertEquals("1", module.getSessionAttribute("a"));
    module.removeSessionAttribute("a");
    assertNull(module.getSessionAttribute("a"));
  }

  /**
   * Both a session-attribute lookup and a user lookup are expected to throw BOFException whose
   * message is the enum constant name.
   */
  @Test
  public void noBoundSessionIsSessionInvalid() {
    try {
      module.getSessionAttribute("a");
      fail();
    }
    catch (BOFException e) {
      assertEquals("SESSION_INVALID", e.getMessage());
    }
    try {
      module.getCurrentUser();
      fail();
    }
    catch (BOFException e) {
      assertEquals("SESSION_INVALID", e.getMessage());
    }
  }

  @Test
  public void invalidateLogsOutAndDropsTheSession() throws Exception {
    MockHttpSession session = session("logout");
    start(session);
    module.setCurrentUser(alice);
    module.setCurrentDepartment(() -> "D1");
    // The State is captured before invalidation so it can still be inspected after the session is
    // gone.
    State state = module.getState();
    module.invalidate();
    assertTrue(session.isInvalid());
    assertNull(state.getUser());
    // Setting alice again must not restore her department "D1", showing invalidate cleared the
    // per-user departments.
    state.setUser(alice);
    assertNull(state.getCurrentDepartment());
    assertFalse(dump().contains("\"logout\""));
  }

  @Test
  public void sessionBoundOutsideARequestGetsStateOnFirstUse() throws Exception {
    // Binds the session and request directly with setters rather than doStartRequest, so no
    // "state" attribute exists until setCurrentUser first needs it.
    MockHttpSession session = session("bound-by-hand");
    MockHttpServletRequest request = new MockHttpServletRequest();
    module.setSession(session);
    module.setRequest(request);
    assertSame(request, module.getRequest());
    assertNull(session.getAttribute("state"));
    module.setCurrentUser(alice);
    assertSame(alice, ((State) session.getAttribute("state")).getUser());
    assertTrue(dump().contains("<session id=\"bound-by-hand\" user=\"alice\""));
  }

  @Test
  public void departmentIsKeptPerUser() {
    IDepartment d1 = () -> "D1";
    IDepartment d2 = () -> "D2";
    start(session("departments"));
    module.setCurrentUser(alice);
    module.setCurrentDepartment(d1);
    module.setCurrentUser(bob);
    // Departments are kept per user: bob has none although alice has d1.
    assertNull(module.getCurrentDepartment());
    module.setCurrentDepartment(d2);
    try {
      // A null department is expected to throw NullPointerException and leave d2 in place.
      module.setCurrentDepartment(null);
      fail();
    }
    catch (NullPointerException e) {
      assertSame(d2, module.getCurrentDepartment());
    }
    module.setCurrentUser(alice);
    assertSame(d1, module.getCurrentDepartment());
    // Removal clears only alice's department; bob still has d2 afterwards.
    module.removeCurrentDepartment();
    assertNull(module.getCurrentDepartment());
    module.setCurrentUser(bob);
    assertSame(d2, module.getCurrentDepartment());
  }

  @Test
  public void businessSystemIsKeptAcrossRequests() {
    MockHttpSession session = session("business-system");
    IHierarchy hierarchy = new IHierarchy() {};
    start(session);
    assertNull(module.getSystemId());
    module.setCurrentHierarchy(hierarchy);
    module.setSystemId("sys");
    start(session);
    assertSame(hierarchy, module.getCurrentHierarchy());
    assertEquals("sys", module.getSystemId());
  }

  @Test
  public void dumpListsLiveSessionsAndTheirAttributes() throws Exception {
    MockHttpSession session = session("dump");
    start(session);
    module.setCurrentUser(alice);
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("k", "v");
    module.setSessionAttribute("map", map);
    module.setSessionAttribute("list", Arrays.asList(1, 2, 3));
    // An in-memory H2 database; its base tables are counted before the connection is stored,
    // giving the tableCount the dump is expected to report.
    Connection conn = DriverManager.getConnection("jdbc:h2:mem:dump");
    conn.createStatement().execute("CREATE TABLE T(I INT)");
    ResultSet rs = conn.createStatement().executeQuery(
        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'");
    rs.next();
    int tables = rs.getInt(1);
    module.setSessionAttribute("conn", conn);
    MockHttpSession expired = session("dump-expired");
    // Registered through a request, then invalidated; the dump must skip it.
    start(expired);
    expired.invalidate();
    // Simulates an attribute that vanishes between reading the names and reading the value; the
    // dump is expected to write an empty session element for it.
    MockHttpSession removed = new MockHttpSession(null, "dump-removed") {
      @Override
      public Object getAttribute(String name) {
        // As if another request removed "gone" after the dump read the names.
        return name.equals("gone") ? null : super.getAttribute(name);
      }
    };
    removed.setAttribute("gone", "x");
    // Registered directly, with no request or user.
    SessionsInfo.getInstance().putSession(removed);

    StringWriter writer = new StringWriter();
    SessionsInfo.getInstance().dumpSessionInfo(writer);
    String xml = writer.toString();
    // The connection is closed only after the dump, since the dump reads its table count.
    conn.close();
    assertTrue(xml.contains("<sessions>"));
    // Items are expected in insertion order, each with the size detail for its kind: map size,
    // collection size, table count.
    assertTrue(xml.contains("<session id=\"dump\" user=\"alice\">"
        + "<item name=\"map\" className=\"java.util.HashMap\" mapSize=\"1\"/>"
        + "<item name=\"list\" className=\"java.util.Arrays$ArrayList\" collectionSize=\"3\"/>"
        + "<item name=\"conn\" className=\"" + conn.getClass().getName()
        + "\" tableCount=\"" + tables + "\"/></session>"));
    assertFalse(xml.contains("dump-expired"));
    assertTrue(xml.contains("<session id=\"dump-removed\"/>"));
  }

  @Test
  public void registryKeepsOneSessionPerIdUntilRemoved() throws Exception {
    MockHttpSession first = session("registry");
    // A distinct session object with the same id; the second put replaces the first, so the dump
    // shows the second's attribute.
    MockHttpSession second = session("registry");
    second.setAttribute("second", "x");
    SessionsInfo.getInstance().putSession(first);
    SessionsInfo.getInstance().putSession(second);
    assertTrue(dump().contains("<session id=\"registry\"><item name=\"second\""));
    // Removing by the second object drops the id from the registry entirely.
    SessionsInfo.getInstance().removeSession(second);
    assertFalse(dump().contains("\"registry\""));
  }
}
