/*
 * Keeps one process-wide registry of HTTP sessions keyed by session id and writes it out as XML.
 * Each session is held through a WeakReference, so the registry alone does not keep a session
 * reachable. putSession adds entries and, on every 50th call, sweeps out entries whose session was
 * collected or has been invalidated; removeSession drops one entry by id. dumpSessionInfo runs the
 * same sweep under the map's lock, copies the live sessions, then streams a "sessions" document
 * through a SAX TransformerHandler with one "session" element per session and one "item" per
 * attribute.
 */
package bof.state;

import bof.util.XmlUtility;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpSession;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SessionsInfo {
  protected SessionsInfo() {
  }

  /**
   * Eagerly built singleton; the protected constructor still lets a subclass create further
   * instances.
   */
  private static SessionsInfo instance = new SessionsInfo();

  public static SessionsInfo getInstance() {
    return instance;
  }

  /**
   * Session id maps to a weak reference to that session; a synchronized map, so single calls are
   * thread-safe but iteration must hold the map's own lock.
   */
  private Map<String, WeakReference<HttpSession>> sessions = Collections.synchronizedMap(new HashMap<String, WeakReference<HttpSession>>());

  public void putSession(HttpSession session) {
    // Sessions whose runtime class has exactly this name are never registered.
    if (session.getClass().getName().equals("com.freequery.util.FakeHttpSession")) {
      return;
    }
    // count holds registrations since the last sweep: calls 1 to 49 only insert, and the 50th
    // resets it to 0 and sweeps before inserting.
    count ++;
    if(count >= 50){
      // Iterating a Collections.synchronizedMap needs its lock held, otherwise a concurrent put
      // can break the iteration.
      synchronized(sessions){
        count=0;
        for(Iterator<Entry<String, WeakReference<HttpSession>>> it= this.sessions.entrySet().iterator();it.hasNext();){
          Entry<String, WeakReference<HttpSession>> entry=it.next();
          HttpSession tmp= entry.getValue().get();
          if(tmp==null){
            it.remove();
            continue;
          }
          //接下来删除失效的session
          try{
            // Used only as a liveness probe: per the servlet API an invalidated session throws
            // IllegalStateException here, and that entry is dropped.
            tmp.getAttributeNames();
          }
          catch(IllegalStateException e){
            it.remove();
          }
        }
      }
    }
    // A session already registered under the same id just has its entry replaced.
    sessions.put(session.getId(), new WeakReference<HttpSession>(session));
  }

  private int count;

  /**
   * An id that is not registered leaves the map unchanged.
   */
  public void removeSession(HttpSession session) {
    sessions.remove(session.getId());
  }

  public void dumpSessionInfo(OutputStream os) throws SAXException {
    dumpSessionInfo(XmlUtility.newTransformerHandler(os));
  }

  public void dumpSessionInfo(Writer writer) throws SAXException {
    dumpSessionInfo(XmlUtility.newTransformerHandler(writer));
  }

  /**
   * The map is copied to tmpMap inside the lock, so the slower XML writing below runs without
   * blocking putSession or removeSession.
   */
  private void dumpSessionInfo(TransformerHandler handler) throws SAXException {
    Map<String, HttpSession> tmpMap = new HashMap<String, HttpSession>();
    synchronized (sessions) {
      for (Iterator<Entry<String, WeakReference<HttpSession>>> it =
          this.sessions.entrySet().iterator(); it.hasNext(); ) {
        Entry<String, WeakReference<HttpSession>> entry = it.next();
        HttpSession tmp = entry.getValue().get();
        if (tmp == null) {
          it.remove();
          continue;
        }
        //接下来删除失效的session
        try {
          tmp.getAttributeNames();
        }
        catch (IllegalStateException e) {
          it.remove();
        }
        tmpMap.put(entry.getKey(),tmp);
      }
    }
    handler.startDocument();
    try{
    // Reflective lookup of a context object's session-id map; if the class is absent or any call
    // fails, the root element is written with no attribute.
    Class clazz=Class.forName("bof.complexreport.base.core.FRCoreContext");
    Method method=clazz.getMethod("getFRCoreContext");
    Object core=method.invoke(null);
    method=core.getClass().getMethod("getSessionIDMap");
    Map map=(Map)method.invoke(core);
    AttributesImpl attributes = new AttributesImpl();
    // complexReportIDMap records only the size of that map, not its contents.
    attributes.addAttribute("", "", "complexReportIDMap", "", Integer.toString(map.size()));
    handler.startElement("", "", "sessions", attributes);
    }
    catch(Exception e){
      handler.startElement("", "", "sessions", new AttributesImpl());
    }

    for (Iterator<HttpSession> it = tmpMap.values().iterator(); it.hasNext(); ) {
      HttpSession session = it.next();
      // Tracks whether the session element was started, so the catch below can close it and keep
      // the XML balanced.
      boolean opened = false;
      try {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "", "id", "", session.getId() == null ? "NoId" : session.getId());
        Enumeration<String> en = session.getAttributeNames();
        // The State attribute supplies the user: without a State no user attribute is written, and
        // a State with no user gives "NotLogin".
        State state = (State) session.getAttribute("state");
        if (state != null) {
          attrs.addAttribute("", "", "user", "", state.getUser() == null ? "NotLogin" : state.getUser().getName());
        }
        handler.startElement("", "", "session", attrs);
        opened = true;
        if (en != null) {
          while (en.hasMoreElements()) {
            String name = en.nextElement();
            // The State itself is skipped because it is already shown as the user attribute.
            if (name.equals("state")) {
              continue;
            }
            Object value = session.getAttribute(name);
            // An attribute removed by another request since the names were read is left out.
            if (value == null) {
              continue;
            }
            attrs = new AttributesImpl();
            attrs.addAttribute("", "", "name", "", name);
            attrs.addAttribute("", "", "className", "", value.getClass().getName());
            // Maps report mapSize and other collections collectionSize; a value that is neither
            // gets only name and className.
            if (value instanceof Map) {
              attrs.addAttribute("", "", "mapSize", "", Integer.toString(((Map)value).size()));
            }
            else if (value instanceof Collection) {
              attrs.addAttribute("", "", "collectionSize", "",
                                 Integer.toString(((Collection)value).size()));
            }
            // Reads a declared field by name through reflection; any failure simply leaves
            // poolSize out.
            if (name.equals("MetaDataRuntimeContext")) {
              try {
              Field field =  value.getClass().getDeclaredField("businessViewPool");
              Map map = (Map) field.get(value);
              attrs.addAttribute("", "", "poolSize", "",
                                 Integer.toString(map.size()));
              }catch (Exception e) {}
            }
            else if (value instanceof Connection) {
              try {
                Connection conn = (Connection)value;
                // Counts tables in the connection's current catalog by walking the result set;
                // finally closes it even when next() throws, and an SQLException leaves tableCount
                // out.
                ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(),
                    "%", "%",
                    new String[] {"TABLE"});
                int count = 0;
                try {
                  while (rs.next()) {
                    count++;
                  }
                }
                finally {
                  rs.close();
                }
                attrs.addAttribute("", "", "tableCount", "",
                                   Integer.toString(count));
              }
              catch (SQLException e) {}
            }
            // Each attribute becomes an empty item element whose data is all in its attributes.
            handler.startElement("", "", "item", attrs);
            handler.endElement("", "", "item");
          }
        }
        handler.endElement("", "", "session");
      }
      catch (IllegalStateException e) {
        // The session was invalidated by another request; an element already opened is closed.
        if (opened) {
          handler.endElement("", "", "session");
        }
      }
    }
    // Closed after every session, including ones that failed part way through.
    handler.endElement("", "", "sessions");
    handler.endDocument();
  }
}
