package bof.state;

import bof.framework.IModule;
import bof.user.IDepartment;
import bof.user.IHierarchy;
import bof.user.IUser;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.xml.sax.SAXException;

/**
 * <p>State模块接口
 */
public interface IStateModule extends IModule {
  /** 取得当前系统用户 */
  public IUser getCurrentUser();

  /** 设置当前系统用户。当系统用户登录时，应当调用此方法设置当前用户。 */
  public void setCurrentUser(IUser user);

  /**
   * 取得Request属性
   * @param name String
   * @return Object
   */
  public Object getRequestAttribute(String name);

  /**
   * 设置Request属性
   * @param name String
   * @param value Object
   */
  public void setRequestAttribute(String name, Object value);

  /**
   * 取得请求对象
   * @return HttpServletRequest
   */
  public HttpServletRequest getRequest();

  /**
   * 取得Session
   * @return HttpSession
   */
  public HttpSession getSession();

  /**
   * 设置Session属性
   * @param name String
   * @param value Object
   */
  public void setSessionAttribute(String name, Object value);

  /**
   * 取得Session属性
   * @param name String
   * @return Object
   */
  public Object getSessionAttribute(String name);

  /**
   * 删除Session属性
   * @param name String
   */
  public void removeSessionAttribute(String name);

  /** 删除Session */
  public void invalidate();

  /**
   * 设置Session对象
   * @param session HttpSession
   */
  public void setSession(HttpSession session);

  /**
   * 设置Request对象
   * @param request HttpServletRequest
   */
  public void setRequest(HttpServletRequest request);

  /** 取得当前用户选择的业务部门 */
  public IDepartment getCurrentDepartment();

  /** 设置当前用户选择的业务部门 */
  public void setCurrentDepartment(IDepartment department);

  /**
   * Removes the business department stored for the current user. Departments chosen by other users
   * of the same session stay as they are.
   */
  public void removeCurrentDepartment();

  /** 取得当前用户选择的业务系统 */
  public IHierarchy getCurrentHierarchy();

  /** 设置当前用户选择的业务系统 */
  public void setCurrentHierarchy(IHierarchy hierarchy);
  
  /**
   * Identifier of the business system kept in the session state. It is null until it is set.
   */
  public String getSystemId();
  
  public void setSystemId(String systemId);
  
  /**
   * Receives an HttpServletRequest typed as Object. It must run before the other methods are
   * called on the same thread.
   */
  public void doStartRequest(Object request);

  /**
   * Writes an XML summary of the registered sessions to the stream.
   */
  public void dumpSessionsInfo(OutputStream os) throws SAXException;
}
