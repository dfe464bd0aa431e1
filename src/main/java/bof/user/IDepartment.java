package bof.user;

/**
 * A business department, handed in by the framework's user module.
 */
public interface IDepartment {
  /** The department's code. */
  public String getDepartmentCode();
}
