/*
 * Holds one session's state: the logged-in user, the chosen hierarchy, a system id, and the chosen
 * department kept per user.
 */
package bof.state;

import bof.user.IDepartment;
import bof.user.IHierarchy;
import bof.user.IUser;

import java.util.HashMap;
import java.util.Map;

/*
 *记录会话的状态
 */
public class State {
  private IUser user;
  private IHierarchy hierarchy;
  /**
   * Departments are keyed by the current user, so after setUser with another user
   * getCurrentDepartment returns that user's entry, and the earlier user's department comes back
   * when that user is set again; a null user is a valid HashMap key.
   */
  private Map<IUser,IDepartment> currentDepart = new HashMap<IUser, IDepartment>();
  private String systemId;

  public State() {
  }


public IUser getUser() {
    return user;
  }

  public void setUser(IUser user) {
    this.user = user;

  }
  public void setCurrentDepartment(IDepartment department) {
    currentDepart.put(user,department);
  }

  public IDepartment getCurrentDepartment() {
    return currentDepart.get(user);
  }
  public void removeCurrentDepartment(){
    currentDepart.remove(user);
  }
  public IHierarchy getCurrentHierarchy() {
    return hierarchy;
  }

  public void setCurrentHierarchy(IHierarchy hier) {
    hierarchy = hier;
  }


  public String getSystemId() {
    return systemId;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

}
