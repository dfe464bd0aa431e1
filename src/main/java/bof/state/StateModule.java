/*
 * Singleton that binds the current request and its session to the calling thread through
 * ThreadLocals and exposes the session's State through them. doStartRequest must run at the start
 * of each request: it binds both values and, for a session with no "state" attribute, registers
 * the session with SessionsInfo and stores a new State. All user, department, hierarchy and
 * system-id accessors go through getState, which reads the thread-bound session. doEndRequest
 * clears the bindings so a pooled thread does not carry one request's session into the next.
 */
package bof.state;

import bof.BOFException;
import bof.framework.IRequestListener;
import bof.user.IDepartment;
import bof.user.IHierarchy;
import bof.user.IUser;
import bof.util.CommonErrorCode;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.xml.sax.SAXException;

public class StateModule implements IStateModule,IRequestListener {
    private static StateModule stateModule=new StateModule();
    protected StateModule() {
    }
    public static StateModule getInstance() {
        return stateModule;
    }



    /**
     * Static, so shared by all instances, yet each thread sees only the value it set itself.
     */
    private static ThreadLocal<HttpSession> sessionLocal = new ThreadLocal<HttpSession>();
    private static ThreadLocal<HttpServletRequest> requestLocal = new ThreadLocal<HttpServletRequest>();
    public void activate() {
    }

    public void doStartRequest(Object request){
      HttpServletRequest req=(HttpServletRequest)request;
      // getSession() with no argument returns the existing session or creates one, so a session
      // always exists after this line.
      sessionLocal.set(req.getSession());
      requestLocal.set(req);
      // Registration and State creation happen only once per session, when it has no State yet.
      if(req.getSession().getAttribute("state")==null){
        SessionsInfo.getInstance().putSession(req.getSession());
        req.getSession().setAttribute("state",new State());
      }
    }

    /**
     * Removing rather than setting null also frees the thread's map entries.
     */
    public void doEndRequest(){
      sessionLocal.remove();
      requestLocal.remove();
    }


    /**
     * Throws SESSION_INVALID when no session is bound to this thread, e.g. before doStartRequest
     * or after doEndRequest.
     */
    public State getState(){
      HttpSession httpSession=getSession();
      if(httpSession==null){
        throw new BOFException(CommonErrorCode.SESSION_INVALID);
      }
      State ret=(State)httpSession.getAttribute("state");
      // Recreates the State when it is missing, for example after removeSessionAttribute("state"),
      // and registers the session again.
      if(ret==null){
        SessionsInfo.getInstance().putSession(httpSession);
        ret = new State();
        setSessionAttribute("state", ret);
        return ret;
      }

      return ret;
    }
    /**
     * 取得当前系统用户
     */
    public IUser getCurrentUser(){
        return getState().getUser();
    }

    /**
     * 设置当前系统用户。当系统用户登录时，应当调用此方法设置当前用户。
     */
    public void setCurrentUser(IUser user){
      getState().setUser(user);
    }

    /**
     * 取得Request属性
     * @param name String
     * @return Object
     */
    public Object getRequestAttribute(String name) {
        return getRequest().getAttribute(name);
    }

    /**
     * 设置Request属性
     * @param name String
     * @param value Object
     */
    public void setRequestAttribute(String name, Object value) {
        getRequest().setAttribute(name, value);
    }

    /**
     * 取得Session
     * @return HttpSession
     */
    public HttpSession getSession() {
     return sessionLocal.get();
    }

    /**
     * 取得请求对象
     * @return HttpServletRequest
     */
    public HttpServletRequest getRequest(){
      return requestLocal.get();
    }
    /**
     * 设置Session属性
     * @param name String
     * @param value Object
     */
    public void setSessionAttribute(String name, Object value) {
        getSession().setAttribute(name, value);
    }

    /**
     * 取得Session属性
     * @param name String
     * @return Object
     */
    public Object getSessionAttribute(String name) {
      // Unlike getSession, a missing binding is reported as SESSION_INVALID instead of returning
      // null.
      HttpSession httpSession=getSession();
      if(httpSession==null){
        throw new BOFException(CommonErrorCode.SESSION_INVALID);
      }
        return getSession().getAttribute(name);
    }

    /**
    * 删除Session属性
    * @param name String
    */
   public void removeSessionAttribute(String name) {
       getSession().removeAttribute(name);
   }

   /**
     * 删除Session
     */
    public void invalidate(){
      // The department is removed before the user is cleared because State keys departments by
      // user; reversing the order would remove the null user's entry instead. All of this, and
      // unregistering, runs while the session is still valid.
      removeCurrentDepartment();
      setCurrentUser(null);
      SessionsInfo.getInstance().removeSession(getSession());
        getSession().invalidate();
    }

  /**
   * 设置Session对象
   * @param session HttpSession
   */
  public void setSession(HttpSession session){
    // Binds only the session; unlike doStartRequest, no State is created and nothing is
    // registered.
    sessionLocal.set(session);
  }

  /**
   * 设置Request对象
   * @param request HttpServletRequest
   */
  public void setRequest(HttpServletRequest request){
    requestLocal.set(request);
  }

    /**
     * 设置当前用户选择的业务部门
     */
  public void setCurrentDepartment(IDepartment department) {
    // A null department fails here with a NullPointerException before the State is touched.
    department.getDepartmentCode();
    getState().setCurrentDepartment(department);
  }
  public IDepartment getCurrentDepartment() {
    return getState().getCurrentDepartment();
  }

  public void removeCurrentDepartment(){
    getState().removeCurrentDepartment();
  }

  /**
   * 取得当前用户选择的业务系统
   */
  public IHierarchy getCurrentHierarchy() {
    return getState().getCurrentHierarchy();
  }

  /**
   * 设置当前用户选择的业务系统
   */
  public void setCurrentHierarchy(IHierarchy hierarchy) {
    getState().setCurrentHierarchy(hierarchy);
  }

  public String getSystemId() {
    return getState().getSystemId();
  }



  public void setSystemId(String systemId) {
    getState().setSystemId(systemId);
  }

  /**
   * Delegates to the shared SessionsInfo, so the dump covers every registered session, not only
   * this thread's.
   */
  public void dumpSessionsInfo(OutputStream os) throws SAXException {
    SessionsInfo.getInstance().dumpSessionInfo(os);
  }

}
